/* Stand-in for the host's zendatra.data.QueryUtils: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.Locale;
import java.util.Vector;

/** Rows for the column-map table (column, alias) and the query-definition table (name, queryStr, parameters). */
public class QueryUtils {
	/** Maps the database's upper-case form of a column name to the name as the code writes it. */
	public static void addColumnMapRow(DataResultSet drs, String column) {
		if (drs == null || column == null) {
			return;
		}
		addRow(drs, new String[] { "column", "alias" }, new String[] { column.toUpperCase(Locale.ROOT), column });
	}
	public static void addQueryDef(DataResultSet drs, String name, String queryStr, String parameters) throws DataException {
		if (drs == null || name == null) {
			throw new DataException("A query definition needs a table and a name.");
		}
		addRow(drs, new String[] { "name", "queryStr", "parameters" }, new String[] { name, queryStr == null ? "" : queryStr, parameters == null ? "" : parameters });
	}
	private static void addRow(DataResultSet drs, String[] names, String[] values) {
		Vector row = new Vector();
		for (int i = 0; i < drs.getNumFields(); i++) {
			row.add("");
		}
		for (int i = 0; i < names.length; i++) {
			int index = drs.getFieldInfoIndex(names[i]);
			if (index < 0 && i < drs.getNumFields()) {
				index = i;
			}
			if (index < 0) {
				continue;
			}
			row.set(index, values[i]);
		}
		drs.addRow(row);
	}
}
