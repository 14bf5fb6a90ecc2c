/* Stand-in for the host's zendatra.common.IdcMessageFactory: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import zendatra.util.IdcMessage;

/** Builds message objects (a key with its arguments; LocaleUtils.encodeMessage(IdcMessage) encodes them). */
public class IdcMessageFactory {
	public static IdcMessage lc(String key, Object... args) {
		return new IdcMessage(key, args);
	}
}
