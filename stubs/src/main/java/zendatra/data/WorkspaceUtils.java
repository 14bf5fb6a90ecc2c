/* Stand-in for the host's zendatra.data.WorkspaceUtils: written from the project's calls (the host itself can't be had). */
package zendatra.data;

public class WorkspaceUtils {
	/** Whether the table exists (and, when columns are given, has all of them). */
	public static boolean doesTableExist(Workspace ws, String table, String[] columns) throws DataException {
		if (ws == null || table == null) {
			return false;
		}
		FieldInfo[] infos = ws.getColumnList(table);
		if (infos == null || infos.length == 0) {
			return false;
		}
		if (columns != null) {
			for (String column : columns) {
				boolean found = false;
				for (FieldInfo fi : infos) {
					if (fi.m_name.equalsIgnoreCase(column)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}
}
