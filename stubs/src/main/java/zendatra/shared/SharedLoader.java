/* Stand-in for the host's zendatra.shared.SharedLoader: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.provider.*;
import zendatra.shared.schema.*;

/**
 * Fills SharedObjects from the host's tables: metadata definitions (DocMetaDefinition as MetaFieldData,
 * SchemaFieldConfig), users (Users) and option lists (OptionsList, SecurityGroups, DocTypes, DocumentAccounts).
 */
public class SharedLoader {
	/** Caches the values of a column of a result set as an option list (column 0 when the column is missing). */
	public static void cacheOptList(ResultSet rs, String key, String column) throws DataException, ServiceException {
		if (rs == null || key == null) {
			return;
		}
		int index = fieldIndex(rs, column);
		if (index < 0 && fieldIndex(rs, key) >= 0) {
			// given as (result set, column, list name)
			index = fieldIndex(rs, key);
			key = column;
		}
		if (index < 0) {
			index = 0;
		}
		SharedObjects.putOptList(key, columnValues(rs, index));
	}

	/** Host-internal: loads every cache of host tables (the boot calls it once the host's tables exist). */
	public static void loadHostTables(Workspace ws) throws DataException {
		SharedObjects.setHostTablesLoaded();
		loadOptionLists(ws);
		loadMetaDefinitions(ws);
		loadUsers(ws);
	}

	/** Host-internal: reloads DocMetaDefinition (as MetaFieldData) and the SchemaFieldConfig built from it. */
	public static void loadMetaDefinitions(Workspace ws) throws DataException {
		MetaFieldData defs = new MetaFieldData();
		defs.copy(ws.createResultSetSQL("SELECT * FROM DocMetaDefinition ORDER BY dOrder, dName"));
		SharedObjects.putTable("DocMetaDefinition", defs);
		SharedObjects.putTable("SchemaFieldConfig", new SchemaFieldConfig(defs));
	}

	/** Host-internal: reloads the Users table. */
	public static void loadUsers(Workspace ws) throws DataException {
		Users users = new Users();
		users.copy(ws.createResultSetSQL("SELECT * FROM Users ORDER BY dName"));
		SharedObjects.putTable("Users", users);
	}

	/**
	 * Host-internal: reloads the option lists: each key of OptionsList (dKey, dOption, ordered by dOrder), and
	 * securityGroups, docTypes and docAccounts from the tables of those names.
	 */
	public static void loadOptionLists(Workspace ws) throws DataException {
		ResultSet rs = ws.createResultSetSQL("SELECT dKey, dOption FROM OptionsList ORDER BY dKey, dOrder");
		Map<String, Vector> lists = new LinkedHashMap<>();
		int keyIndex = fieldIndex(rs, "dKey");
		int optionIndex = fieldIndex(rs, "dOption");
		for (boolean more = rs.first(); more; more = rs.next()) {
			String key = rs.getStringValue(keyIndex);
			Vector list = lists.get(key);
			if (list == null) {
				list = new Vector();
				lists.put(key, list);
			}
			list.addElement(rs.getStringValue(optionIndex));
		}
		for (Map.Entry<String, Vector> e : lists.entrySet()) {
			SharedObjects.putOptList(e.getKey(), e.getValue());
		}
		SharedObjects.putOptList("securityGroups", columnValues(ws.createResultSetSQL("SELECT dGroupName FROM SecurityGroups ORDER BY dGroupName"), 0));
		SharedObjects.putOptList("docTypes", columnValues(ws.createResultSetSQL("SELECT dDocType FROM DocTypes ORDER BY dDocType"), 0));
		try {
			SharedObjects.putOptList("docAccounts", columnValues(ws.createResultSetSQL("SELECT dDocAccount FROM DocumentAccounts ORDER BY dDocAccount"), 0));
		} catch (DataException e) {
			// no accounts table: accounts are not in use
			SharedObjects.putOptList("docAccounts", new Vector());
		}
	}

	static boolean isHostTable(String name) {
		return "DocMetaDefinition".equals(name) || "SchemaFieldConfig".equals(name) || "Users".equals(name);
	}

	/** Loads the caches from the system database when one is asked for before the boot loaded them. */
	static void loadFromSystemDatabase() {
		Workspace ws = getSystemWorkspace();
		if (ws == null) {
			return;
		}
		try {
			loadHostTables(ws);
		} catch (DataException e) {
			Report.error(null, "Unable to load the host's shared tables.", e);
		}
	}

	static Workspace getSystemWorkspace() {
		Provider provider = Providers.getProvider("SystemDatabase");
		return provider == null ? null : (Workspace) provider.getProvider();
	}

	/** The internal values of a schema view as an option list, or null when there is no such view. */
	static Vector getViewOptList(String viewName) {
		SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
		if (views == null) {
			return null;
		}
		try {
			SchemaViewData view = (SchemaViewData) views.getData(viewName);
			if (view == null) {
				return null;
			}
			ResultSet rs = view.getAllViewValues();
			return columnValues(rs, fieldIndex(rs, view.get("schInternalColumn")));
		} catch (DataException | ServiceException e) {
			Report.error(null, "Unable to read the values of the view " + viewName + ".", e);
			return null;
		}
	}

	/** Registers one named query (parameters: one "name type" per line). */
	static void addQuery(Workspace ws, String name, String sql, String parameters) throws DataException {
		DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
		QueryUtils.addQueryDef(defs, name, sql, parameters);
		ws.addQueryDefs(defs);
	}

	static int fieldIndex(ResultSet rs, String name) {
		if (rs == null || name == null) {
			return -1;
		}
		FieldInfo fi = new FieldInfo();
		return rs.getFieldInfo(name, fi) ? fi.m_index : -1;
	}

	static Vector columnValues(ResultSet rs, int index) {
		Vector values = new Vector();
		if (index < 0) {
			return values;
		}
		for (boolean more = rs.first(); more; more = rs.next()) {
			values.addElement(rs.getStringValue(index));
		}
		return values;
	}
}
