/* Stand-in for the host's zendatra.server.SearchIndexerUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

public class SearchIndexerUtils {
	/** The binder's SearchEngineName (within a service), else the environment's SearchIndexerEngineName, else DATABASE. */
	public static String getSearchEngineName(ExecutionContext cxt) throws DataException, ServiceException {
		if (cxt instanceof Service && ((Service) cxt).getBinder() != null) {
			String name = ((Service) cxt).getBinder().getLocal("SearchEngineName");
			if (name != null && name.length() > 0) {
				return name;
			}
		}
		String name = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		return name == null || name.length() == 0 ? "DATABASE" : name;
	}
}
