/* Stand-in for the host's zendatra.common.Table: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;

/** A plain table of strings (a copy of a resource table), read by row and column index. */
public class Table {
	private final List<String[]> m_rows;

	/** Host-internal: a table with these rows. */
	public Table(List<String[]> rows) {
		m_rows = rows;
	}

	public int getNumRows() {
		return m_rows.size();
	}
	public String getString(int row, int column) {
		return m_rows.get(row)[column];
	}
}
