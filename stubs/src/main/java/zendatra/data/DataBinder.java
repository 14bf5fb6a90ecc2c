/* Stand-in for the host's zendatra.data.DataBinder: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.shared.SharedObjects;

/**
 * The request data: local values, result sets by name, a stack of active result sets,
 * environment values and field types.
 *
 * Lookups (get, getAllowMissing, getActiveValueSearchAll, getEx) search, in order: the current
 * rows of the active result sets from the top of the stack, the local values, the current rows
 * of all result sets, the environment (this binder's, then the shared one). getActiveValue and
 * getActiveAllowMissing leave out the non-active result sets.
 *
 * Text form (receive/send): UTF-8 lines; "@local" and "@env" start key=value sections,
 * "@resultset NAME" starts a result set (next line: field names separated by TAB, then one line
 * per row). Escapes: \\ \t \n \r, and a backslash before any other character stands for that
 * character. Blank lines and lines starting with "##" are skipped.
 */
public class DataBinder implements zendatra.data.Parameters {
	private Properties m_localData = new Properties();
	private Vector m_tempFiles = new Vector();
	private static long s_fileCounter = System.currentTimeMillis();

	public static String m_tempDir = defaultTempDir();
	public IdcDateFormat m_blDateFormat;
	public IdcDateFormat m_localeDateFormat;
	public boolean m_checkLocalLocalization;
	public boolean m_isJava = true;
	public String m_contentType;
	public Properties m_environment = new Properties();
	/** The name of the current (last pushed active) result set; "" when there is none. */
	public String m_currentSetName = "";
	public ResultSet m_currentResultSet;
	public Vector m_rsetSuggestedOrder;
	public Vector m_unstructuredData;
	public List m_activeResultSets = new ArrayList();
	public Map m_resultSets = new LinkedHashMap();
	public Map m_localizedResultSets = new HashMap();
	public Map m_blFieldTypes = new Properties();
	public Map m_localizedFields = new Properties();

	public DataBinder() {
		m_blDateFormat = DataResultSet.newDateFormat();
		m_localeDateFormat = DataResultSet.newDateFormat();
	}

	// ---- local values ----

	public String getLocal(String key) {
		if (key == null) {
			return null;
		}
		return m_localData.getProperty(key);
	}
	public void putLocal(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			m_localData.remove(key);
		} else {
			m_localData.put(key, value);
		}
	}
	public void putLocalDate(String key, Date date) {
		putLocal(key, date == null ? "" : DataResultSet.formatDate(m_blDateFormat, date));
		setFieldType(key, "date");
	}
	public void removeLocal(String key) {
		if (key != null) {
			m_localData.remove(key);
		}
	}
	public Properties getLocalData() {
		return m_localData;
	}
	public void setLocalData(Properties props) {
		m_localData = props == null ? new Properties() : props;
	}
	public void setFieldType(String key, String type) {
		if (key == null) {
			return;
		}
		if (type == null) {
			m_blFieldTypes.remove(key);
		} else {
			m_blFieldTypes.put(key, type);
		}
	}

	// ---- lookups ----

	public String get(String key) throws DataException {
		String value = lookup(key, true, true);
		if (value == null) {
			throw new DataException("Unable to find the value of '" + key + "'.");
		}
		return value;
	}
	public String getSystem(String key) throws DataException {
		String value = lookup(key, true, true);
		if (value != null && value.length() > 0 && "date".equals(m_blFieldTypes.get(key))) {
			Date date = DataResultSet.parseDate(m_blDateFormat, value);
			if (date == null && m_localeDateFormat != null) {
				date = DataResultSet.parseDate(m_localeDateFormat, value);
			}
			if (date != null) {
				String odbc = LocaleUtils.formatODBC(date);
				if (odbc != null) {
					return odbc;
				}
			}
		}
		return value;
	}
	public String getAllowMissing(String key) {
		return lookup(key, true, true);
	}
	public String getActiveAllowMissing(String key) {
		return lookup(key, false, true);
	}
	public String getActiveValue(String key) throws DataException {
		String value = lookup(key, false, true);
		if (value == null) {
			throw new DataException("Unable to find the value of '" + key + "'.");
		}
		return value;
	}
	public String getActiveValueSearchAll(String key) throws DataException {
		String value = lookup(key, true, true);
		if (value == null) {
			throw new DataException("Unable to find the value of '" + key + "'.");
		}
		return value;
	}
	/**
	 * Lookup with options: searchAll adds the non-active result sets, allowMissing returns null
	 * instead of throwing, localOnly looks at the local values only, noEnvironment skips the
	 * environment.
	 */
	public String getEx(String key, boolean searchAll, boolean allowMissing, boolean localOnly, boolean noEnvironment) throws DataException {
		String value = localOnly ? getLocal(key) : lookup(key, searchAll, !noEnvironment);
		if (value == null && !allowMissing) {
			throw new DataException("Unable to find the value of '" + key + "'.");
		}
		return value;
	}
	public String getEnvironmentValue(String key) {
		if (key == null) {
			return null;
		}
		String value = m_environment == null ? null : m_environment.getProperty(key);
		if (value == null) {
			value = SharedObjects.getEnvironmentValue(key);
		}
		return value;
	}
	public Properties getEnvironment() {
		return m_environment;
	}
	public void setEnvironment(Properties env) {
		m_environment = env == null ? new Properties() : env;
	}

	// ---- result sets ----

	public void addResultSet(String name, ResultSet rs) {
		if (name == null) {
			return;
		}
		if (rs == null) {
			removeResultSet(name);
			return;
		}
		m_resultSets.put(name, rs);
		m_localizedResultSets.remove(name);
	}
	public ResultSet getResultSet(String name) {
		if (name == null) {
			return null;
		}
		return (ResultSet) m_resultSets.get(name);
	}
	public void removeResultSet(String name) {
		if (name == null) {
			return;
		}
		m_resultSets.remove(name);
		m_localizedResultSets.remove(name);
	}
	public Enumeration getResultSetList() {
		return Collections.enumeration(new ArrayList(m_resultSets.keySet()));
	}
	public Map getResultSets() {
		return m_resultSets;
	}
	public void setResultSets(Map map) {
		m_resultSets = map == null ? new LinkedHashMap() : map;
		m_localizedResultSets.clear();
	}
	public void clearResultSets() {
		m_resultSets.clear();
		m_localizedResultSets.clear();
	}
	/** The value of the field in the result set's current row, null when there is none. */
	public String getResultSetValue(ResultSet rs, String name) {
		return rowValue(rs, name);
	}
	public void pushActiveResultSet(String name, ResultSet rs) {
		m_activeResultSets.add(new Object[] { name, rs });
		m_currentSetName = name;
		m_currentResultSet = rs;
	}
	public void popActiveResultSet() {
		if (!m_activeResultSets.isEmpty()) {
			m_activeResultSets.remove(m_activeResultSets.size() - 1);
		}
		if (m_activeResultSets.isEmpty()) {
			m_currentSetName = "";
			m_currentResultSet = null;
		} else {
			Object[] top = (Object[]) m_activeResultSets.get(m_activeResultSets.size() - 1);
			m_currentSetName = (String) top[0];
			m_currentResultSet = (ResultSet) top[1];
		}
	}

	// ---- dates and locale ----

	/**
	 * A result set that still holds raw (typed) values takes the locale date format, so its
	 * dates come out in the user's format; returns whether that was done.
	 */
	public boolean attemptRawSynchronizeLocale(ResultSet rs) {
		if (rs == null || m_localeDateFormat == null || !rs.hasRawObjects()) {
			return false;
		}
		rs.setDateFormat(m_localeDateFormat);
		return true;
	}
	public IdcDateFormat getLocaleDateFormat() {
		return m_localeDateFormat != null ? m_localeDateFormat : m_blDateFormat;
	}
	/** An empty binder with this binder's date formats, locale flag, environment and field types. */
	public DataBinder createLocaleEquivalentDataBinder() {
		DataBinder db = new DataBinder();
		db.m_blDateFormat = m_blDateFormat;
		db.m_localeDateFormat = m_localeDateFormat;
		db.m_checkLocalLocalization = m_checkLocalLocalization;
		db.m_isJava = m_isJava;
		db.m_contentType = m_contentType;
		db.m_environment = m_environment;
		db.m_blFieldTypes.putAll(m_blFieldTypes);
		db.m_localizedFields.putAll(m_localizedFields);
		return db;
	}

	// ---- copies ----

	/** Adds the other binder's local values, field types and result sets (its values win). */
	public void merge(DataBinder db) {
		if (db == null) {
			return;
		}
		m_localData.putAll(db.getLocalData());
		m_blFieldTypes.putAll(db.m_blFieldTypes);
		m_localizedFields.putAll(db.m_localizedFields);
		Iterator it = db.m_resultSets.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			addResultSet((String) e.getKey(), (ResultSet) e.getValue());
		}
	}
	/**
	 * A binder sharing this one's local values, environment and field types, with its own
	 * result-set map (holding the same result sets) and its own active stack.
	 */
	public DataBinder createShallowCopy() {
		DataBinder db = new DataBinder();
		db.m_localData = m_localData;
		db.m_environment = m_environment;
		db.m_blFieldTypes = m_blFieldTypes;
		db.m_localizedFields = m_localizedFields;
		db.m_blDateFormat = m_blDateFormat;
		db.m_localeDateFormat = m_localeDateFormat;
		db.m_checkLocalLocalization = m_checkLocalLocalization;
		db.m_isJava = m_isJava;
		db.m_contentType = m_contentType;
		db.m_rsetSuggestedOrder = m_rsetSuggestedOrder;
		db.m_unstructuredData = m_unstructuredData;
		db.m_resultSets.putAll(m_resultSets);
		db.m_activeResultSets.addAll(m_activeResultSets);
		db.m_currentSetName = m_currentSetName;
		db.m_currentResultSet = m_currentResultSet;
		db.m_tempFiles = m_tempFiles;
		return db;
	}
	/** As createShallowCopy, but every DataResultSet is copied (same cursor position). */
	public DataBinder createShallowCopyCloneResultSets() {
		DataBinder db = createShallowCopy();
		Map copies = new HashMap();
		Iterator it = m_resultSets.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			ResultSet rs = (ResultSet) e.getValue();
			ResultSet copy = copyOf(rs, copies);
			db.m_resultSets.put(e.getKey(), copy);
		}
		db.m_activeResultSets.clear();
		for (Object obj : m_activeResultSets) {
			Object[] entry = (Object[]) obj;
			db.m_activeResultSets.add(new Object[] { entry[0], copyOf((ResultSet) entry[1], copies) });
		}
		db.m_currentResultSet = m_currentResultSet == null ? null : copyOf(m_currentResultSet, copies);
		return db;
	}

	// ---- temp files ----

	public void addTempFile(String path) {
		if (path != null) {
			m_tempFiles.add(path);
		}
	}
	public Vector getTempFiles() {
		return m_tempFiles;
	}
	public static synchronized String getNextFileCounter() {
		return Long.toString(++s_fileCounter);
	}

	// ---- text form ----

	public void receive(BufferedReader reader) throws DataException {
		try {
			int section = 0; // 0 none/unknown, 1 local, 2 env, 3 result set
			DataResultSet drs = null;
			boolean header = false;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("##") || isBlank(line)) {
					continue;
				}
				if (line.startsWith("@")) {
					String head = line.substring(1).trim();
					int sp = indexOfWhitespace(head);
					String kw = sp < 0 ? head : head.substring(0, sp);
					String arg = sp < 0 ? "" : head.substring(sp + 1).trim();
					drs = null;
					if (kw.equalsIgnoreCase("local")) {
						section = 1;
					} else if (kw.equalsIgnoreCase("env")) {
						section = 2;
					} else if (kw.equalsIgnoreCase("resultset") && arg.length() > 0) {
						section = 3;
						drs = new DataResultSet();
						header = true;
						addResultSet(unescape(arg), drs);
					} else {
						section = 0;
					}
					continue;
				}
				if (section == 1 || section == 2) {
					int eq = findUnescaped(line, '=');
					String key = unescape(eq < 0 ? line : line.substring(0, eq));
					String value = eq < 0 ? "" : unescape(line.substring(eq + 1));
					if (section == 1) {
						putLocal(key, value);
					} else {
						m_environment.put(key, value);
					}
				} else if (section == 3) {
					String[] parts = line.split("\t", -1);
					if (header) {
						String[] names = new String[parts.length];
						for (int i = 0; i < parts.length; i++) {
							names[i] = unescape(parts[i]);
						}
						DataResultSet named = new DataResultSet(names);
						drs.copyFieldInfo(named);
						header = false;
					} else {
						Vector row = new Vector();
						for (int i = 0; i < parts.length && i < drs.getNumFields(); i++) {
							row.add(unescape(parts[i]));
						}
						drs.addRow(row);
					}
				}
			}
		} catch (IOException e) {
			throw (DataException) new DataException("Unable to read the binder: " + e.getMessage()).initCause(e);
		}
	}

	/** Writes the local values (sorted by key) and the result sets in the text form. */
	public void send(Writer w) throws IOException {
		w.write("@local\n");
		for (String key : new TreeSet<String>(m_localData.stringPropertyNames())) {
			w.write(escapeLineStart(escape(key).replace("=", "\\=")));
			w.write('=');
			w.write(escape(m_localData.getProperty(key)));
			w.write('\n');
		}
		Set names = new LinkedHashSet();
		if (m_rsetSuggestedOrder != null) {
			for (Object name : m_rsetSuggestedOrder) {
				if (m_resultSets.containsKey(name)) {
					names.add(name);
				}
			}
		}
		names.addAll(m_resultSets.keySet());
		for (Object name : names) {
			ResultSet rs = (ResultSet) m_resultSets.get(name);
			if (rs == null) {
				continue;
			}
			w.write("@resultset " + escape((String) name) + "\n");
			int num = rs.getNumFields();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < num; i++) {
				if (i > 0) {
					sb.append('\t');
				}
				sb.append(escape(rs.getFieldName(i)));
			}
			w.write(escapeLineStart(sb.toString()));
			w.write('\n');
			int cur = rs instanceof DataResultSet ? ((DataResultSet) rs).getCurrentRow() : -1;
			for (boolean ok = rs.first(); ok; ok = rs.next()) {
				sb = new StringBuilder();
				for (int i = 0; i < num; i++) {
					if (i > 0) {
						sb.append('\t');
					}
					String value = rs.getStringValue(i);
					sb.append(escape(value == null ? "" : value));
				}
				String out = escapeLineStart(sb.toString());
				if (isBlank(out)) {
					// a lone empty value: a trailing TAB keeps the line from reading as blank
					out = out + "\t";
				}
				w.write(out);
				w.write('\n');
			}
			if (cur >= 0) {
				((DataResultSet) rs).setCurrentRow(cur);
			} else {
				rs.first();
			}
		}
		w.flush();
	}

	// ---- private ----

	private String lookup(String key, boolean searchAll, boolean useEnv) {
		if (key == null) {
			return null;
		}
		for (int i = m_activeResultSets.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) m_activeResultSets.get(i);
			String value = rowValue((ResultSet) entry[1], key);
			if (value != null) {
				return value;
			}
		}
		String value = m_localData.getProperty(key);
		if (value != null) {
			return value;
		}
		if (searchAll) {
			Iterator it = m_resultSets.values().iterator();
			while (it.hasNext()) {
				value = rowValue((ResultSet) it.next(), key);
				if (value != null) {
					return value;
				}
			}
		}
		return useEnv ? getEnvironmentValue(key) : null;
	}

	private static String rowValue(ResultSet rs, String key) {
		if (rs == null || !rs.isRowPresent()) {
			return null;
		}
		FieldInfo fi = new FieldInfo();
		if (!rs.getFieldInfo(key, fi)) {
			return null;
		}
		return rs.getStringValue(fi.m_index);
	}

	private static ResultSet copyOf(ResultSet rs, Map copies) {
		if (!(rs instanceof DataResultSet)) {
			return rs;
		}
		ResultSet done = (ResultSet) copies.get(rs);
		if (done != null) {
			return done;
		}
		DataResultSet src = (DataResultSet) rs;
		int cur = src.getCurrentRow();
		DataResultSet copy = new DataResultSet();
		copy.copy(src);
		src.setCurrentRow(cur);
		copy.setCurrentRow(cur);
		copies.put(rs, copy);
		return copy;
	}

	private static String defaultTempDir() {
		String dir = System.getProperty("java.io.tmpdir");
		if (!dir.endsWith(java.io.File.separator)) {
			dir += java.io.File.separator;
		}
		return dir + "zendatra-temp" + java.io.File.separator;
	}

	private static boolean isBlank(String line) {
		return line.trim().length() == 0 && line.indexOf('\t') < 0;
	}

	private static int indexOfWhitespace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static int findUnescaped(String s, char c) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				i++;
			} else if (ch == c) {
				return i;
			}
		}
		return -1;
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Escapes a leading '@', '#' or blank so the line is not read as a section, comment or blank line. */
	private static String escapeLineStart(String line) {
		if (line.length() > 0) {
			char c = line.charAt(0);
			if (c == '@' || c == '#' || c == ' ') {
				return "\\" + line;
			}
		}
		return line;
	}

	static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				default:
					sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
