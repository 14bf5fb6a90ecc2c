/* Stand-in for the host's zendatra.data.SimpleResultSetFilter: written from the project's calls (the host itself can't be had). */
package zendatra.data;

/** Accepts the values equal to the given one (used by DataResultSet.copyFiltered). */
public class SimpleResultSetFilter {
	private final String m_value;
	public SimpleResultSetFilter(String value) {
		m_value = value == null ? "" : value;
	}
	boolean accepts(String value) {
		return m_value.equals(value == null ? "" : value);
	}
}
