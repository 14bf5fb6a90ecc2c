/* Stand-in for the host's zendatra.server.utils.ComponentInstaller: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** Installs components; knows the feature levels that the installed components provide. */
public class ComponentInstaller {
	/**
	 * Feature name to level, from the shared table Features (name, level, status Enabled/Disabled):
	 * the enabled and/or the disabled ones, limited to the given names when not null.
	 */
	public Map getAppFeatureLevels(boolean enabled, boolean disabled, String[] names) throws DataException, ServiceException {
		Map levels = new HashMap();
		DataResultSet features = SharedObjects.getTable("Features");
		if (features == null) {
			return levels;
		}
		Set wanted = names == null ? null : new HashSet(Arrays.asList(names));
		for (boolean ok = features.first(); ok; ok = features.next()) {
			String name = features.getStringValueByName("name");
			String status = features.getStringValueByName("status");
			boolean isEnabled = status == null || !status.equalsIgnoreCase("Disabled");
			if (name == null || (wanted != null && !wanted.contains(name)) || (isEnabled ? !enabled : !disabled)) {
				continue;
			}
			levels.put(name, features.getStringValueByName("level"));
		}
		return levels;
	}
}
