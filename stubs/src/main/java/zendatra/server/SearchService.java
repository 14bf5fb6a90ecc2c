/* Stand-in for the host's zendatra.server.SearchService: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** The host's search service. */
public class SearchService extends zendatra.server.Service {
	/** Sets SearchEngineName in the binder and caches the search configuration (CommonSearchConfig: engine name, result count). */
	public void loadCommonSearchConfig(DataBinder binder) throws DataException, ServiceException {
		String engine = binder.getLocal("SearchEngineName");
		if (engine == null || engine.length() == 0) {
			engine = SearchIndexerUtils.getSearchEngineName(this);
			binder.putLocal("SearchEngineName", engine);
		}
		Properties config = new Properties();
		config.put("SearchEngineName", engine);
		config.put("ResultCount", String.valueOf(SharedObjects.getEnvironmentInt("MaxSearchResults", 25)));
		setCachedObject("CommonSearchConfig", config);
	}
}
