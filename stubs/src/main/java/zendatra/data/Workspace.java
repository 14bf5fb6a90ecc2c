/* Stand-in for the host's zendatra.data.Workspace: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.Map;

/**
 * A database: named queries (createResultSet/execute/addBatch with Parameters), raw SQL, table
 * design and transactions. Every failure is a DataException.
 */
public interface Workspace {
	ResultSet createResultSet(String name, Parameters params) throws DataException;
	ResultSet createResultSetSQL(String sql) throws DataException;
	long execute(String name, Parameters params) throws DataException;
	long executeSQL(String sql) throws DataException;
	void addBatch(String name, Parameters params) throws DataException;
	void addBatchSQL(String sql) throws DataException;
	void executeBatch() throws DataException;
	void addQueryDefs(DataResultSet defs) throws DataException;
	void checkQuery(String name, Parameters params) throws DataException;
	String[] getQueryParameters(String name) throws DataException;
	void beginTran() throws DataException;
	void commitTran() throws DataException;
	/** Undoes the open transaction; a failing rollback is an IllegalStateException. */
	void rollbackTran();
	FieldInfo[] getColumnList(String table) throws DataException;
	String[] getPrimaryKeys(String table) throws DataException;
	void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException;
	void alterTable(String table, FieldInfo[] addOrChange, String[] delete, String[] primaryKeys) throws DataException;
	void deleteTable(String table) throws DataException;
	boolean supportsSqlColumnChange() throws DataException;
	void getConnectionState(Map state) throws DataException;
}
