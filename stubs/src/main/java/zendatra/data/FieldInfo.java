/* Stand-in for the host's zendatra.data.FieldInfo: written from the project's calls (the host itself can't be had). */
package zendatra.data;

/**
 * Description of one column of a result set. Type codes: 1 boolean, 2 char, 3 int, 5 date,
 * 6 varchar/text, 11 decimal. m_index is the column's position (-1 while unknown).
 */
public class FieldInfo {
	public FieldInfo() {
	}
	public String m_name = "";
	public int m_index = -1;
	public int m_type = 6;
	public int m_maxLen;
	public boolean m_isFixedLen;
	public void copy(FieldInfo fi) {
		if (fi == null) {
			return;
		}
		m_name = fi.m_name;
		m_index = fi.m_index;
		m_type = fi.m_type;
		m_maxLen = fi.m_maxLen;
		m_isFixedLen = fi.m_isFixedLen;
	}
	public String toString() {
		return m_name + "(" + m_type + (m_maxLen > 0 ? "," + m_maxLen : "") + ")";
	}
}
