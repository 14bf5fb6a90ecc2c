/* Stand-in for the host's zendatra.shared.ResultSetTreeSort: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.data.*;

/**
 * Sorts the rows of a DataResultSet in place by one column, stably, as text (ignoring case), int or date.
 * Empty values come first in ascending order. The tree flag (rows under their parents) is kept but the
 * project only sorts flat, which is what this does.
 */
public class ResultSetTreeSort {
	public boolean m_isAscending = true;
	protected DataResultSet m_rset;
	protected int m_column;
	protected boolean m_isTree;
	protected String m_fieldType = "string";

	public ResultSetTreeSort(DataResultSet rset, int column, boolean isTree) {
		m_rset = rset;
		m_column = column;
		m_isTree = isTree;
	}

	/** "int", "date", or anything else for text. */
	public void determineFieldType(String type) {
		m_fieldType = type == null ? "string" : type.toLowerCase();
	}

	public void sort() throws DataException {
		int numRows = m_rset.getNumRows();
		List<Object[]> rows = new ArrayList<>(numRows);
		for (int i = 0; i < numRows; i++) {
			m_rset.setCurrentRow(i);
			Vector values = new Vector(m_rset.getCurrentRowValues());
			rows.add(new Object[] {key(), values});
		}
		Comparator<Object[]> order = (a, b) -> compare(a[0], b[0]);
		rows.sort(m_isAscending ? order : order.reversed());
		for (int i = numRows - 1; i >= 0; i--) {
			m_rset.deleteRow(i);
		}
		for (Object[] row : rows) {
			m_rset.addRow((Vector) row[1]);
		}
		m_rset.first();
	}

	/** The sort key of the current row: null when empty, else a Long, a Date or the text. */
	private Object key() {
		String value = m_rset.getStringValue(m_column);
		if (value == null || value.length() == 0) {
			return null;
		}
		if (m_fieldType.equals("int")) {
			try {
				return Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return value;
			}
		}
		if (m_fieldType.equals("date")) {
			try {
				Date date = m_rset.getDateValue(m_column);
				if (date != null) {
					return date;
				}
			} catch (RuntimeException e) {
				// not a date: sorted as text
			}
		}
		return value;
	}

	private static int compare(Object a, Object b) {
		int rankA = rank(a);
		int rankB = rank(b);
		if (rankA != rankB) {
			return rankA - rankB;
		}
		if (a instanceof Long) {
			return ((Long) a).compareTo((Long) b);
		}
		if (a instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a == null ? 0 : a.toString().compareToIgnoreCase(b.toString());
	}

	/** Empty values first, then numbers or dates, then text. */
	private static int rank(Object key) {
		return key == null ? 0 : key instanceof String ? 2 : 1;
	}
}
