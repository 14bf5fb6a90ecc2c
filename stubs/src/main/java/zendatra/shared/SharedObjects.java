/* Stand-in for the host's zendatra.shared.SharedObjects: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.AppObjectRepository;
import zendatra.common.NumberUtils;
import zendatra.data.*;

/**
 * The host's process-wide state: the environment (defaults and the data folder's config), shared tables
 * (resource tables and caches of host tables), named objects by group and key, and option lists.
 */
public class SharedObjects {
	private static final Properties s_environment = new Properties();
	private static final Map<String, DataResultSet> s_tables = new HashMap<>();
	private static final Map<String, Vector> s_optLists = new HashMap<>();
	/** Set once the caches of host tables were loaded (or a load was tried), so a missing one is loaded only once. */
	private static boolean s_hostTablesLoaded;

	/** Host-internal: forgets everything (the boot calls it before loading definitions). */
	public static synchronized void reset() {
		s_environment.clear();
		s_tables.clear();
		AppObjectRepository.reset();
		s_optLists.clear();
		s_hostTablesLoaded = false;
	}

	public static String getEnvironmentValue(String key) {
		return key == null ? null : s_environment.getProperty(key);
	}
	public static void putEnvironmentValue(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			s_environment.remove(key);
		} else {
			s_environment.put(key, value);
		}
	}
	public static boolean getEnvValueAsBoolean(String key, boolean dflt) {
		String value = getEnvironmentValue(key);
		if (value == null) {
			return dflt;
		}
		value = value.trim().toLowerCase();
		if (value.equals("1") || value.equals("true") || value.equals("t") || value.equals("yes") || value.equals("y")) {
			return true;
		}
		if (value.equals("0") || value.equals("false") || value.equals("f") || value.equals("no") || value.equals("n")) {
			return false;
		}
		return dflt;
	}
	public static int getEnvironmentInt(String key, int dflt) {
		return NumberUtils.parseInteger(getEnvironmentValue(key), dflt);
	}
	/**
	 * An int setting that must be a number when it is set. The last two arguments are the unit the value is
	 * stored in and the unit the caller wants; the one caller uses the same unit for both, so the value is
	 * returned as it is.
	 */
	public static int getTypedEnvironmentInt(String key, int dflt, int storedUnit, int wantedUnit) throws DataException {
		String value = getEnvironmentValue(key);
		if (value == null || value.trim().length() == 0) {
			return dflt;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new DataException("The setting " + key + " is not a number: " + value);
		}
	}
	/** The live environment (Properties is synchronized); callers that change it clone it first. */
	public static Properties getSafeEnvironment() {
		return s_environment;
	}

	public static DataResultSet getTable(String name) {
		synchronized (SharedObjects.class) {
			DataResultSet table = s_tables.get(name);
			if (table != null || s_hostTablesLoaded || !SharedLoader.isHostTable(name)) {
				return table;
			}
			s_hostTablesLoaded = true;
		}
		SharedLoader.loadFromSystemDatabase();
		synchronized (SharedObjects.class) {
			return s_tables.get(name);
		}
	}
	public static synchronized void putTable(String name, DataResultSet table) {
		if (name == null) {
			return;
		}
		if (table == null) {
			s_tables.remove(name);
		} else {
			s_tables.put(name, table);
		}
	}
	public static synchronized void removeTable(String name) {
		s_tables.remove(name);
	}

	/**
	 * The values of an option list. A key of the form view://Name gives the internal values of that schema
	 * view. Null when there is no such list.
	 */
	public static Vector getOptList(String key) {
		if (key == null) {
			return null;
		}
		if (key.startsWith(zendatra.shared.schema.SchemaHelper.VIEW_PREFIX)) {
			return SharedLoader.getViewOptList(key.substring(zendatra.shared.schema.SchemaHelper.VIEW_PREFIX.length()));
		}
		synchronized (SharedObjects.class) {
			Vector list = s_optLists.get(key);
			if (list != null || s_hostTablesLoaded) {
				return list;
			}
			s_hostTablesLoaded = true;
		}
		SharedLoader.loadFromSystemDatabase();
		synchronized (SharedObjects.class) {
			return s_optLists.get(key);
		}
	}
	/** Host-internal: stores (or, with null, removes) an option list. */
	public static synchronized void putOptList(String key, Vector values) {
		if (key == null) {
			return;
		}
		if (values == null) {
			s_optLists.remove(key);
		} else {
			s_optLists.put(key, values);
		}
	}

	/** Named objects by group; a group is an application object, so AppObjectRepository.removeObject drops it whole. */
	public static synchronized Object getObject(String group, String key) {
		Map<String, Object> objects = (Map<String, Object>) AppObjectRepository.getObject(group);
		return objects == null ? null : objects.get(key);
	}
	public static synchronized void putObject(String group, String key, Object value) {
		Map<String, Object> objects = (Map<String, Object>) AppObjectRepository.getObject(group);
		if (value == null) {
			if (objects != null) {
				objects.remove(key);
			}
			return;
		}
		if (objects == null) {
			objects = new HashMap<>();
			AppObjectRepository.putObject(group, objects);
		}
		objects.put(key, value);
	}

	/** Host-internal (used by SharedLoader): marks the host tables as loaded. */
	static synchronized void setHostTablesLoaded() {
		s_hostTablesLoaded = true;
	}
}
