/* Stand-in for the host's zendatra.data.DataResultSet: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import zendatra.common.IdcDateFormat;

/**
 * In-memory table: a list of fields and a list of rows (each a Vector of String values) with a
 * row cursor. A new or freshly filled result set stands on its first row. Rows handed in by
 * addRow are kept as they are, and getCurrentRowValues/getRowValues return the live row.
 * Field names are matched exactly first, then ignoring case.
 */
public class DataResultSet implements zendatra.data.ResultSet {
	private List<FieldInfo> m_fieldList = new ArrayList<FieldInfo>();
	private Map<String, Integer> m_fieldMap = new HashMap<String, Integer>();
	private Map<String, Integer> m_fieldMapLower = new HashMap<String, Integer>();
	private List<Vector> m_rowList = new ArrayList<Vector>();
	private int m_curRow;
	private IdcDateFormat m_dateFmt;

	public DataResultSet() {
	}
	public DataResultSet(String[] names) {
		if (names != null) {
			for (String name : names) {
				FieldInfo fi = new FieldInfo();
				fi.m_name = name;
				appendField(fi);
			}
		}
	}

	// ---- fields ----

	public int getNumFields() {
		return m_fieldList.size();
	}
	public String getFieldName(int index) {
		if (index < 0 || index >= m_fieldList.size()) {
			return null;
		}
		return m_fieldList.get(index).m_name;
	}
	public void getIndexFieldInfo(int index, FieldInfo fi) {
		if (fi == null) {
			return;
		}
		if (index < 0 || index >= m_fieldList.size()) {
			fi.copy(new FieldInfo());
			fi.m_index = index;
			return;
		}
		fi.copy(m_fieldList.get(index));
	}
	public boolean getFieldInfo(String name, FieldInfo fi) {
		int index = findField(name);
		if (index < 0) {
			return false;
		}
		if (fi != null) {
			fi.copy(m_fieldList.get(index));
		}
		return true;
	}
	public int getFieldInfoIndex(String name) {
		return findField(name);
	}
	public void copyFieldInfo(ResultSet rs) {
		m_fieldList = new ArrayList<FieldInfo>();
		rebuildFieldMap();
		m_rowList = new ArrayList<Vector>();
		m_curRow = 0;
		if (rs == null) {
			return;
		}
		int num = rs.getNumFields();
		for (int i = 0; i < num; i++) {
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			appendField(fi);
		}
		m_dateFmt = rs.getDateFormat();
	}
	public void mergeFields(ResultSet rs) {
		if (rs == null) {
			return;
		}
		List<FieldInfo> list = new ArrayList<FieldInfo>();
		int num = rs.getNumFields();
		for (int i = 0; i < num; i++) {
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			list.add(fi);
		}
		mergeFieldsWithFlags(list, 0);
	}
	/**
	 * Adds the fields that are not there yet (at the end; existing rows read "" for them) and
	 * sets m_index of every passed FieldInfo to its column. Flag 1: an existing field takes the
	 * passed type and length.
	 */
	public void mergeFieldsWithFlags(List fields, int flags) {
		if (fields == null) {
			return;
		}
		for (Object obj : fields) {
			FieldInfo fi = (FieldInfo) obj;
			int index = findField(fi.m_name);
			if (index >= 0) {
				if ((flags & 1) != 0) {
					FieldInfo cur = m_fieldList.get(index);
					cur.m_type = fi.m_type;
					cur.m_maxLen = fi.m_maxLen;
					cur.m_isFixedLen = fi.m_isFixedLen;
				}
				fi.m_index = index;
			} else {
				FieldInfo added = new FieldInfo();
				added.copy(fi);
				appendField(added);
				fi.m_index = added.m_index;
			}
		}
	}
	public void removeFields(String[] names) {
		if (names == null || names.length == 0) {
			return;
		}
		List<Integer> keep = new ArrayList<Integer>();
		for (int i = 0; i < m_fieldList.size(); i++) {
			boolean remove = false;
			for (String name : names) {
				if (name != null && name.equalsIgnoreCase(m_fieldList.get(i).m_name)) {
					remove = true;
					break;
				}
			}
			if (!remove) {
				keep.add(Integer.valueOf(i));
			}
		}
		if (keep.size() == m_fieldList.size()) {
			return;
		}
		List<FieldInfo> oldFields = m_fieldList;
		m_fieldList = new ArrayList<FieldInfo>();
		rebuildFieldMap();
		for (Integer i : keep) {
			FieldInfo fi = new FieldInfo();
			fi.copy(oldFields.get(i.intValue()));
			appendField(fi);
		}
		List<Vector> newRows = new ArrayList<Vector>();
		for (Vector row : m_rowList) {
			Vector newRow = new Vector();
			for (Integer i : keep) {
				newRow.add(cell(row, i.intValue()));
			}
			newRows.add(newRow);
		}
		m_rowList = newRows;
	}

	// ---- cursor ----

	public boolean first() {
		m_curRow = 0;
		return !m_rowList.isEmpty();
	}
	public boolean next() {
		if (m_curRow < m_rowList.size()) {
			m_curRow++;
		}
		return m_curRow < m_rowList.size();
	}
	public boolean previous() {
		if (m_curRow >= 0) {
			m_curRow--;
		}
		return m_curRow >= 0 && m_curRow < m_rowList.size();
	}
	public boolean last() {
		m_curRow = m_rowList.size() - 1;
		return m_curRow >= 0;
	}
	public void skip(int num) {
		m_curRow += num;
		if (m_curRow < -1) {
			m_curRow = -1;
		}
		if (m_curRow > m_rowList.size()) {
			m_curRow = m_rowList.size();
		}
	}
	public boolean isEmpty() {
		return m_rowList.isEmpty();
	}
	public boolean isRowPresent() {
		return m_curRow >= 0 && m_curRow < m_rowList.size();
	}
	public int getCurrentRow() {
		return m_curRow;
	}
	public void setCurrentRow(int row) {
		m_curRow = row;
	}
	public int getNumRows() {
		return m_rowList.size();
	}

	// ---- values ----

	public String getStringValue(int index) {
		if (!isRowPresent()) {
			return null;
		}
		return cell(m_rowList.get(m_curRow), index);
	}
	public String getStringValueByName(String name) {
		int index = findField(name);
		if (index < 0) {
			return null;
		}
		return getStringValue(index);
	}
	public Date getDateValue(int index) {
		String value = getStringValue(index);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return parseDate(getDateFormat(), value);
	}
	public IdcDateFormat getDateFormat() {
		if (m_dateFmt == null) {
			m_dateFmt = newDateFormat();
		}
		return m_dateFmt;
	}
	public void setDateFormat(IdcDateFormat fmt) {
		m_dateFmt = fmt;
	}
	public void setCurrentValue(int index, String value) throws DataException {
		if (!isRowPresent()) {
			throw new DataException("No current row to set the value of column " + index + " in.");
		}
		if (index < 0 || index >= m_fieldList.size()) {
			throw new DataException("Column index " + index + " is out of range (" + m_fieldList.size() + " columns).");
		}
		Vector row = m_rowList.get(m_curRow);
		while (row.size() <= index) {
			row.add("");
		}
		row.set(index, value == null ? "" : value);
	}
	public Vector getCurrentRowValues() {
		if (!isRowPresent()) {
			return null;
		}
		return padRow(m_rowList.get(m_curRow));
	}
	public Vector getRowValues(int row) {
		if (row < 0 || row >= m_rowList.size()) {
			return null;
		}
		return padRow(m_rowList.get(row));
	}

	// ---- rows ----

	public void addRow(Vector row) {
		m_rowList.add(padRow(row == null ? new Vector() : row));
	}
	public void addRowWithList(List values) {
		addRow(values == null ? new Vector() : new Vector(values));
	}
	public void insertRowAt(Vector row, int index) {
		if (index < 0) {
			index = 0;
		}
		if (index > m_rowList.size()) {
			index = m_rowList.size();
		}
		m_rowList.add(index, padRow(row == null ? new Vector() : row));
	}
	/** A row of values taken by field name from the parameters ("" where a value is missing). */
	public Vector createRow(Parameters params) throws DataException {
		Vector row = new Vector();
		for (FieldInfo fi : m_fieldList) {
			String value;
			if (params instanceof DataBinder) {
				value = ((DataBinder) params).getAllowMissing(fi.m_name);
			} else {
				value = params.get(fi.m_name);
			}
			row.add(value == null ? "" : value);
		}
		return row;
	}
	public void deleteCurrentRow() {
		if (isRowPresent()) {
			m_rowList.remove(m_curRow);
		}
	}
	public void deleteRow(int row) throws DataException {
		if (row < 0 || row >= m_rowList.size()) {
			throw new DataException("Row " + row + " is out of range (" + m_rowList.size() + " rows).");
		}
		m_rowList.remove(row);
		if (row < m_curRow) {
			m_curRow--;
		}
	}
	/** Searches from the first row; on a match the cursor moves there and the row is returned. */
	public Vector findRow(int index, String value) {
		for (int i = 0; i < m_rowList.size(); i++) {
			String cur = cell(m_rowList.get(i), index);
			if (value == null ? cur.length() == 0 : value.equals(cur)) {
				m_curRow = i;
				return padRow(m_rowList.get(i));
			}
		}
		return null;
	}

	// ---- copies ----

	public void copy(ResultSet rs) {
		copyEx(rs, 0, true);
	}
	public void copy(ResultSet rs, int maxRows) {
		copyEx(rs, maxRows, true);
	}
	/**
	 * Replaces this result set by the fields and rows of rs: from its first row (fromStart) or
	 * from its current row on, at most maxRows rows (0 = all). The cursor ends on the first row.
	 */
	public void copyEx(ResultSet rs, int maxRows, boolean fromStart) {
		if (rs == this) {
			rs = shallowClone();
		}
		copyFieldInfo(rs);
		if (rs == null) {
			return;
		}
		appendRows(rs, maxRows, fromStart, null, null);
		m_curRow = 0;
	}
	/** Copies the fields and the rows whose column 'name' the filter accepts. */
	public void copyFiltered(ResultSet rs, String name, SimpleResultSetFilter filter) {
		if (rs == this) {
			rs = shallowClone();
		}
		copyFieldInfo(rs);
		if (rs == null) {
			return;
		}
		appendRows(rs, 0, true, name, filter);
		m_curRow = 0;
	}
	/**
	 * Adds the rows of rs (fields missing here are added first). Without a key field every row is
	 * appended; with one, a row whose key is already present replaces that row when 'replace' is
	 * set and is skipped otherwise. maxRows (0 = all) limits the rows taken from rs.
	 */
	public void mergeEx(String keyField, ResultSet rs, boolean replace, int maxRows) throws DataException {
		if (rs == null) {
			return;
		}
		if (rs == this) {
			rs = shallowClone();
		}
		mergeFields(rs);
		int keyHere = -1;
		int keyThere = -1;
		if (keyField != null) {
			keyHere = findField(keyField);
			FieldInfo fi = new FieldInfo();
			if (keyHere < 0 || !rs.getFieldInfo(keyField, fi)) {
				throw new DataException("Merge key field " + keyField + " is missing.");
			}
			keyThere = fi.m_index;
		}
		int num = rs.getNumFields();
		int[] map = new int[num];
		for (int i = 0; i < num; i++) {
			map[i] = findField(rs.getFieldName(i));
		}
		int count = 0;
		for (boolean ok = rs.first(); ok && (maxRows <= 0 || count < maxRows); ok = rs.next()) {
			Vector row = new Vector();
			for (int i = 0; i < m_fieldList.size(); i++) {
				row.add("");
			}
			for (int i = 0; i < num; i++) {
				String value = rs.getStringValue(i);
				row.set(map[i], value == null ? "" : value);
			}
			count++;
			if (keyThere >= 0) {
				String key = rs.getStringValue(keyThere);
				int found = -1;
				for (int r = 0; r < m_rowList.size(); r++) {
					if (cell(m_rowList.get(r), keyHere).equals(key == null ? "" : key)) {
						found = r;
						break;
					}
				}
				if (found >= 0) {
					if (replace) {
						m_rowList.set(found, row);
					}
					continue;
				}
			}
			m_rowList.add(row);
		}
	}
	/** A new result set with its own cursor and row list over the same row objects. */
	public DataResultSet shallowClone() {
		DataResultSet drs = new DataResultSet();
		for (FieldInfo fi : m_fieldList) {
			FieldInfo copy = new FieldInfo();
			copy.copy(fi);
			drs.appendField(copy);
		}
		drs.m_rowList = new ArrayList<Vector>(m_rowList);
		drs.m_curRow = m_curRow;
		drs.m_dateFmt = m_dateFmt;
		return drs;
	}

	public boolean isMutable() {
		return true;
	}
	public boolean hasRawObjects() {
		return false;
	}
	public void closeInternals() {
	}

	// ---- package helpers (ResultSetUtils, DataBinder) ----

	void sortRows(Comparator<Vector> cmp) {
		m_rowList.sort(cmp);
		m_curRow = 0;
	}

	static IdcDateFormat newDateFormat() {
		try {
			return new IdcDateFormat();
		} catch (Exception e) {
			return null;
		}
	}

	private static final Pattern ODBC = Pattern.compile("\\{\\s*(?:ts|d|t)\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);
	private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?\\s*");

	/** Formats with fmt; without a usable format as "yyyy-MM-dd HH:mm:ss". */
	static String formatDate(IdcDateFormat fmt, Date date) {
		if (date == null) {
			return "";
		}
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

	/** Parses with fmt, else as an ODBC literal ({ts '...'}) or ISO text; null when none fits. */
	static Date parseDate(IdcDateFormat fmt, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		Date date = parseOdbcOrIso(value);
		if (date != null) {
			return date;
		}
		if (fmt != null) {
			try {
				date = fmt.parseDate(value);
				if (date != null) {
					return date;
				}
			} catch (Exception ignore) {
			}
		}
		return null;
	}

	static Date parseOdbcOrIso(String value) {
		String s = value.trim();
		Matcher m = ODBC.matcher(s);
		if (m.matches()) {
			s = m.group(1).trim();
		}
		m = ISO.matcher(s);
		if (!m.matches()) {
			return null;
		}
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setLenient(false);
		cal.clear();
		try {
			cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
				m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
			if (m.group(7) != null) {
				String frac = (m.group(7) + "00").substring(0, 3);
				cal.set(java.util.Calendar.MILLISECOND, Integer.parseInt(frac));
			}
			return cal.getTime();
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- private ----

	private void appendRows(ResultSet rs, int maxRows, boolean fromStart, String filterField, SimpleResultSetFilter filter) {
		int filterIndex = -1;
		if (filterField != null) {
			FieldInfo fi = new FieldInfo();
			if (rs.getFieldInfo(filterField, fi)) {
				filterIndex = fi.m_index;
			} else {
				return;
			}
		}
		int num = rs.getNumFields();
		int count = 0;
		boolean ok = fromStart ? rs.first() : rs.isRowPresent();
		for (; ok && (maxRows <= 0 || count < maxRows); ok = rs.next()) {
			if (filterIndex >= 0 && filter != null && !filter.accepts(rs.getStringValue(filterIndex))) {
				continue;
			}
			Vector row = new Vector(num);
			for (int i = 0; i < num; i++) {
				String value = rs.getStringValue(i);
				row.add(value == null ? "" : value);
			}
			m_rowList.add(row);
			count++;
		}
	}

	private void appendField(FieldInfo fi) {
		fi.m_index = m_fieldList.size();
		m_fieldList.add(fi);
		String name = fi.m_name == null ? "" : fi.m_name;
		if (!m_fieldMap.containsKey(name)) {
			m_fieldMap.put(name, Integer.valueOf(fi.m_index));
		}
		String lower = name.toLowerCase(Locale.ROOT);
		if (!m_fieldMapLower.containsKey(lower)) {
			m_fieldMapLower.put(lower, Integer.valueOf(fi.m_index));
		}
	}

	private void rebuildFieldMap() {
		m_fieldMap = new HashMap<String, Integer>();
		m_fieldMapLower = new HashMap<String, Integer>();
		List<FieldInfo> list = m_fieldList;
		m_fieldList = new ArrayList<FieldInfo>();
		for (FieldInfo fi : list) {
			appendField(fi);
		}
	}

	private int findField(String name) {
		if (name == null) {
			return -1;
		}
		Integer index = m_fieldMap.get(name);
		if (index == null) {
			index = m_fieldMapLower.get(name.toLowerCase(Locale.ROOT));
		}
		return index == null ? -1 : index.intValue();
	}

	private Vector padRow(Vector row) {
		while (row.size() < m_fieldList.size()) {
			row.add("");
		}
		return row;
	}

	private static String cell(Vector row, int index) {
		if (index < 0 || index >= row.size()) {
			return "";
		}
		Object obj = row.get(index);
		if (obj == null) {
			return "";
		}
		return obj instanceof String ? (String) obj : obj.toString();
	}
}
