/* Stand-in for the host's zendatra.server.SerializeTable: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.resource.*;

/** Dumps a table into a binder file (result set named after the table) and loads such a dump back into the table. */
public class SerializeTable {
	private final Workspace m_workspace;
	private final ExecutionContext m_cxt;

	public SerializeTable(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException {
		m_workspace = ws;
		m_cxt = cxt;
	}

	/** isWrite: table (the given columns, null = all) into dir/file; else the rows of dir/file are inserted into the table. */
	public void serialize(String dir, String file, String table, String[] columns, boolean isWrite) throws DataException, ServiceException {
		if (isWrite) {
			String cols = columns == null || columns.length == 0 ? "*" : String.join(", ", columns);
			ResultSet rs = m_workspace.createResultSetSQL("SELECT " + cols + " FROM " + table);
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			DataBinder binder = new DataBinder();
			binder.addResultSet(table, drs);
			if (!ResourceUtils.serializeDataBinder(dir, file, binder, true, false)) {
				throw new ServiceException("Unable to write the dump of " + table + " to " + dir + file + ".");
			}
			return;
		}
		DataBinder binder = new DataBinder();
		if (!ResourceUtils.serializeDataBinder(dir, file, binder, false, false)) {
			throw new ServiceException("Unable to read the dump of " + table + " from " + dir + file + ".");
		}
		ResultSet rs = binder.getResultSet(table);
		if (rs == null || rs.isEmpty()) {
			return;
		}
		Map<String, FieldInfo> tableCols = new HashMap<>();
		for (FieldInfo fi : m_workspace.getColumnList(table)) {
			tableCols.put(fi.m_name.toUpperCase(), fi);
		}
		Set<String> wanted = null;
		if (columns != null && columns.length > 0) {
			wanted = new HashSet<>();
			for (String c : columns) {
				wanted.add(c.toUpperCase());
			}
		}
		List<String> dumpNames = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < rs.getNumFields(); i++) {
			String name = rs.getFieldName(i);
			FieldInfo col = tableCols.get(name.toUpperCase());
			if (col == null || (wanted != null && !wanted.contains(name.toUpperCase()))) {
				continue;
			}
			dumpNames.add(name);
			names.append(names.length() == 0 ? "" : ", ").append(col.m_name);
			marks.append(marks.length() == 0 ? "?" : ", ?");
			params.append(name).append(' ').append(DataUtils.paramType(col.m_type)).append('\n');
		}
		if (dumpNames.isEmpty()) {
			return;
		}
		String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		String query = "IhostSerialize." + table + "." + Integer.toHexString(sql.hashCode());
		DataUtils.defineQuery(m_workspace, query, sql, params.toString());
		for (boolean ok = rs.first(); ok; ok = rs.next()) {
			Properties row = new Properties();
			for (String name : dumpNames) {
				String v = rs.getStringValueByName(name);
				row.put(name, v == null ? "" : v);
			}
			m_workspace.execute(query, new PropParameters(row));
		}
	}
}
