/* Stand-in for weburlmap.WebUrlMapUtils of the host's web URL map component (an outside component that can't be had): written from the project's calls. */
package weburlmap;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.resource.*;
import zendatra.server.*;

/** The web URL map rules (result set WebUrlMapRules), kept in the data folder's weburlmap/rules.hda. */
public class WebUrlMapUtils {
	/** Puts the kept rules into the binder: wumrKey, wumrType, wumrUrlPattern; an empty table when none are kept yet. */
	public static void loadWebUrlMap(DataBinder db) throws DataException, ServiceException {
		DataBinder kept = new DataBinder();
		ResultSet rules = null;
		if (ResourceUtils.serializeDataBinder(dir(), "rules.hda", kept, false, false)) {
			rules = kept.getResultSet("WebUrlMapRules");
		}
		db.addResultSet("WebUrlMapRules", rules != null ? rules : new DataResultSet(new String[] {"wumrKey", "wumrType", "wumrUrlPattern"}));
	}

	/** Keeps the binder's WebUrlMapRules as the rules. */
	public static void saveWebUrlMap(DataBinder db) throws DataException, ServiceException {
		DataBinder kept = new DataBinder();
		kept.addResultSet("WebUrlMapRules", db.getResultSet("WebUrlMapRules"));
		ResourceUtils.serializeDataBinder(dir(), "rules.hda", kept, true, false);
	}

	private static String dir() {
		return DirectoryLocator.getAppDataDirectory() + "weburlmap/";
	}
}
