/* Stand-in for the host's zendatra.jdbc.JdbcWorkspace: written from the project's calls (the host itself can't be had). */
package zendatra.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

/**
 * The database over JDBC (H2). Each thread works on its own connection (auto-commit, except
 * between beginTran and the matching commitTran/rollbackTran; transactions nest by count). The
 * connection opened by the constructor stays open while the workspace lives.
 *
 * Identifiers: the URL gets DATABASE_TO_UPPER=FALSE and CASE_INSENSITIVE_IDENTIFIERS=TRUE unless
 * it sets them, so unquoted names keep the case they were created with and match in any case.
 *
 * Named queries come from addQueryDefs (name, queryStr, parameters: one "name type" per line,
 * types varchar/memo/text, int/long, date, boolean, decimal; "?" placeholders in order). A value
 * comes from Parameters.get(name); a missing one is an error; an empty int/date/boolean/decimal
 * value is SQL NULL. Dates are taken as ODBC text ({ts '...'}), ISO text or in the binder's date
 * format. Query results come back as DataResultSets (read completely).
 */
public class JdbcWorkspace implements zendatra.data.Workspace {
	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

	private final String m_url;
	private final String m_user;
	private final String m_password;
	private final Conn m_primary;
	private final ThreadLocal<Conn> m_conn = new ThreadLocal<Conn>();
	private final Map<String, QueryDef> m_queries = new ConcurrentHashMap<String, QueryDef>();
	private final Map<String, String> m_columnMap = new ConcurrentHashMap<String, String>();
	private final JdbcManager m_manager;

	private static class Conn {
		Connection m_connection;
		int m_tranDepth;
		List<Object[]> m_batch = new ArrayList<Object[]>();
	}

	private static class QueryDef {
		String m_name;
		String m_sql;
		String[] m_paramNames;
		String[] m_paramTypes;
	}

	/** Opens the database (host boot). */
	public JdbcWorkspace(String jdbcUrl, String user, String password) throws DataException {
		m_url = withOptions(jdbcUrl);
		m_user = user;
		m_password = password;
		m_primary = open();
		m_conn.set(m_primary);
		String product = null;
		try {
			product = m_primary.m_connection.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw error("Unable to read the database product name", e);
		}
		m_manager = new JdbcManager(product);
	}

	public JdbcManager getManager() {
		return m_manager;
	}

	// ---- named queries ----

	public void addQueryDefs(DataResultSet defs) throws DataException {
		if (defs == null) {
			return;
		}
		int nameIndex = ResultSetUtils.getIndexMustExist(defs, "name");
		int sqlIndex = ResultSetUtils.getIndexMustExist(defs, "queryStr");
		int paramsIndex = defs.getFieldInfoIndex("parameters");
		for (int r = 0; r < defs.getNumRows(); r++) {
			Vector row = defs.getRowValues(r);
			QueryDef def = new QueryDef();
			def.m_name = text(row.get(nameIndex)).trim();
			def.m_sql = text(row.get(sqlIndex)).trim();
			List<String> names = new ArrayList<String>();
			List<String> types = new ArrayList<String>();
			if (paramsIndex >= 0) {
				for (String line : text(row.get(paramsIndex)).split("[\r\n]+")) {
					String[] parts = line.trim().split("\\s+");
					if (parts.length == 0 || parts[0].length() == 0) {
						continue;
					}
					names.add(parts[0]);
					types.add(parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "varchar");
				}
			}
			def.m_paramNames = names.toArray(new String[0]);
			def.m_paramTypes = types.toArray(new String[0]);
			if (def.m_name.length() > 0) {
				m_queries.put(def.m_name, def);
			}
		}
	}
	/** Fails when the query is not defined or one of its parameters has no value. */
	public void checkQuery(String name, Parameters params) throws DataException {
		QueryDef def = query(name);
		for (String param : def.m_paramNames) {
			value(def, param, params);
		}
	}
	public String[] getQueryParameters(String name) throws DataException {
		return query(name).m_paramNames.clone();
	}
	public ResultSet createResultSet(String name, Parameters params) throws DataException {
		QueryDef def = query(name);
		if (def.m_sql.length() == 0) {
			return new DataResultSet();
		}
		Object[] values = bind(def, params);
		trace("query " + name + ": " + def.m_sql);
		Conn c = conn();
		try (PreparedStatement ps = c.m_connection.prepareStatement(def.m_sql)) {
			setValues(ps, values);
			if (!ps.execute()) {
				return new DataResultSet();
			}
			try (java.sql.ResultSet rs = ps.getResultSet()) {
				return toDataResultSet(rs);
			}
		} catch (SQLException e) {
			throw error("Unable to run the query " + name, e);
		}
	}
	public long execute(String name, Parameters params) throws DataException {
		QueryDef def = query(name);
		if (def.m_sql.length() == 0) {
			return 0;
		}
		Object[] values = bind(def, params);
		trace("execute " + name + ": " + def.m_sql);
		Conn c = conn();
		try (PreparedStatement ps = c.m_connection.prepareStatement(def.m_sql)) {
			setValues(ps, values);
			if (ps.execute()) {
				return 0;
			}
			return Math.max(ps.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw error("Unable to execute the query " + name, e);
		}
	}
	public void addBatch(String name, Parameters params) throws DataException {
		QueryDef def = query(name);
		if (def.m_sql.length() == 0) {
			return;
		}
		conn().m_batch.add(new Object[] { def.m_sql, bind(def, params), name });
	}

	// ---- raw SQL ----

	public ResultSet createResultSetSQL(String sql) throws DataException {
		trace("sql: " + sql);
		Conn c = conn();
		try (Statement st = c.m_connection.createStatement()) {
			if (!st.execute(sql)) {
				return new DataResultSet();
			}
			try (java.sql.ResultSet rs = st.getResultSet()) {
				return toDataResultSet(rs);
			}
		} catch (SQLException e) {
			throw error("Unable to run the SQL \"" + sql + "\"", e);
		}
	}
	public long executeSQL(String sql) throws DataException {
		trace("sql: " + sql);
		Conn c = conn();
		try (Statement st = c.m_connection.createStatement()) {
			if (st.execute(sql)) {
				return 0;
			}
			return Math.max(st.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw error("Unable to execute the SQL \"" + sql + "\"", e);
		}
	}
	public void addBatchSQL(String sql) throws DataException {
		if (sql == null || sql.trim().length() == 0) {
			return;
		}
		conn().m_batch.add(new Object[] { sql, null, null });
	}
	/** Runs the statements added on this thread, in order, and empties the batch (also on failure). */
	public void executeBatch() throws DataException {
		Conn c = conn();
		List<Object[]> batch = c.m_batch;
		c.m_batch = new ArrayList<Object[]>();
		for (Object[] entry : batch) {
			String sql = (String) entry[0];
			Object[] values = (Object[]) entry[1];
			trace("batch: " + sql);
			try {
				if (values == null) {
					try (Statement st = c.m_connection.createStatement()) {
						st.execute(sql);
					}
				} else {
					try (PreparedStatement ps = c.m_connection.prepareStatement(sql)) {
						setValues(ps, values);
						ps.execute();
					}
				}
			} catch (SQLException e) {
				throw error("Unable to execute the batch statement " + (entry[2] != null ? entry[2] : "\"" + sql + "\""), e);
			}
		}
	}

	// ---- transactions ----

	public void beginTran() throws DataException {
		Conn c = conn();
		try {
			if (c.m_tranDepth == 0) {
				c.m_connection.setAutoCommit(false);
			}
			c.m_tranDepth++;
		} catch (SQLException e) {
			throw error("Unable to begin a transaction", e);
		}
	}
	public void commitTran() throws DataException {
		Conn c = conn();
		if (c.m_tranDepth == 0) {
			return;
		}
		c.m_tranDepth--;
		if (c.m_tranDepth > 0) {
			return;
		}
		try {
			c.m_connection.commit();
		} catch (SQLException e) {
			rollback(c);
			throw error("Unable to commit the transaction", e);
		} finally {
			autoCommit(c);
		}
	}
	public void rollbackTran() {
		Conn c = m_conn.get();
		if (c == null || c.m_tranDepth == 0) {
			return;
		}
		c.m_tranDepth = 0;
		try {
			c.m_connection.rollback();
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to roll back the transaction: " + e.getMessage(), e);
		} finally {
			autoCommit(c);
		}
	}
	/** Puts "isInTransaction" (Boolean) and "transactionDepth" (Integer) for this thread's connection. */
	public void getConnectionState(Map state) throws DataException {
		Conn c = conn();
		state.put("isInTransaction", Boolean.valueOf(c.m_tranDepth > 0));
		state.put("transactionDepth", Integer.valueOf(c.m_tranDepth));
	}

	// ---- table design ----

	/** The table's columns in order (empty when the table does not exist). */
	public FieldInfo[] getColumnList(String table) throws DataException {
		String[] name = findTable(table);
		if (name == null) {
			return new FieldInfo[0];
		}
		List<FieldInfo> list = new ArrayList<FieldInfo>();
		try (java.sql.ResultSet rs = conn().m_connection.getMetaData().getColumns(null, pattern(name[0]), pattern(name[1]), null)) {
			while (rs.next()) {
				FieldInfo fi = new FieldInfo();
				fi.m_name = rs.getString("COLUMN_NAME");
				fi.m_index = list.size();
				fi.m_type = fieldType(rs.getInt("DATA_TYPE"));
				long size = rs.getLong("COLUMN_SIZE");
				fi.m_maxLen = fi.m_type == 2 || fi.m_type == 6 || fi.m_type == 11 ? (int) Math.min(size, Integer.MAX_VALUE) : 0;
				fi.m_isFixedLen = fi.m_type == 2;
				list.add(fi);
			}
		} catch (SQLException e) {
			throw error("Unable to read the columns of " + table, e);
		}
		return list.toArray(new FieldInfo[0]);
	}
	/** The primary-key columns in key order (empty when there are none or the table is missing). */
	public String[] getPrimaryKeys(String table) throws DataException {
		String[] name = findTable(table);
		if (name == null) {
			return new String[0];
		}
		List<String[]> keys = new ArrayList<String[]>();
		try (java.sql.ResultSet rs = conn().m_connection.getMetaData().getPrimaryKeys(null, name[0], name[1])) {
			while (rs.next()) {
				keys.add(new String[] { rs.getString("COLUMN_NAME"), rs.getString("KEY_SEQ") });
			}
		} catch (SQLException e) {
			throw error("Unable to read the primary key of " + table, e);
		}
		keys.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
		String[] result = new String[keys.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = keys.get(i)[0];
		}
		return result;
	}
	public void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(ident(table)).append(" (");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(ident(fields[i].m_name)).append(' ').append(sqlType(fields[i]));
			if (contains(primaryKeys, fields[i].m_name)) {
				sb.append(" NOT NULL");
			}
		}
		if (primaryKeys != null && primaryKeys.length > 0) {
			sb.append(", PRIMARY KEY (").append(identList(primaryKeys)).append(")");
		}
		sb.append(")");
		executeSQL(sb.toString());
	}
	/**
	 * Adds the given columns that are missing, changes the type/length of those that exist,
	 * drops the 'delete' columns and makes 'primaryKeys' the primary key when it differs.
	 */
	public void alterTable(String table, FieldInfo[] addOrChange, String[] delete, String[] primaryKeys) throws DataException {
		String[] name = findTable(table);
		if (name == null) {
			throw new DataException("Unable to alter the table " + table + ": it does not exist.");
		}
		String t = ident(name[1]);
		FieldInfo[] current = getColumnList(table);
		if (addOrChange != null) {
			for (FieldInfo fi : addOrChange) {
				FieldInfo cur = find(current, fi.m_name);
				if (cur == null) {
					executeSQL("ALTER TABLE " + t + " ADD COLUMN " + ident(fi.m_name) + " " + sqlType(fi));
				} else if (!sqlType(fi).equals(sqlType(cur))) {
					executeSQL("ALTER TABLE " + t + " ALTER COLUMN " + ident(cur.m_name) + " SET DATA TYPE " + sqlType(fi));
				}
			}
		}
		if (delete != null) {
			for (String column : delete) {
				FieldInfo cur = find(current, column);
				if (cur != null) {
					executeSQL("ALTER TABLE " + t + " DROP COLUMN " + ident(cur.m_name));
				}
			}
		}
		if (primaryKeys != null && primaryKeys.length > 0) {
			String[] curKeys = getPrimaryKeys(table);
			boolean same = curKeys.length == primaryKeys.length;
			for (int i = 0; same && i < curKeys.length; i++) {
				same = curKeys[i].equalsIgnoreCase(primaryKeys[i]);
			}
			if (!same) {
				if (curKeys.length > 0) {
					executeSQL("ALTER TABLE " + t + " DROP PRIMARY KEY");
				}
				for (String key : primaryKeys) {
					executeSQL("ALTER TABLE " + t + " ALTER COLUMN " + ident(key) + " SET NOT NULL");
				}
				executeSQL("ALTER TABLE " + t + " ADD PRIMARY KEY (" + identList(primaryKeys) + ")");
			}
		}
	}
	public void deleteTable(String table) throws DataException {
		String[] name = findTable(table);
		if (name != null) {
			executeSQL("DROP TABLE " + ident(name[1]));
		}
	}
	public boolean supportsSqlColumnChange() {
		return true;
	}
	/** Column map rows (column, alias): a result column whose upper-case label is 'column' is named 'alias'. */
	public void loadColumnMap(DataResultSet drs) {
		if (drs == null) {
			return;
		}
		int col = drs.getFieldInfoIndex("column");
		int alias = drs.getFieldInfoIndex("alias");
		if (col < 0 || alias < 0) {
			return;
		}
		for (int r = 0; r < drs.getNumRows(); r++) {
			Vector row = drs.getRowValues(r);
			String c = text(row.get(col)).trim();
			String a = text(row.get(alias)).trim();
			if (c.length() > 0 && a.length() > 0) {
				m_columnMap.put(c.toUpperCase(Locale.ROOT), a);
			}
		}
	}

	// ---- connections (host-internal) ----

	/** The URL of an embedded H2 database in the file at 'path' (without extension), with the identifier options;
	 * other processes on this machine may open the same file at the same time (H2's mixed mode). */
	public static String h2FileUrl(String path) {
		return withOptions("jdbc:h2:file:" + path + ";AUTO_SERVER=TRUE");
	}

	/** Closes this thread's connection unless it is the workspace's own or inside a transaction. */
	public void releaseConnection() {
		Conn c = m_conn.get();
		if (c == null || c == m_primary || c.m_tranDepth > 0) {
			return;
		}
		m_conn.remove();
		try {
			c.m_connection.close();
		} catch (SQLException ignore) {
		}
	}

	// ---- package helpers ----

	/** FieldInfo type code for a java.sql.Types code. */
	static int fieldType(int sqlType) {
		switch (sqlType) {
		case Types.BOOLEAN:
		case Types.BIT:
			return 1;
		case Types.CHAR:
		case Types.NCHAR:
			return 2;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return 3;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 5;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return 11;
		default:
			return 6;
		}
	}

	// ---- private ----

	private Conn open() throws DataException {
		Conn c = new Conn();
		try {
			c.m_connection = DriverManager.getConnection(m_url, m_user, m_password);
			c.m_connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw error("Unable to connect to the database " + m_url, e);
		}
		return c;
	}

	private Conn conn() throws DataException {
		Conn c = m_conn.get();
		try {
			if (c != null && c.m_connection.isClosed()) {
				c = null;
			}
		} catch (SQLException e) {
			c = null;
		}
		if (c == null) {
			c = open();
			m_conn.set(c);
		}
		return c;
	}

	private QueryDef query(String name) throws DataException {
		QueryDef def = name == null ? null : m_queries.get(name);
		if (def == null) {
			throw new DataException("The query " + name + " is not defined.");
		}
		return def;
	}

	private String value(QueryDef def, String param, Parameters params) throws DataException {
		String value = null;
		if (params != null) {
			try {
				value = params.get(param);
			} catch (DataException e) {
				value = null;
			}
		}
		if (value == null) {
			throw new DataException("Unable to run the query " + def.m_name + ": the parameter " + param + " has no value.");
		}
		return value;
	}

	/** The parameter values as JDBC objects (null = SQL NULL) in placeholder order. */
	private Object[] bind(QueryDef def, Parameters params) throws DataException {
		Object[] values = new Object[def.m_paramNames.length];
		for (int i = 0; i < values.length; i++) {
			String name = def.m_paramNames[i];
			String type = def.m_paramTypes[i];
			String value = value(def, name, params);
			String v = value.trim();
			if (isIntType(type)) {
				if (v.length() == 0) {
					values[i] = new Null(Types.BIGINT);
				} else if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
					values[i] = Long.valueOf(v.equalsIgnoreCase("true") ? 1 : 0);
				} else {
					try {
						values[i] = Long.valueOf(v);
					} catch (NumberFormatException e) {
						try {
							values[i] = Long.valueOf(new BigDecimal(v).longValueExact());
						} catch (RuntimeException e2) {
							throw new DataException("Unable to run the query " + def.m_name + ": the parameter " + name + " is not an integer: " + value);
						}
					}
				}
			} else if (isDateType(type)) {
				if (v.length() == 0) {
					values[i] = new Null(Types.TIMESTAMP);
				} else {
					Date date = parseDate(value, params);
					if (date == null) {
						throw new DataException("Unable to run the query " + def.m_name + ": the parameter " + name + " is not a date: " + value);
					}
					values[i] = new Timestamp(date.getTime());
				}
			} else if (isBoolType(type)) {
				String b = v.toLowerCase(Locale.ROOT);
				if (b.length() == 0) {
					values[i] = new Null(Types.INTEGER);
				} else if (b.equals("1") || b.equals("true") || b.equals("yes") || b.equals("t") || b.equals("y")) {
					values[i] = Integer.valueOf(1);
				} else if (b.equals("0") || b.equals("false") || b.equals("no") || b.equals("f") || b.equals("n")) {
					values[i] = Integer.valueOf(0);
				} else {
					throw new DataException("Unable to run the query " + def.m_name + ": the parameter " + name + " is not a yes/no value: " + value);
				}
			} else if (isDecimalType(type)) {
				if (v.length() == 0) {
					values[i] = new Null(Types.DECIMAL);
				} else {
					try {
						values[i] = new BigDecimal(v);
					} catch (NumberFormatException e) {
						throw new DataException("Unable to run the query " + def.m_name + ": the parameter " + name + " is not a number: " + value);
					}
				}
			} else {
				values[i] = value;
			}
		}
		return values;
	}

	/** SQL NULL of a type. */
	private static class Null {
		final int m_type;
		Null(int type) {
			m_type = type;
		}
	}

	private static void setValues(PreparedStatement ps, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (v instanceof Null) {
				ps.setNull(i + 1, ((Null) v).m_type);
			} else if (v instanceof Long) {
				ps.setLong(i + 1, ((Long) v).longValue());
			} else if (v instanceof Integer) {
				ps.setInt(i + 1, ((Integer) v).intValue());
			} else if (v instanceof Timestamp) {
				ps.setTimestamp(i + 1, (Timestamp) v);
			} else if (v instanceof BigDecimal) {
				ps.setBigDecimal(i + 1, (BigDecimal) v);
			} else {
				ps.setString(i + 1, (String) v);
			}
		}
	}

	private static boolean isIntType(String t) {
		return t.equals("int") || t.equals("integer") || t.equals("long") || t.equals("bigint") || t.equals("smallint");
	}
	private static boolean isDateType(String t) {
		return t.equals("date") || t.equals("datetime") || t.equals("timestamp");
	}
	private static boolean isBoolType(String t) {
		return t.equals("boolean") || t.equals("bool") || t.equals("bit") || t.equals("yes/no");
	}
	private static boolean isDecimalType(String t) {
		return t.equals("decimal") || t.equals("numeric") || t.equals("float") || t.equals("double") || t.equals("number");
	}

	/** ODBC/ISO text first, then the binder's date formats (or a default one). */
	private static Date parseDate(String value, Parameters params) {
		DataResultSet one = new DataResultSet(new String[] { "value" });
		Vector row = new Vector();
		row.add(value);
		one.addRow(row);
		if (params instanceof DataBinder) {
			DataBinder binder = (DataBinder) params;
			if (binder.m_blDateFormat != null) {
				one.setDateFormat(binder.m_blDateFormat);
			}
			Date date = one.getDateValue(0);
			if (date != null || binder.m_localeDateFormat == null) {
				return date;
			}
			one.setDateFormat(binder.m_localeDateFormat);
		}
		return one.getDateValue(0);
	}

	private DataResultSet toDataResultSet(java.sql.ResultSet rs) throws SQLException {
		JdbcResultSet jrs = new JdbcResultSet(rs, m_columnMap);
		DataResultSet drs = new DataResultSet();
		drs.copy(jrs);
		return drs;
	}

	/** {schema, table} as stored, for a name in any case; null when there is no such table. */
	private String[] findTable(String table) throws DataException {
		if (table == null) {
			return null;
		}
		String sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
			+ " WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
			+ " ORDER BY CASE WHEN TABLE_NAME = ? THEN 0 ELSE 1 END, CASE WHEN TABLE_SCHEMA = SCHEMA() THEN 0 ELSE 1 END";
		try (PreparedStatement ps = conn().m_connection.prepareStatement(sql)) {
			ps.setString(1, table.trim());
			ps.setString(2, table.trim());
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return new String[] { rs.getString(1), rs.getString(2) };
				}
			}
		} catch (SQLException e) {
			throw error("Unable to look up the table " + table, e);
		}
		return null;
	}

	/** A metadata search pattern matching exactly this name. */
	private String pattern(String name) throws SQLException {
		DatabaseMetaData md = conn0().getMetaData();
		String esc = md.getSearchStringEscape();
		if (esc == null || esc.length() == 0) {
			return name;
		}
		return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}

	private Connection conn0() throws SQLException {
		try {
			return conn().m_connection;
		} catch (DataException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private static String sqlType(FieldInfo fi) {
		switch (fi.m_type) {
		case 1:
			return "SMALLINT";
		case 2:
			return "CHAR(" + (fi.m_maxLen > 0 ? fi.m_maxLen : 1) + ")";
		case 3:
			return "BIGINT";
		case 4:
			return "DOUBLE PRECISION";
		case 5:
			return "TIMESTAMP";
		case 11:
			return "DECFLOAT";
		default:
			return fi.m_maxLen > 0 && fi.m_maxLen < 1000000000 ? "VARCHAR(" + fi.m_maxLen + ")" : "VARCHAR";
		}
	}

	private static FieldInfo find(FieldInfo[] infos, String name) {
		for (FieldInfo fi : infos) {
			if (fi.m_name.equalsIgnoreCase(name)) {
				return fi;
			}
		}
		return null;
	}

	private static boolean contains(String[] names, String name) {
		if (names == null) {
			return false;
		}
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static String ident(String name) throws DataException {
		if (name == null || !IDENT.matcher(name.trim()).matches()) {
			throw new DataException("Not a valid table or column name: " + name);
		}
		return name.trim();
	}

	private static String identList(String[] names) throws DataException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(ident(names[i]));
		}
		return sb.toString();
	}

	private static String text(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	private static void rollback(Conn c) {
		try {
			c.m_connection.rollback();
		} catch (SQLException ignore) {
		}
	}

	private static void autoCommit(Conn c) {
		try {
			c.m_connection.setAutoCommit(true);
		} catch (SQLException ignore) {
		}
	}

	private static String withOptions(String url) {
		String u = url == null ? "" : url;
		String upper = u.toUpperCase(Locale.ROOT);
		if (upper.startsWith("JDBC:H2:")) {
			if (!upper.contains("DATABASE_TO_UPPER=")) {
				u += ";DATABASE_TO_UPPER=FALSE";
			}
			if (!upper.contains("CASE_INSENSITIVE_IDENTIFIERS=")) {
				u += ";CASE_INSENSITIVE_IDENTIFIERS=TRUE";
			}
		}
		return u;
	}

	private static void trace(String msg) {
		Report.trace("systemdatabase", msg, null);
	}

	private static DataException error(String msg, SQLException e) {
		return (DataException) new DataException(msg + ": " + e.getMessage()).initCause(e);
	}
}
