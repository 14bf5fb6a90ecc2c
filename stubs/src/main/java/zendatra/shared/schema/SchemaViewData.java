/* Stand-in for the host's zendatra.shared.schema.SchemaViewData: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.provider.*;
import zendatra.shared.*;

/** One schema view: its settings (the SchemaViewConfig row) and its values. */
public class SchemaViewData {
	public String m_name;
	protected Properties m_props;

	/** Host-internal: a view with the settings of its SchemaViewConfig row. */
	public SchemaViewData(String name, Properties props) {
		m_name = name;
		m_props = props;
	}

	public String get(String key) throws DataException {
		return m_props.getProperty(key);
	}

	/** All values of the view, cursor on the first row. */
	public ResultSet getAllViewValues() throws DataException {
		DataResultSet values = loadValues();
		values.first();
		return values;
	}

	/** The values the filter lets through (all with no filter). */
	public ResultSet getAllViewValuesWithFilter(SchemaSecurityFilter filter) throws DataException, ServiceException {
		DataResultSet values = loadValues();
		if (filter != null) {
			int index = internalIndex(values);
			for (int i = values.getNumRows() - 1; i >= 0; i--) {
				values.setCurrentRow(i);
				if (!filter.allows(m_name, values.getStringValue(index))) {
					values.deleteRow(i);
				}
			}
		}
		values.first();
		return values;
	}

	/** The rows whose internal value is one of args' "primaryKey" values (a String[] or a String), cursor on the first. */
	public ResultSet getViewValues(Map args) throws DataException, ServiceException {
		Object keyArg = args == null ? null : args.get("primaryKey");
		List<String> keys = new ArrayList<>();
		if (keyArg instanceof String[]) {
			keys.addAll(Arrays.asList((String[]) keyArg));
		} else if (keyArg != null) {
			keys.add(keyArg.toString());
		}
		DataResultSet values = loadValues();
		int index = internalIndex(values);
		for (int i = values.getNumRows() - 1; i >= 0; i--) {
			values.setCurrentRow(i);
			if (!keys.contains(values.getStringValue(index))) {
				values.deleteRow(i);
			}
		}
		values.first();
		return values;
	}

	/** The label of the current row of a result set of this view's values (its internal value when it has no label); null when neither column is there. */
	public String computeDisplayValue(ResultSet rs, ExecutionContext cxt, int flags) throws ServiceException {
		if (rs == null || !rs.isRowPresent()) {
			return null;
		}
		FieldInfo fi = new FieldInfo();
		String label = m_props.getProperty("schLabelColumn");
		if (label != null && rs.getFieldInfo(label, fi)) {
			String value = rs.getStringValue(fi.m_index);
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		String internal = m_props.getProperty("schInternalColumn");
		if (internal != null && rs.getFieldInfo(internal, fi)) {
			return rs.getStringValue(fi.m_index);
		}
		return null;
	}

	private int internalIndex(DataResultSet values) throws DataException {
		FieldInfo fi = new FieldInfo();
		String internal = m_props.getProperty("schInternalColumn");
		if (internal == null || !values.getFieldInfo(internal, fi)) {
			throw new DataException("The view " + m_name + " has no column " + internal + ".");
		}
		return fi.m_index;
	}

	/** A fresh result set of all values of the view. */
	private DataResultSet loadValues() throws DataException {
		String type = m_props.getProperty("schViewType", "");
		String source = m_props.getProperty("schSource", "");
		String internal = m_props.getProperty("schInternalColumn", "dOption");
		String label = m_props.getProperty("schLabelColumn", internal);
		if (type.equals("table")) {
			Provider provider = Providers.getProvider("SystemDatabase");
			Workspace ws = provider == null ? null : (Workspace) provider.getProvider();
			if (ws == null) {
				throw new DataException("No system database for the view " + m_name + ".");
			}
			DataResultSet values = new DataResultSet();
			values.copy(ws.createResultSetSQL("SELECT * FROM " + source + " ORDER BY " + internal));
			return values;
		}
		String[] fields = label.equals(internal) ? new String[] {internal} : new String[] {internal, label};
		DataResultSet values = new DataResultSet(fields);
		if (type.equals("optionList")) {
			Vector options = SharedObjects.getOptList(source);
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					values.addRow(valueRow(fields.length, (String) options.elementAt(i), (String) options.elementAt(i)));
				}
			}
		} else if (type.equals("values")) {
			for (String item : source.split(",")) {
				int eq = item.indexOf('=');
				String value = eq < 0 ? item : item.substring(0, eq);
				values.addRow(valueRow(fields.length, value, eq < 0 ? value : item.substring(eq + 1)));
			}
		} else {
			throw new DataException("The view " + m_name + " has an unknown type " + type + ".");
		}
		return values;
	}

	private static Vector valueRow(int size, String value, String label) {
		Vector row = new Vector();
		row.addElement(value);
		if (size > 1) {
			row.addElement(label);
		}
		return row;
	}
}
