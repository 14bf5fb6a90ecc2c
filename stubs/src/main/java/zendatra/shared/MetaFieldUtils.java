/* Stand-in for the host's zendatra.shared.MetaFieldUtils: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** Adds, changes and hides metadata fields: rows of DocMetaDefinition and columns of DocMeta. */
public class MetaFieldUtils {
	/** Values a new definition gets for the columns the caller leaves out. */
	private static final String[][] NEW_FIELD_DEFAULTS = {{"dType", "Text"}, {"dCaption", ""}, {"dIsRequired", "0"},
		{"dIsEnabled", "1"}, {"dIsSearchable", "1"}, {"dIsOptionList", "0"}, {"dIsPlaceholderField", "0"}, {"dOrder", "1"},
		{"dDecimalScale", "0"}};

	/** Whether a definition of that field is loaded (the name compared ignoring case). */
	public static boolean hasDocMetaDef(String name) {
		DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
		if (defs == null || name == null) {
			return false;
		}
		synchronized (defs) {
			int index = SharedLoader.fieldIndex(defs, "dName");
			for (boolean more = defs.first(); more && index >= 0; more = defs.next()) {
				if (name.equalsIgnoreCase(defs.getStringValue(index))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the definition of a field from the properties (the columns of DocMetaDefinition they name):
	 * updates its row, or inserts one (with defaults for what is left out) when it has none; adds the field's
	 * column to DocMeta when that is missing; then reloads the shared definitions. isNew says the caller found
	 * no definition; the row is looked up in the table anyway.
	 */
	public static void updateMetaDataFromProps(Workspace ws, ExecutionContext cxt, Properties props, String name, boolean isNew) throws DataException, ServiceException {
		if (ws == null) {
			ws = systemWorkspace();
		}
		Properties key = new Properties();
		key.put("dName", name);
		SharedLoader.addQuery(ws, "Qshared.metaDef", "SELECT dName FROM DocMetaDefinition WHERE dName=?", "dName varchar");
		boolean exists = !ws.createResultSet("Qshared.metaDef", new PropParameters(key)).isEmpty();
		Map<String, String> wanted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (!exists) {
			for (String[] dflt : NEW_FIELD_DEFAULTS) {
				wanted.put(dflt[0], dflt[1]);
			}
		}
		for (String prop : props.stringPropertyNames()) {
			wanted.put(prop, props.getProperty(prop));
		}
		wanted.remove("dName");
		Properties values = new Properties();
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : ws.getColumnList("DocMetaDefinition")) {
			if (!wanted.containsKey(fi.m_name)) {
				continue;
			}
			values.put(fi.m_name, wanted.get(fi.m_name));
			if (columns.length() > 0) {
				columns.append(", ");
				marks.append(", ");
			}
			columns.append(fi.m_name).append(exists ? "=?" : "");
			marks.append('?');
			params.append(fi.m_name).append(' ').append(fi.m_type == 3 ? "int" : fi.m_type == 1 ? "boolean" : fi.m_type == 5 ? "date" : "varchar").append('\n');
		}
		values.put("dName", name);
		if (exists) {
			if (columns.length() > 0) {
				SharedLoader.addQuery(ws, "Ushared.metaDef", "UPDATE DocMetaDefinition SET " + columns + " WHERE dName=?",
					params + "dName varchar");
				ws.execute("Ushared.metaDef", new PropParameters(values));
			}
		} else {
			SharedLoader.addQuery(ws, "Ishared.metaDef", "INSERT INTO DocMetaDefinition (dName" + (columns.length() > 0 ? ", " : "")
				+ columns + ") VALUES (?" + (marks.length() > 0 ? ", " : "") + marks + ")", "dName varchar\n" + params);
			ws.execute("Ishared.metaDef", new PropParameters(values));
		}
		String type = wanted.get("dType");
		if (type == null) {
			type = findType(name);
		}
		addDocMetaColumn(ws, name, type);
		SharedLoader.loadMetaDefinitions(ws);
	}

	/** Hides a field: its definition is no longer enabled nor searchable. */
	public static void hideMetaData(Workspace ws, ExecutionContext cxt, String name) throws DataException, ServiceException {
		if (ws == null) {
			ws = systemWorkspace();
		}
		Properties values = new Properties();
		values.put("dName", name);
		SharedLoader.addQuery(ws, "Ushared.hideMetaDef", "UPDATE DocMetaDefinition SET dIsEnabled=0, dIsSearchable=0 WHERE dName=?",
			"dName varchar");
		ws.execute("Ushared.hideMetaDef", new PropParameters(values));
		SharedLoader.loadMetaDefinitions(ws);
	}

	/** The column a field of that definition type has (Text, BigText, Memo, Int/Integer, Date, Decimal). */
	static FieldInfo createFieldInfo(String name, String type) {
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		String t = type == null ? "text" : type.toLowerCase();
		if (t.equals("int") || t.equals("integer")) {
			fi.m_type = 3;
		} else if (t.equals("date")) {
			fi.m_type = 5;
		} else if (t.equals("decimal")) {
			fi.m_type = 11;
		} else {
			fi.m_type = 6;
			fi.m_maxLen = t.equals("memo") ? 2000 : t.equals("bigtext") ? 200 : 100;
		}
		return fi;
	}

	/** The dType of a loaded definition, null when there is none. */
	private static String findType(String name) {
		DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
		if (defs == null) {
			return null;
		}
		synchronized (defs) {
			int nameIndex = SharedLoader.fieldIndex(defs, "dName");
			int typeIndex = SharedLoader.fieldIndex(defs, "dType");
			for (boolean more = defs.first(); more && nameIndex >= 0 && typeIndex >= 0; more = defs.next()) {
				if (name.equalsIgnoreCase(defs.getStringValue(nameIndex))) {
					return defs.getStringValue(typeIndex);
				}
			}
		}
		return null;
	}

	private static void addDocMetaColumn(Workspace ws, String name, String type) throws DataException {
		for (FieldInfo fi : ws.getColumnList("DocMeta")) {
			if (fi.m_name.equalsIgnoreCase(name)) {
				return;
			}
		}
		String[] keys = ws.getPrimaryKeys("DocMeta");
		ws.alterTable("DocMeta", new FieldInfo[] {createFieldInfo(name, type)}, new String[0],
			keys == null || keys.length == 0 ? new String[] {"dID"} : keys);
	}

	private static Workspace systemWorkspace() throws DataException {
		Workspace ws = SharedLoader.getSystemWorkspace();
		if (ws == null) {
			throw new DataException("No system database.");
		}
		return ws;
	}
}
