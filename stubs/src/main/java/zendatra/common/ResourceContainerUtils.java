/* Stand-in for the host's zendatra.common.ResourceContainerUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

/** Resource tables as plain Tables. */
public class ResourceContainerUtils {
	/** A copy of the shared table of that name (SharedObjects.getTable); null when there is none. */
	public static Table getDynamicTableResource(String name) {
		DataResultSet rs = SharedObjects.getTable(name);
		if (rs == null) {
			return null;
		}
		synchronized (rs) {
			int nFields = rs.getNumFields();
			List<String[]> rows = new ArrayList<String[]>();
			for (boolean more = rs.first(); more && rs.isRowPresent(); more = rs.next()) {
				String[] row = new String[nFields];
				for (int i = 0; i < nFields; i++) {
					row[i] = rs.getStringValue(i);
				}
				rows.add(row);
			}
			return new Table(rows);
		}
	}
}
