/* Stand-in for the host's zendatra.common.LocaleUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;
import zendatra.util.IdcMessage;

/**
 * Encoded messages and the ODBC date form.
 *
 * An encoded message is a sequence of items "!key,arg1,arg2" (args escaped: "\\" "\," "\!" "\n"),
 * possibly with plain text between items; LocaleResources.localizeMessage turns it into text.
 * encodeMessage(key, prior, args...) gives "!key,args" followed by the prior message: an encoded prior
 * is appended as the next item, a plain-text prior after a line break.
 */
public class LocaleUtils {
	public static String encodeMessage(String key, String prior) {
		return encode(key, prior, new Object[0]);
	}
	public static String encodeMessage(String key, String prior, Object arg1) {
		return encode(key, prior, new Object[] {arg1});
	}
	public static String encodeMessage(String key, String prior, Object arg1, Object arg2) {
		return encode(key, prior, new Object[] {arg1, arg2});
	}
	public static String encodeMessage(String key, String prior, Object arg1, Object arg2, Object arg3) {
		return encode(key, prior, new Object[] {arg1, arg2, arg3});
	}
	/**
	 * The encoded text of a message object: its key with its arguments; a key that is already an
	 * encoded message or a plain text (as DataException.getIdcMessage gives) comes back as it is.
	 */
	public static String encodeMessage(IdcMessage msg) {
		if (msg == null || msg.m_msgKey == null) {
			return null;
		}
		String key = msg.m_msgKey;
		boolean bareKey = key.length() > 0 && Character.isLetter(key.charAt(0)) && key.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_');
		if (!bareKey && (msg.m_args == null || msg.m_args.length == 0)) {
			return key;
		}
		return encode(key, null, msg.m_args);
	}

	/** {ts 'yyyy-MM-dd HH:mm:ss.SSS'}; "" for null. */
	public static String formatODBC(Date date) {
		return LocaleResources.m_odbcFormat.format(date);
	}

	/** Parses the ODBC form (and the plain yyyy-MM-dd HH:mm:ss forms). */
	public static Date parseODBC(String text) throws ServiceException {
		try {
			return LocaleResources.m_odbcFormat.parseDate(text);
		} catch (ParseStringException e) {
			throw new ServiceException(encodeMessage("csDateParseError", null, text), e);
		}
	}

	static String encode(String key, String prior, Object[] args) {
		StringBuilder sb = new StringBuilder("!");
		sb.append(key != null && key.startsWith("!") ? key.substring(1) : key);
		if (args != null) {
			for (Object arg : args) {
				sb.append(',');
				escapeArg(sb, LocaleResources.argText(arg));
			}
		}
		if (prior != null && prior.length() > 0) {
			if (!prior.startsWith("!")) {
				sb.append('\n');
			}
			sb.append(prior);
		}
		return sb.toString();
	}

	private static void escapeArg(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
			case ',':
			case '!':
				sb.append('\\').append(c);
				break;
			case '\n':
				sb.append("\\n");
				break;
			default:
				sb.append(c);
			}
		}
	}
}
