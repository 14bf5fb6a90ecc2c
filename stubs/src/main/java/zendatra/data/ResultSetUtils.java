/* Stand-in for the host's zendatra.data.ResultSetUtils: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Helpers over result sets: values by field name, lookups, filtered columns, sorting. */
public class ResultSetUtils {
	/**
	 * The values of column 'name' in the rows whose column 'filterField' equals 'filterValue'
	 * (all rows when filterField is null). exclude inverts the test, ignoreCase compares without case.
	 */
	public static String[] createFilteredStringArrayForColumn(ResultSet rs, String name, String filterField, String filterValue, boolean exclude, boolean ignoreCase) throws DataException {
		List<String> list = new ArrayList<String>();
		if (rs == null) {
			return new String[0];
		}
		int index = getIndexMustExist(rs, name);
		int filterIndex = filterField == null ? -1 : getIndexMustExist(rs, filterField);
		for (boolean ok = rs.first(); ok; ok = rs.next()) {
			if (filterIndex >= 0) {
				String v = rs.getStringValue(filterIndex);
				v = v == null ? "" : v;
				String f = filterValue == null ? "" : filterValue;
				boolean match = ignoreCase ? v.equalsIgnoreCase(f) : v.equals(f);
				if (match == exclude) {
					continue;
				}
			}
			list.add(rs.getStringValue(index));
		}
		return list.toArray(new String[0]);
	}
	/** FieldInfo for each name; a missing field throws when mustExist, else gives m_index -1. */
	public static FieldInfo[] createInfoList(ResultSet rs, String[] names, boolean mustExist) throws DataException {
		FieldInfo[] infos = new FieldInfo[names == null ? 0 : names.length];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new FieldInfo();
			if (!rs.getFieldInfo(names[i], infos[i])) {
				if (mustExist) {
					throw new DataException("The field " + names[i] + " is missing from the result set.");
				}
				infos[i].m_name = names[i];
				infos[i].m_index = -1;
			}
		}
		return infos;
	}
	/** The 'valueField' value of the first row whose 'keyField' equals 'key'; null when none. */
	public static String findValue(ResultSet rs, String keyField, String key, String valueField) throws DataException {
		if (rs == null) {
			return null;
		}
		int keyIndex = getIndexMustExist(rs, keyField);
		int valueIndex = getIndexMustExist(rs, valueField);
		if (rs instanceof DataResultSet) {
			DataResultSet drs = (DataResultSet) rs;
			for (int r = 0; r < drs.getNumRows(); r++) {
				Vector row = drs.getRowValues(r);
				if (String.valueOf(row.get(keyIndex)).equals(key)) {
					Object v = row.get(valueIndex);
					return v == null ? "" : v.toString();
				}
			}
			return null;
		}
		for (boolean ok = rs.first(); ok; ok = rs.next()) {
			String v = rs.getStringValue(keyIndex);
			if (v != null && v.equals(key)) {
				return rs.getStringValue(valueIndex);
			}
		}
		return null;
	}
	public static Properties getCurrentRowProps(ResultSet rs) {
		Properties props = new Properties();
		if (rs == null || !rs.isRowPresent()) {
			return props;
		}
		for (int i = 0; i < rs.getNumFields(); i++) {
			String value = rs.getStringValue(i);
			props.put(rs.getFieldName(i), value == null ? "" : value);
		}
		return props;
	}
	public static Date getDateValue(ResultSet rs, String name) throws DataException {
		return rs.getDateValue(getIndexMustExist(rs, name));
	}
	public static int getIndexMustExist(ResultSet rs, String name) throws DataException {
		FieldInfo fi = new FieldInfo();
		if (rs == null || name == null || !rs.getFieldInfo(name, fi)) {
			throw new DataException("The field " + name + " is missing from the result set.");
		}
		return fi.m_index;
	}
	/**
	 * The named result set as a DataResultSet: a result set of another kind is copied (and the
	 * copy put back into the binder when replace is set). Missing: null, or an error when mustExist.
	 */
	public static DataResultSet getMutableResultSet(DataBinder binder, String name, boolean replace, boolean mustExist) throws DataException {
		ResultSet rs = binder.getResultSet(name);
		if (rs == null) {
			if (mustExist) {
				throw new DataException("The result set " + name + " is missing.");
			}
			return null;
		}
		if (rs instanceof DataResultSet) {
			return (DataResultSet) rs;
		}
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		if (replace) {
			binder.addResultSet(name, drs);
		}
		return drs;
	}
	/** The field's value in the current row; null when the field or the row is missing. */
	public static String getValue(ResultSet rs, String name) {
		FieldInfo fi = new FieldInfo();
		if (rs == null || name == null || !rs.getFieldInfo(name, fi)) {
			return null;
		}
		return rs.getStringValue(fi.m_index);
	}
	public static Vector loadValuesFromSet(ResultSet rs, String name) throws DataException {
		Vector v = new Vector();
		if (rs == null) {
			return v;
		}
		int index = getIndexMustExist(rs, name);
		for (boolean ok = rs.first(); ok; ok = rs.next()) {
			v.add(rs.getStringValue(index));
		}
		return v;
	}
	public static void sortResultSet(DataResultSet drs, String[] fields) throws DataException {
		sortResultSet(drs, fields, 0);
	}
	/**
	 * Sorts ascending by the fields in order: int fields as numbers, date fields as dates, the
	 * rest as text (flag 1: ignoring case). The cursor goes to the first row.
	 */
	public static void sortResultSet(final DataResultSet drs, String[] fields, int flags) throws DataException {
		if (drs == null || fields == null || fields.length == 0) {
			return;
		}
		final FieldInfo[] infos = createInfoList(drs, fields, true);
		final boolean ignoreCase = (flags & 1) != 0;
		drs.sortRows(new Comparator<Vector>() {
			public int compare(Vector a, Vector b) {
				for (FieldInfo fi : infos) {
					int c = compareValues(drs, fi, cell(a, fi.m_index), cell(b, fi.m_index), ignoreCase);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		});
	}

	private static String cell(Vector row, int index) {
		if (index < 0 || index >= row.size() || row.get(index) == null) {
			return "";
		}
		return row.get(index).toString();
	}

	private static int compareValues(DataResultSet drs, FieldInfo fi, String a, String b, boolean ignoreCase) {
		if (fi.m_type == 3 || fi.m_type == 11) {
			try {
				BigDecimal x = a.trim().length() == 0 ? null : new BigDecimal(a.trim());
				BigDecimal y = b.trim().length() == 0 ? null : new BigDecimal(b.trim());
				if (x == null || y == null) {
					return x == null ? (y == null ? 0 : -1) : 1;
				}
				return x.compareTo(y);
			} catch (NumberFormatException ignore) {
			}
		} else if (fi.m_type == 5) {
			Date x = DataResultSet.parseDate(drs.getDateFormat(), a);
			Date y = DataResultSet.parseDate(drs.getDateFormat(), b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
			if (x != null || y != null) {
				return x == null ? -1 : 1;
			}
		}
		return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
	}
}
