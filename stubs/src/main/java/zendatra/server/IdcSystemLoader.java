/* Stand-in for the host's zendatra.server.IdcSystemLoader: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

public class IdcSystemLoader {
	/**
	 * Runs the query only for its columns and records each column's FieldInfo in the shared
	 * objects (group "DatabaseFieldInfo", key = column name); date columns also become date-typed
	 * fields of the environment's field types ("DatabaseFieldTypes").
	 */
	public static void loadDatabaseFieldInfo(Workspace ws, String sql) throws DataException, ServiceException {
		ResultSet rs = ws.createResultSetSQL(sql);
		for (int i = 0; i < rs.getNumFields(); i++) {
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			SharedObjects.putObject("DatabaseFieldInfo", fi.m_name, fi);
			if (fi.m_type == 5) {
				SharedObjects.putObject("DatabaseFieldTypes", fi.m_name, "date");
			}
		}
		rs.closeInternals();
	}
}
