/* Stand-in for the host's zendatra.jdbc.JdbcResultSet: written from the project's calls (the host itself can't be had). */
package zendatra.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import zendatra.common.IdcDateFormat;
import zendatra.data.FieldInfo;

/**
 * The rows of a JDBC query, read completely, with their raw values: dates stay Date objects and
 * are turned into text with the result set's date format when read (so a new format applies to
 * all of them). Booleans read as 1/0. The cursor starts on the first row.
 */
public class JdbcResultSet implements zendatra.data.ResultSet {
	private final List<FieldInfo> m_fields = new ArrayList<FieldInfo>();
	private final List<Object[]> m_rows = new ArrayList<Object[]>();
	private int m_curRow;
	private IdcDateFormat m_dateFmt;

	/** Reads all rows of rs; column labels found in columnMap (upper-case label to name) are renamed. */
	JdbcResultSet(java.sql.ResultSet rs, Map<String, String> columnMap) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int num = md.getColumnCount();
		int[] sqlTypes = new int[num];
		for (int i = 0; i < num; i++) {
			sqlTypes[i] = md.getColumnType(i + 1);
			FieldInfo fi = new FieldInfo();
			String label = md.getColumnLabel(i + 1);
			String mapped = columnMap == null ? null : columnMap.get(label.toUpperCase(Locale.ROOT));
			fi.m_name = mapped != null ? mapped : label;
			fi.m_index = i;
			fi.m_type = JdbcWorkspace.fieldType(sqlTypes[i]);
			fi.m_maxLen = fi.m_type == 2 || fi.m_type == 6 || fi.m_type == 11 ? clip(md.getPrecision(i + 1)) : 0;
			fi.m_isFixedLen = fi.m_type == 2;
			m_fields.add(fi);
		}
		while (rs.next()) {
			Object[] row = new Object[num];
			for (int i = 0; i < num; i++) {
				row[i] = readValue(rs, i + 1, sqlTypes[i]);
			}
			m_rows.add(row);
		}
	}

	public void setDateFormat(IdcDateFormat fmt) {
		m_dateFmt = fmt;
	}
	public IdcDateFormat getDateFormat() {
		if (m_dateFmt == null) {
			try {
				m_dateFmt = new IdcDateFormat();
			} catch (Exception ignore) {
			}
		}
		return m_dateFmt;
	}
	public boolean isEmpty() {
		return m_rows.isEmpty();
	}
	public boolean isRowPresent() {
		return m_curRow >= 0 && m_curRow < m_rows.size();
	}
	public boolean first() {
		m_curRow = 0;
		return !m_rows.isEmpty();
	}
	public boolean next() {
		if (m_curRow < m_rows.size()) {
			m_curRow++;
		}
		return m_curRow < m_rows.size();
	}
	public int getNumFields() {
		return m_fields.size();
	}
	public String getFieldName(int index) {
		return index < 0 || index >= m_fields.size() ? null : m_fields.get(index).m_name;
	}
	public boolean getFieldInfo(String name, FieldInfo fi) {
		int index = getFieldInfoIndex(name);
		if (index < 0) {
			return false;
		}
		if (fi != null) {
			fi.copy(m_fields.get(index));
		}
		return true;
	}
	public int getFieldInfoIndex(String name) {
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < m_fields.size(); i++) {
			if (m_fields.get(i).m_name.equals(name)) {
				return i;
			}
		}
		for (int i = 0; i < m_fields.size(); i++) {
			if (m_fields.get(i).m_name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
	public void getIndexFieldInfo(int index, FieldInfo fi) {
		if (fi == null) {
			return;
		}
		if (index < 0 || index >= m_fields.size()) {
			fi.copy(new FieldInfo());
			fi.m_index = index;
			return;
		}
		fi.copy(m_fields.get(index));
	}
	public String getStringValue(int index) {
		if (!isRowPresent()) {
			return null;
		}
		Object[] row = m_rows.get(m_curRow);
		if (index < 0 || index >= row.length || row[index] == null) {
			return "";
		}
		Object value = row[index];
		if (value instanceof Date) {
			return formatDate((Date) value);
		}
		return value.toString();
	}
	public String getStringValueByName(String name) {
		int index = getFieldInfoIndex(name);
		return index < 0 ? null : getStringValue(index);
	}
	public Date getDateValue(int index) {
		if (!isRowPresent()) {
			return null;
		}
		Object[] row = m_rows.get(m_curRow);
		if (index < 0 || index >= row.length || !(row[index] instanceof Date)) {
			return null;
		}
		return (Date) row[index];
	}
	public boolean isMutable() {
		return false;
	}
	public boolean hasRawObjects() {
		return true;
	}
	public void closeInternals() {
	}

	private String formatDate(Date date) {
		IdcDateFormat fmt = getDateFormat();
		if (fmt != null) {
			try {
				String s = fmt.format(date);
				if (s != null) {
					return s;
				}
			} catch (Exception ignore) {
			}
		}
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
	}

	private static Object readValue(java.sql.ResultSet rs, int col, int sqlType) throws SQLException {
		switch (sqlType) {
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case Types.TIME_WITH_TIMEZONE:
			java.sql.Timestamp ts = rs.getTimestamp(col);
			return ts == null ? null : new Date(ts.getTime());
		case Types.BOOLEAN:
		case Types.BIT:
			boolean b = rs.getBoolean(col);
			return rs.wasNull() ? null : (b ? "1" : "0");
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal d = rs.getBigDecimal(col);
			return d == null ? null : plain(d);
		default:
			return rs.getString(col);
		}
	}

	private static String plain(BigDecimal d) {
		if (d.signum() == 0) {
			return "0";
		}
		return d.stripTrailingZeros().toPlainString();
	}

	private static int clip(long len) {
		return len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
	}
}
