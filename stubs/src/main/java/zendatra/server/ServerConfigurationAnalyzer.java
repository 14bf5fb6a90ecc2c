/* Stand-in for the host's zendatra.server.ServerConfigurationAnalyzer: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;
import zendatra.util.*;

public class ServerConfigurationAnalyzer {
	/** Records an administrator alert (shared objects group "ServerAlerts", key = id) and logs it. */
	public static void addAlert(String id, IdcMessage message, Object flags) throws DataException, ServiceException {
		String text = message == null ? "" : LocaleResources.localizeMessage(LocaleUtils.encodeMessage(message), null);
		SharedObjects.putObject("ServerAlerts", id, text == null ? "" : text);
		Report.info("system", "alert " + id + ": " + text, null);
	}
}
