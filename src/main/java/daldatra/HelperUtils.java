/*
 * Static helpers that let server code run named queries and nested services, copy binder state and
 * evaluate scripts. Query calls pass through setQueryDefaults, which runs a configured script
 * against the caller's binder, then getActiveBinder, which trims the binder to the query's
 * parameters, and finally either a cache layer found by reflection at class load or the workspace
 * directly. Other helpers generate insert and update query definitions from table metadata, alter
 * table columns, load shared tables with per-row scripts and cache script function results. Shared
 * state lives in static fields set once by the static initializer: the error-name map, the cache
 * method handles and the parsed-script cache m_dynamic.
 */
package daldatra;

import zendatra.common.DynamicHtml;
import zendatra.common.Errors;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.server.DirectoryLocator;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.server.utils.DeletesTableUtils;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.Users;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class HelperUtils
{
	/**
	 * Divisors used by breakTime to split milliseconds into seconds, minutes, hours and days;
	 * entry i converts from unit i to unit i+1, so at most four splits are possible.
	 */
	static int[] m_break = { 1000,60,60,24 };
	/**
	 * Resource keys aligned index for index with the slots breakTime returns; getDurationString
	 * appends 's' for any count other than one, so a plural key must exist for each as well.
	 */
	static String[] m_durations = { "wwMillisecond", "wwSecond", "wwMinute", "wwHour", "wwDay" };
	/**
	 * Filled once in the static initializer from the public fields of Errors, keyed by field name;
	 * getErrorCode reads it and expects every value to be an Integer.
	 */
	static Map m_mErrorNameToCode = null;
	/**
	 * Set only when the optional cache class loads. The three Method handles below are looked up
	 * in order, so a missing method leaves the class set, that handle and later ones null and
	 * earlier ones set, which is why each caller tests its own handle.
	 */
	static Class m_cCacheUtils = null;
	static Method m_cCacheUtils_CreateResultSet = null;
	static Method m_cCacheUtils_Execute = null;
	static Method m_cCacheUtils_ClearCache = null;
	/**
	 * Marks that getUpperCaseColumns has already run; m_sUpperCase can legitimately stay null
	 * afterwards, so this flag, not a null check, prevents recomputation.
	 */
	static boolean m_bUpperCase = false;
	static Set m_sUpperCase = null;
	/**
	 * Two-level synchronized cache used by evaluate(PageMerger, ...): a resource name maps to a
	 * synchronized map from script text to its parsed DynamicHtml, so each distinct script is
	 * parsed once per resource and reused by later calls.
	 */
	static Map m_dynamic = null;

	static
	{
		try
		{
			// Installs the default authenticator only when the class resolves; a missing class is
			// silently skipped.
			Class.forName("java.net.Authenticator");
			setDefaultAuthenticator();
		}
		catch(ClassNotFoundException e)
		{
		}

		String strDir = DirectoryLocator.getAppDataDirectory() + "sync";
		try
		{
			// A failure here is rethrown unchecked, which aborts class initialization, so every
			// later use of HelperUtils fails as well.
			FileUtils.checkOrCreateDirectory(strDir, 1);
		}
		catch(ServiceException e)
		{
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
		try
		{
			// A failed reservation is ignored and the touch below still runs; the finally block
			// releases the directory either way.
			FileUtils.reserveDirectory(strDir);
		}
		catch(Exception e)
		{
		}
		try
		{
			String strFile = strDir + File.separatorChar + "touch";
			long lLastModified = FileUtils.touchFile(strFile);
			long lCurrentTime = System.currentTimeMillis();
			// Positive when the file system clock is ahead of the JVM clock. Example: a touch time
			// of 1,005,000 against a current time of 1,000,000 gives 5000, which exceeds the
			// default limit of 3000 and is reported as a five-second duration. Negative offsets
			// past the limit are reported too; breakTime then yields negative parts.
			long lOffset = lLastModified - lCurrentTime;
			long maxAcceptableClockOffsetMs = SharedObjects.getEnvironmentInt("MaxAcceptableClockOffsetMs", 3000);
			if(lOffset > maxAcceptableClockOffsetMs || lOffset < -1 * maxAcceptableClockOffsetMs)
			{
				// Only logs the mismatch; initialization continues.
				Report.error(
					null,
					LocaleUtils.encodeMessage(
						"csHelperSystemTimeDiffersFromFileSystem",
						null,
						getDurationString(lOffset)
						),
					null);
			}
		}
		finally
		{
			FileUtils.releaseDirectory(strDir);
		}

		m_mErrorNameToCode = new HashMap();
		Field[] fields = Errors.class.getFields();
		for(int i = 0; i < fields.length; ++i)
		{
			Field field = fields[i];
			try
			{
				String strName = field.getName();
				// get(null) reads the field statically, so only static fields of Errors are
				// expected; an access failure aborts class initialization.
				Object objValue = field.get(null);
				m_mErrorNameToCode.put(strName, objValue);
			}
			catch(IllegalAccessException e)
			{
				throw (RuntimeException)new RuntimeException().initCause(e);
			}
		}

		try
		{
			// Any of these lookups failing is tolerated; query calls then go straight to the
			// workspace.
			m_cCacheUtils = Class.forName("cache.CacheUtils");
			m_cCacheUtils_CreateResultSet = m_cCacheUtils.getMethod("createResultSet", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class });
			m_cCacheUtils_Execute = m_cCacheUtils.getMethod("execute", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class });
			m_cCacheUtils_ClearCache = m_cCacheUtils.getMethod("clearCache", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class, boolean.class });
		}
		catch(ClassNotFoundException e1)
		{
			//normal case when query cache not installed
		}
		catch(NoSuchMethodException e2)
		{
			//normal case when query cache not installed
		}

		m_dynamic = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Reads a public field of obj's class by reflection. A missing or inaccessible field yields
	 * null, which callers cannot tell apart from a field whose value is null; obj must not be
	 * null.
	 */
	public static Object getFieldObject(Object obj, String strName)
	{
		try
		{
			return obj.getClass().getField(strName).get(obj);
		}
		catch(NoSuchFieldException e)
		{
		}
		catch(IllegalAccessException e)
		{
		}

		return null;
	}

	/**
	 * Each nonzero slot is inserted at the front, so the largest unit ends up first. Example:
	 * 90,061,001 ms breaks into 1 ms, 1 s, 1 min, 1 h and 1 day and produces the day text first,
	 * all in singular form; zero slots are skipped, so an input of 0 gives an empty string.
	 */
	private static String getDurationString(long lTime)
	{
		StringBuffer sb = new StringBuffer();
		long[] nBreaks = breakTime(lTime,4);
		for(int i = 0; i < nBreaks.length; ++i)
		{
			long lValue = nBreaks[i];
			if(lValue != 0)
			{
				String strLC = m_durations[i];
				if(lValue != 1) strLC += 's';
				if(sb.length() != 0) sb.insert(0, " ");
				sb.insert(0,LocaleResources.getString(
					strLC, 
					null, 
					new Object[] { String.valueOf(lValue) }));
			}
		}

		return sb.toString();
	}

	/**
	 * Returns nPos+1 slots: slot i holds the remainder in unit i and the last slot the whole,
	 * unbounded count of the next unit. nPos may be at most 4, the length of m_break. The int
	 * denominator peaks at 86,400,000 and fits. Example: breakTime(3723000, 3) gives [0, 3, 2, 1]
	 * for 0 ms, 3 s, 2 min and 1 h.
	 */
	public static long[] breakTime(long lTime, int nPos)
	{
		long[] lBreaks = new long[nPos + 1];
		int nDenominator = 1;
		for(int i = 0; i < nPos; ++i)
		{
			lBreaks[i] = (lTime / nDenominator) % m_break[i];
			nDenominator *= m_break[i];
		}
		lBreaks[nPos] = lTime / nDenominator;
		return lBreaks;
	}

	/**
	 * Returns null when no SystemDatabase provider is registered.
	 */
	public static Workspace getWorkspace()
	{
		Provider wsProvider = Providers.getProvider("SystemDatabase");
		return wsProvider != null ? (Workspace)wsProvider.getProvider() : null;
	}

	/**
	 * Builds a fresh binder holding only the parameters the workspace declares for strQuery, each
	 * resolved through db's full search order, with cloned date formats and the declared field
	 * type copied through the public m_blFieldTypes map so dates keep their typing. A parameter
	 * that cannot be resolved, or whose type copy fails, is skipped, because the DataException
	 * raised inside lands in the outer catch. Values resolving to null are not added.
	 */
	public static DataBinder getActiveBinder(String strQuery, DataBinder db, Workspace ws) throws DataException
	{
		DataBinder dbDst = new DataBinder();
		setBinderHeaders(dbDst, db);
		String[] strParameters = ws.getQueryParameters(strQuery);
		for(int i = 0; i < strParameters.length; ++i)
		{
			String strParameter = strParameters[i];
			String strValue = null;
			try
			{
				strValue = db.getActiveValueSearchAll(strParameter);
				if(strValue != null)
				{
					dbDst.putLocal(strParameter, strValue);
					try
					{
						Map blFieldTypes = (Map)db.getClass().getField("m_blFieldTypes").get(db);
						String strType = (String)blFieldTypes.get(strParameter);
						if(strType != null)
						{
							Map blFieldTypesDst = (Map)db.getClass().getField("m_blFieldTypes").get(dbDst);
							blFieldTypesDst.put(strParameter, strType);
						}
					}
					catch(Exception e)
					{
						throw (DataException)new DataException(e.getMessage()).initCause(e);
					}
				}
			}
			catch(DataException e)
			{
			}
		}

		return dbDst;
	}

	public static ServiceException createServiceException(Service service, String msg, int code)
	{
	    boolean processAllData = true;
	    // For these two codes the message only gets full data substitution when the
	    // SecureDataAllowedIntoStatusMessage environment flag is set; every other code is
	    // substituted in full.
	    if (code == -20 || code == -18)
	    {
            processAllData = SharedObjects.getEnvValueAsBoolean("SecureDataAllowedIntoStatusMessage", false);
	    }

	    String errMsg = service.processMessageSubstitution(msg, processAllData);

		// construct an exception and return it
		return new ServiceException(code,errMsg);
	}

	public static int getErrorCode(String strErrorCode) throws ServiceException
	{
		// An unknown name raises a ServiceException instead of returning a default code.
		if(!m_mErrorNameToCode.containsKey(strErrorCode)) throw new ServiceException("Error code not found " + strErrorCode);
		return ((Integer)m_mErrorNameToCode.get(strErrorCode)).intValue();
	}

	public static void beginTrans(ExecutionContext ec) throws DataException
	{
	}

	public static void commitTrans(ExecutionContext ec) throws DataException, ServiceException
	{
	}

	/**
	 * Runs the script registered for strQuery in the shared helper QueryDefaults map with the page
	 * merger and its service temporarily bound to p, so values the script writes land in the
	 * caller's binder before the query reads them. Non-binder parameters and queries without a
	 * registered script return at once.
	 */
	public static void setQueryDefaults(ExecutionContext ec, String strQuery, Parameters p) throws DataException, ServiceException
	{
		if(!(p instanceof DataBinder)) return;
		DataBinder db = (DataBinder)p;
		Map mQueryDefaults = (Map)SharedObjects.getObject("helper","QueryDefaults");
		if(mQueryDefaults == null || !mQueryDefaults.containsKey(strQuery)) return;

		PageMerger pm = getPageMerger(ec);
		ExecutionContext ecPageMerger = pm.getExecutionContext();
		DataBinder dbSavedService = null;
		DataBinder dbSavedCached = null;
		if(ecPageMerger instanceof Service)
		{
			Service s = (Service)ecPageMerger;
			DataBinder dbService = s.getBinder();
			// Swapping is skipped when the service already uses db; the saved binder and cached
			// DataBinder are restored in the finally block, so the service leaves this call with
			// its original state even if the script fails.
			if(db != dbService)
			{
				dbSavedService = ((Service)ecPageMerger).getBinder();
				((Service)ecPageMerger).setBinder(db);
				dbSavedCached = (DataBinder)ecPageMerger.getCachedObject("DataBinder");
				ecPageMerger.setCachedObject("DataBinder",db);
			}
		}
		DataBinder dbPageMerger = null;
		// p and db are the same object here; the page merger's own binder is swapped independently
		// of the service's.
		if(pm.getDataBinder() != p)
		{
			dbPageMerger = pm.getDataBinder();
			pm.setDataBinder(db);
		}

		try
		{
			// The query name doubles as the resource key for the parsed script in m_dynamic.
			evaluate(pm, strQuery, (String)mQueryDefaults.get(strQuery));
		}
		finally
		{
			if(dbPageMerger != null) pm.setDataBinder(dbPageMerger);
			if(dbSavedService != null) ((Service)ecPageMerger).setBinder(dbSavedService);
			if(dbSavedCached != null) ecPageMerger.setCachedObject("DataBinder",dbSavedCached);
		}
	}

	/**
	 * Reads a public static constant of the cache class by name; without the cache class it
	 * returns an empty string, and any reflection failure surfaces as a DataException.
	 */
	public static Object getCacheConstant(String strValue) throws DataException
	{
		if(m_cCacheUtils != null)
		{
			try
			{
				return m_cCacheUtils.getField(strValue).get(null);
			}
			catch(Exception e)
			{
				throw (DataException)new DataException(e.getMessage()).initCause(e);
			}
		}

		return "";
	}

	/**
	 * Does nothing without the cache layer; otherwise forwards to it, boxing bBefore, and wraps
	 * any failure, including one thrown by the cache itself, in a DataException.
	 */
	public static void clearCache(ExecutionContext ec, Workspace ws, String strQuery, Parameters p, boolean bBefore) throws DataException
	{
		if(m_cCacheUtils_ClearCache != null)
		{
			try
			{
				m_cCacheUtils_ClearCache.invoke(null, new Object[] { ec, ws, strQuery, p, new Boolean(bBefore) });
			}
			catch(Exception e)
			{
				throw (DataException)new DataException(e.getMessage()).initCause(e);
			}
		}
	}

	public static ResultSet createResultSet(ExecutionContext ec, Workspace ws, String strQuery, Parameters p) throws ServiceException, DataException
	{
		try
		{
			// Preparation failures are printed and ignored so the query still runs; if
			// getActiveBinder fails, p stays the full original binder, already changed by any
			// defaults script.
			setQueryDefaults(ec, strQuery, p);
			if(p instanceof DataBinder) p = getActiveBinder(strQuery, (DataBinder)p, ws);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		ResultSet rs;
		// With the cache layer installed every query goes through it; otherwise the workspace runs
		// it directly.
		if(m_cCacheUtils_CreateResultSet != null)
		{
			try
			{
				rs = (ResultSet)m_cCacheUtils_CreateResultSet.invoke(null, new Object[] { ec, ws, strQuery, p });
			}
			catch(Exception e)
			{
				throw (DataException)new DataException(e.getMessage()).initCause(e);
			}
		}
		else
		{
			rs = ws.createResultSet(strQuery, p);
		}

		// JDBC result sets are switched to the shared ODBC date format before being returned.
		if(rs instanceof JdbcResultSet)
		{
			((JdbcResultSet)rs).setDateFormat(LocaleResources.m_odbcFormat);
		}

		return rs;
	}

	public static long execute(ExecutionContext ec, Workspace ws, String strQuery, Parameters p) throws ServiceException, DataException
	{
		try
		{
			setQueryDefaults(ec, strQuery, p);
			if(p instanceof DataBinder) p = getActiveBinder(strQuery, (DataBinder)p, ws);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		long longValue;
		try
		{
			// Without the cache layer the workspace result is returned directly, but the finally
			// block below still runs first.
			if(m_cCacheUtils_Execute == null)
			{
				return ws.execute(strQuery, p);
			}
			else
			{
				try
				{
					longValue = ((Long)m_cCacheUtils_Execute.invoke(null, new Object[] { ec, ws, strQuery, p })).longValue();
				}
				catch(Exception e)
				{
					throw (DataException)new DataException(e.getMessage()).initCause(e);
				}
			}
		}
		finally
		{
			// Runs whether the statement succeeded or threw. If the shared InsertDeleteEntries
			// table has a row named after this query, the values of its listed primary-key
			// parameters are read from p with getSystem, joined by commas and recorded with the
			// table name and key types through DeletesTableUtils. Example: primaryKeys "id,rev"
			// with id=12 and rev=1 records "12,1". findRow leaves the shared table's cursor on
			// that row, which the reads below rely on.
			DataResultSet drsInsertDeleteEntries = SharedObjects.getTable("InsertDeleteEntries");
			drsInsertDeleteEntries.first();
			if(findRow(drsInsertDeleteEntries, new String[] { "name"}, new String[] { strQuery } ))
			{
				int nPrimaryKeysIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "primaryKeys");
				String strPrimaryKeys = drsInsertDeleteEntries.getStringValue(nPrimaryKeysIndex);
				String[] strPrimaryKeyArray = strPrimaryKeys.split(",");
				StringBuffer sbValues = new StringBuffer();
				for(int i = 0; i < strPrimaryKeyArray.length; ++i)
				{
					if(i != 0) sbValues.append(",");
					sbValues.append(p.getSystem(strPrimaryKeyArray[i]));
				}

				int nTableIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "table");
				String strTable = drsInsertDeleteEntries.getStringValue(nTableIndex);
				int nPrimaryKeyTypesIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "primaryKeyTypes");
				String strPrimaryKeyTypes = drsInsertDeleteEntries.getStringValue(nPrimaryKeyTypesIndex);
				DeletesTableUtils.insertEntry(ws,
											  strTable,
											  sbValues.toString(),
											  strPrimaryKeys,
											  strPrimaryKeyTypes);
 			}
		}
		return longValue;
	}

	/**
	 * WHERE 1=0 returns no rows, so only the column metadata is fetched.
	 */
	public static ResultSet getFieldInfo(Workspace ws, String strTable) throws DataException
	{
		return ws.createResultSetSQL("SELECT * FROM " + strTable + " WHERE 1=0");
	}

	/**
	 * Generates and registers an update query named strUpdateName, defaulting to "U" plus the
	 * table name. Non-key columns not in sUpdateExclude become SET items, key columns become WHERE
	 * conditions, and the parameter list names them in placeholder order. Example: table T(k, a,
	 * b) keyed on k with an empty exclude set gives "UPDATE T SET a=?,b=? WHERE k=?".
	 * sUpdateExclude must not be null; key matching ignores case, exclude matching does not. A
	 * column type getType(int) cannot name makes the whole call fail.
	 */
	public static void buildUpdateQuery(Workspace ws, String strTableSrcName, String strUpdateName, Set sUpdateExclude) throws DataException
	{
		if(strUpdateName == null) strUpdateName = "U" + strTableSrcName;
		String[] strPrimaryKeys = ws.getPrimaryKeys(strTableSrcName);
		// The WHERE clause is built from the keys, so a table without primary keys is rejected
		// before any SQL is built.
		if (strPrimaryKeys == null || strPrimaryKeys.length == 0)
		{
			throw new DataException(LocaleUtils.encodeMessage("csBuildUpdateQueryMissingPrimaryKeys",null,strUpdateName,strTableSrcName));
		}

		ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTableSrcName + " WHERE 1=0");

		StringBuffer sbUpdateSQL = new StringBuffer();
		StringBuffer sbUpdateData = new StringBuffer();
		StringBuffer sbUpdateParams = new StringBuffer();
		sbUpdateSQL.append("UPDATE " + strTableSrcName + " SET ");
		int nCount = 0,nNumFields = rsSrcFields.getNumFields();
		for(int i = 0; i < nNumFields; ++i)
		{
			FieldInfo fi = new FieldInfo();
			rsSrcFields.getIndexFieldInfo(i, fi);
			boolean bIsKey = false;
			for(int j = 0; j < strPrimaryKeys.length; ++j)
			{
				if(fi.m_name.equalsIgnoreCase(strPrimaryKeys[j]))
				{
					bIsKey = true;
					break;
				}
			}
			if(!bIsKey && !sUpdateExclude.contains(fi.m_name))
			{
				if(nCount != 0) {sbUpdateSQL.append(","); sbUpdateData.append(","); sbUpdateParams.append("\n");}
				sbUpdateSQL.append(fi.m_name + "=?");
				sbUpdateData.append(fi.m_name);
				sbUpdateParams.append(fi.m_name + " " + HelperUtils.getType(fi.m_type));
				++nCount;
			}
		}

		if(nCount == 0) sbUpdateSQL.append("0=0");
		sbUpdateSQL.append(" WHERE ");
		StringBuffer sbUpdateSelect = new StringBuffer();
		for(int i = 0; i < strPrimaryKeys.length; ++i)
		{
			if(i != 0) {sbUpdateSQL.append(" AND "); sbUpdateSelect.append(",");}
			sbUpdateSQL.append(strPrimaryKeys[i] + "=?");
			FieldInfo fi = new FieldInfo();
			rsSrcFields.getFieldInfo(strPrimaryKeys[i], fi);
			sbUpdateParams.append("\n");
			sbUpdateParams.append(fi.m_name + " " + HelperUtils.getType(fi.m_type));
			sbUpdateSelect.append(fi.m_name);
		}

		// With no updatable columns the query is still registered, but with an empty query string.
		if(nCount == 0) sbUpdateSQL = null;
		String[] queryDefCols = {"name", "queryStr", "parameters"};
		DataResultSet qlist = new DataResultSet(queryDefCols);
		QueryUtils.addQueryDef(qlist, strUpdateName, sbUpdateSQL != null ? sbUpdateSQL.toString() : "", sbUpdateParams.toString());
		ws.addQueryDefs(qlist);

		Vector vRow = new Vector();
		vRow.add(strUpdateName);
		vRow.add(sbUpdateData.toString());
		vRow.add(sbUpdateSelect.toString());

		// Records the query's data and key column lists in the shared CacheUpdateColumns table,
		// replacing an existing row for the same query; skipped when that table is absent or
		// empty, since first() returns false on an empty table.
		DataResultSet drs = SharedObjects.getTable("CacheUpdateColumns");
		if(drs != null && drs.first())
		{
			// findRow positions the cursor on the match, which is the row deleteCurrentRow
			// removes.
			List lRow = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "query"), strUpdateName);
			if(lRow != null) drs.deleteCurrentRow();
			// addRow pads the three-value row with one empty value when the table has a different
			// column count.
			addRow(drs, vRow);
			drs.first();
			SharedObjects.putTable("CacheUpdateColumns", drs);
		}
	}

	/**
	 * Generates and registers an insert query named strInsertName, defaulting to "I" plus the
	 * table name, listing every column including keys. Example: columns a and b give "INSERT INTO
	 * T (a,b) VALUES (?,?)" with parameter lines "a <type>" and "b <type>". Each generated piece
	 * is traced under the folderslocal section.
	 */
	public static void buildInsertQuery(Workspace ws, String strTableSrcName, String strInsertName) throws DataException
	{
		if(strInsertName == null) strInsertName = "I" + strTableSrcName;

		ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTableSrcName + " WHERE 1=0");

		StringBuffer sbInsertSQL = new StringBuffer();
		StringBuffer sbInsertParams = new StringBuffer();
		StringBuffer sbInsertQuery = new StringBuffer();
		sbInsertSQL.append("INSERT INTO " + strTableSrcName + " (");
		int nNumFields = rsSrcFields.getNumFields();
		for(int i = 0; i < nNumFields; ++i)
		{
			FieldInfo fi = new FieldInfo();
			rsSrcFields.getIndexFieldInfo(i, fi);
			if(i != 0) {sbInsertSQL.append(","); sbInsertQuery.append(","); sbInsertParams.append("\n");}
			sbInsertSQL.append(fi.m_name);
			sbInsertQuery.append("?");
			sbInsertParams.append(fi.m_name + " " + HelperUtils.getType(fi.m_type));
		}

		sbInsertSQL.append(") VALUES (" + sbInsertQuery.toString() + ")");
		String[] queryDefCols = {"name", "queryStr", "parameters"};
		DataResultSet qlist = new DataResultSet(queryDefCols);
		QueryUtils.addQueryDef(qlist, strInsertName, sbInsertSQL.toString(), sbInsertParams.toString());
		Report.trace("folderslocal", "buildInsertQuery() -  addQueryDef:", null);
		Report.trace("folderslocal", "    qlist=          " + qlist, null);
		Report.trace("folderslocal", "    strInsertName=  " + strInsertName, null);
		Report.trace("folderslocal", "    sbInsertSQL=    " + sbInsertSQL.toString(), null);
		Report.trace("folderslocal", "    sbInsertParams= " + sbInsertParams.toString(), null);
		Report.trace("folderslocal", "--------- addQueryDef END ----------", null);

		ws.addQueryDefs(qlist);
	}

	/**
	 * Maps a type name to the numeric code that getType(int) maps back; any other name raises a
	 * DataException.
	 */
	public static int getType(String strType) throws DataException
	{
		if(strType.equals("varchar")) return 6;
		else if(strType.equals("date")) return 5;
		else if(strType.equals("int")) return 3;
		else if(strType.equals("boolean")) return 1;
		else if(strType.equals("decimal")) return 11;
        else throw new DataException(strType + " does not have an associated type");
	}

	/**
	 * Codes 6 and 2 both map to varchar, so a round trip through getType(String) turns 2 into 6;
	 * unknown codes raise a DataException.
	 */
	public static String getType(int nType) throws DataException
	{
		if(6 == nType || 2 == nType) return "varchar";
		else if(5 == nType) return "date";
		else if(3 == nType) return "int";
		else if(1 == nType) return "boolean";
		else if(11 == nType) return "decimal";
        else throw new DataException(nType + " does not have an associated type");
	}

	/**
	 * Compares source and destination columns by name, ignoring case, and hands the differences to
	 * updateTableDesign with no key columns. Missing columns are added when bAdd is set unless
	 * they are placeholder fields; mismatched columns are rebuilt when bChange is set; with
	 * bRemove, placeholder columns present on both sides and destination columns absent from the
	 * source are dropped. Placeholder names are matched case-sensitively.
	 */
	public static void syncTableFields(
		Workspace ws,
		ResultSet rsSrcFields,
		String strTableDstName,
		ResultSet rsDstFields,
		boolean bAdd,
		boolean bChange,
		boolean bRemove) throws DataException
	{
		Vector addFields = new Vector();
		Vector changeFields = new Vector();
		Vector deleteFields = new Vector();
		Vector placeHolderFields = getPlaceHolderFields(ws);
		for(int i = 0; i < rsSrcFields.getNumFields(); ++i)
		{
			FieldInfo fiSrc = new FieldInfo();
			rsSrcFields.getIndexFieldInfo(i, fiSrc);
			boolean bFound = false;
			for(int j = 0; j < rsDstFields.getNumFields(); ++j)
			{
				FieldInfo fiDst = new FieldInfo();
				rsDstFields.getIndexFieldInfo(j, fiDst);
				if(fiDst.m_name.equalsIgnoreCase(fiSrc.m_name))
				{
					bFound = true;
					// Placeholder fields take priority over the change check.
					if(bRemove && placeHolderFields.contains(fiSrc.m_name))
					{
						deleteFields.add(fiDst.m_name);
					}
					else if(!(
								fiDst.m_type == fiSrc.m_type &&
								(
									fiSrc.m_type != 6 ||
									fiDst.m_maxLen == fiSrc.m_maxLen)
								) &&
							!(
								fiDst.m_type == fiSrc.m_type &&
								fiDst.m_type == 3
								)
						)
					{
						// The combined test marks a change when the types differ, or when both are
						// type 6 and their maximum lengths differ; matching type 3 columns are
						// never changed.
						if(bChange) changeFields.add(fiSrc);
					}
					break;
				}
			}
			if(!bFound && !placeHolderFields.contains(fiSrc.m_name) && bAdd)
				addFields.add(fiSrc);
		}

		if(bRemove)
		{
			// Second pass finds destination columns with no source counterpart; it only runs with
			// bRemove.
			FieldInfo[] fiDst = getFieldInfo(rsDstFields);
			FieldInfo[] fiSrc = getFieldInfo(rsSrcFields);
			for(int i = 0; i < fiDst.length; ++i)
			{
				boolean bFound = false;
				for(int j = 0; j < fiSrc.length; ++j)
				{
					if(fiDst[i].m_name.equalsIgnoreCase(fiSrc[j].m_name))
					{
						bFound = true;
						break;
					}
				}
				if(!bFound) deleteFields.add(fiDst[i].m_name);
			}
		}

		updateTableDesign(ws, strTableDstName, new String[0], addFields, changeFields, deleteFields, rsDstFields);
	}

	/**
	 * Lists the names of columns flagged as placeholders in DocMetaDefinition.
	 */
	private static Vector getPlaceHolderFields(Workspace ws) throws DataException
	{
		String strQuery = "SELECT dName FROM DocMetaDefinition WHERE dIsPlaceholderField=1";
		ResultSet rs = ws.createResultSetSQL(strQuery);
		return ResultSetUtils.loadValuesFromSet(rs, "dName");
	}

	/**
	 * Applies additions, deletions and changes to a table, notifying "databaseupdate" subscribers
	 * first. A changed column found in rsFieldInfo is dropped in the first alterTable call and
	 * added back with its new definition in a second call; this code copies no values between the
	 * two calls. Change entries without a matching column in rsFieldInfo are ignored.
	 */
	public static void updateTableDesign(Workspace ws, String tableName, String[] keys, 
		List lAddFields, List lChangeFields, List lDelFields, ResultSet rsFieldInfo) throws DataException
	{
		SubjectManager.notifyChanged("databaseupdate");

		Set sAdd = new HashSet(), sAddAfter = new HashSet(), sDel = new HashSet();
		for(int i = 0; i < lAddFields.size(); ++i)
			sAdd.add(lAddFields.get(i));

		for(int i = 0; i < lDelFields.size(); ++i)
			sDel.add(lDelFields.get(i));

		FieldInfo[] fis = getFieldInfo(rsFieldInfo);
		for(int i = 0; i < lChangeFields.size(); ++i)
		{
			FieldInfo fi = (FieldInfo)lChangeFields.get(i);
			for(int j = 0; j < fis.length; ++j)
			{
				if(fis[j].m_name.equalsIgnoreCase(fi.m_name))
				{
					sDel.add(fis[j].m_name);
					sAddAfter.add(fi);
					break;
				}
			}
		}

		FieldInfo[] fiAdds = new FieldInfo[sAdd.size()];
		Iterator it = sAdd.iterator();
		for(int i = 0; it.hasNext(); ++i)
			fiAdds[i] = (FieldInfo)it.next();

		// Deletion entries may be plain names or FieldInfo objects; both are reduced to column
		// names.
		String[] strDels = new String[sDel.size()];
		it = sDel.iterator();
		for(int i = 0; it.hasNext(); ++i)
		{
			Object obj = it.next();
			if(obj instanceof String) strDels[i] = (String)obj;
			else strDels[i] = ((FieldInfo)obj).m_name;
		}
		ws.alterTable(tableName, fiAdds, strDels, keys);
		// The second call runs only when at least one changed column was matched.
		if(!sAddAfter.isEmpty())
		{
			FieldInfo[] fiAddAfters = new FieldInfo[sAddAfter.size()];
			it = sAddAfter.iterator();
			for(int i = 0; it.hasNext(); ++i)
				fiAddAfters[i] = (FieldInfo)it.next();
			ws.alterTable(tableName, fiAddAfters, new String[0], keys);
		}
	}

	/**
	 * Reports whether strKey has a value. In local mode only local data counts, and an empty or
	 * null local value counts as absent unless bRetainEmpty is set. Otherwise the binder's full
	 * lookup is used, any exception means absent, and with bRetainEmpty set even a null result
	 * counts as present.
	 */
	public static boolean contains(DataBinder db, String strKey, boolean bLocal, boolean bRetainEmpty)
	{
		if(bLocal)
		{
			boolean bContains = db.getLocalData().containsKey(strKey);
			if(bContains)
			{
				String strValue = db.getLocal(strKey);
				if(!bRetainEmpty && (strValue == null || strValue.length() == 0)) 
					return false;
			}
			return bContains;
		}
		else
		{
			try
			{
				String strValue = db.get(strKey);
				if(bRetainEmpty || strValue != null && strValue.length() != 0)
					return true;
				else
					return false;
			}
			catch(Exception e)
			{
				return false;
			}
		}
	}

	public static void fillInLocalIfNotDefinedFromResultSet(DataBinder db, ResultSet rs, String[] strAllows, String[] strDenys, boolean bAllowEmpty, boolean bRetainEmpty) throws DataException
	{
		fillInIfNotDefinedFromResultSet(db, rs, strAllows, strDenys, true, bAllowEmpty, bRetainEmpty);
	}

	/**
	 * Fills binder entries from rs's current row for columns that contains() reports as undefined.
	 * A null strAllows admits every column and strDenys then removes names, both matched
	 * case-sensitively. Dates are stored as dates and skipped when null; text is stored, skipped
	 * when null, or removed when empty and bAllowEmpty is false. With no current row each
	 * undefined key is set to an empty string or removed, depending on bAllowEmpty.
	 */
	public static void fillInIfNotDefinedFromResultSet(DataBinder db, ResultSet rs, String[] strAllows, String[] strDenys, boolean bLocal, boolean bAllowEmpty, boolean bRetainEmpty) throws DataException
	{
		for(int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			String strKey = fi.m_name;
			if(strAllows != null)
			{
				boolean bFound = false;
				for(int j = 0; j < strAllows.length; ++j)
					if(strKey.equals(strAllows[j]))
					{
						bFound = true;
						break;
					}
				if(!bFound) continue;
			}
			if(strDenys != null)
			{
				boolean bFound = false;
				for(int j = 0; j < strDenys.length; ++j)
					if(strKey.equals(strDenys[j]))
					{
						bFound = true;
						break;
					}
				if(bFound) continue;
			}
			if(!HelperUtils.contains(db, strKey, bLocal, bRetainEmpty))
			{
				if(rs.isRowPresent())
				{
					if(fi.m_type == 5)
					{
						Date date = rs.getDateValue(i);
						if(date != null) db.putLocalDate(strKey, date);
					}
					else
					{
						String strString = rs.getStringValue(i);
						if(strString != null)
						{
							if(!bAllowEmpty && (strString == null || strString.length() <= 0))
								db.removeLocal(strKey);
							else
								db.putLocal(strKey, strString);
						}
					}
				}
				else
				{
					if(bAllowEmpty)
						db.putLocal(strKey, "");
					else
						db.removeLocal(strKey);
				}
			}
		}
	}

	/**
	 * Copies every column of rs's current row into local data, overwriting existing values; null
	 * dates and null or empty text leave any previous value, and nothing happens without a current
	 * row.
	 */
	public static void fillInLocalFromResultSet(DataBinder db, ResultSet rs) throws DataException
	{
		for(int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			String strKey = fi.m_name;
			if(rs.isRowPresent())
			{
				if(fi.m_type == 5)
				{
					Date date = rs.getDateValue(i);
					if(date != null) db.putLocalDate(strKey, date);
				}
				else
				{
					String value = rs.getStringValue(i);
					if(value != null && value.length() != 0)
					{
						db.putLocal(strKey, value);
					}
				}
			}
		}
	}

	/**
	 * Runs with no output stream and no transaction.
	 */
	public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, DataBinder db, boolean bSecure, String[] strConditions) throws DataException, ServiceException
	{
		return executeService(cmd, cxt, ws, null, db, bSecure, strConditions);
	}

	public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, OutputStream os, DataBinder db, boolean bSecure, String[] strConditions) throws DataException, ServiceException
	{
		return HelperUtils.executeService(cmd, cxt, ws, os, db, bSecure, strConditions, false);
	}

	/**
	 * Runs the named service nested inside cxt and returns it. Missing pieces come from the
	 * calling service when cxt is one, otherwise from a fresh binder and the system workspace. The
	 * steps run in a fixed order: cached context copied, security checked, the prepareDoActions
	 * filter may stop the run, then preActions, doActions (optionally in a transaction),
	 * postActions and cleanup. Some errors are swallowed according to StatusCode, so callers
	 * should inspect the returned service's binder rather than rely on an exception.
	 */
	public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, OutputStream os, DataBinder db, boolean bSecure, String[] strConditions, boolean bTransaction) throws DataException, ServiceException
	{
		ServiceData serviceData = ServiceManager.getService(cmd);
		if(serviceData == null) throw new ServiceException("!csNoServiceDefined," + cmd);
		UserData ud = null;
		if(cxt != null && cxt instanceof Service)
		{
			// A null binder becomes a cloned copy of the caller's, so the child cannot change the
			// caller's local data or copied result sets through it.
			if(db == null)
			{
				db = new DataBinder();
				HelperUtils.setBinder(db, ((Service)cxt).getBinder());
			}
			if(ws == null) ws = ((Service)cxt).getWorkspace();
			// With security requested the caller's user is used; otherwise ud stays null and no
			// security check runs.
			if(bSecure)
			{
				ud = ((Service)cxt).getUserData();
			}
		}
		else
		{
			if(db == null)
			{
				db = new DataBinder();
			}
			if(ws == null) ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
			if(bSecure)
			{
				// Outside a service the user comes from dUser in the binder; an absent dUser
				// leaves ud null, which also skips the security check below.
				String strUser = db.getAllowMissing("dUser");
				if(strUser != null) ud = HelperUtils.getUserData(strUser);
			}
		}

		Service service = ServiceManager.createService(serviceData.m_classID, ws, os, db, serviceData);
		// A HelperService caller shares all its cached objects with the child except DataBinder
		// and PageMerger, which the child keeps for itself.
		if(cxt != null && cxt instanceof HelperService)
		{
			Map map = ((HelperService)cxt).getCachedObjects();
			Iterator it = map.keySet().iterator();
			while(it.hasNext())
			{
				String strKey = (String)it.next();
				Object obj = map.get(strKey);
				if(!strKey.equals("DataBinder") && !strKey.equals("PageMerger")) service.setCachedObject(strKey, obj);
			}
		}
		if(strConditions != null)
			for(int i = 0; i < strConditions.length; ++i)
				service.setConditionVar(strConditions[i], true);

		// serviceCount counts nesting depth: it is read from the child's cache, which may already
		// hold the caller's value copied above, and stored incremented. Example: a caller with
		// count 2 yields a child with 3; without a copied value the child starts at 1.
		Integer count = (Integer)service.getCachedObject("serviceCount");
		if(count == null) count = new Integer(0);
		count = new Integer(count.intValue() + 1);

		try
		{
			service.setSendFlags(true, true);
			service.initDelegatedObjects();
			service.setCachedObject("serviceCount", count);

			// Carries the caller's shared objects, condition variables, user locale, time zone and
			// date format into the child; a Service caller without a cached date format supplies
			// its client date format.
			if(cxt != null)
			{
				Hashtable hashtable = (Hashtable)cxt.getCachedObject("sharedObjects");
				if(hashtable != null) service.setCachedObject("sharedObjects", hashtable);

				Object conditionVariables = cxt.getCachedObject("ConditionVariables");
				if(conditionVariables != null) service.setCachedObject("ConditionVariables", conditionVariables);

				Object userLocale = cxt.getCachedObject("UserLocale");
				if(userLocale != null) service.setCachedObject("UserLocale", userLocale);

				Object userTimeZone = cxt.getCachedObject("UserTimeZone");
				if(userTimeZone != null) service.setCachedObject("UserTimeZone", userTimeZone);

				Object userDateFormat = cxt.getCachedObject("UserDateFormat");
				if(userDateFormat == null && cxt instanceof Service) userDateFormat = ((Service)cxt).getClientDateFormat();
				if(userDateFormat != null) service.setCachedObject("UserDateFormat", userDateFormat);
			}

			if(bSecure && ud != null)
			{
				service.setUserData(ud);
				service.globalSecurityCheck();
			}

			// A false filter result returns the service at once, skipping the actions and the
			// cleanup below.
			if(!service.executeFilter("prepareDoActions")) return service;

			service.preActions();

			boolean bError = false;

			try
			{
				// With bTransaction, any Throwable from doActions rolls back and is rewrapped as a
				// ServiceException, so the catch below sees every doActions failure.
				if(bTransaction) service.getWorkspace().beginTran();

				try
				{
					service.doActions();

					if(bTransaction) service.getWorkspace().commitTran();
				}
				catch(Throwable t)
				{
					if(bTransaction) service.getWorkspace().rollbackTran();
					throw new ServiceException(t);
				}
			}
			catch (ServiceException e)
			{
				// The failure is stored on the caller as CurrentRequestError and a Service caller
				// runs its onServiceRequestError filter. It is rethrown only when the StatusCode
				// in db is negative and not -64, -65 or -66; a missing or unparsable StatusCode
				// parses as -1 and is rethrown. Example: "-64" or "0" continue into postActions
				// with bError set.
				bError = true;
				if (cxt != null)
				{
					cxt.setCachedObject("CurrentRequestError", e);
					if (cxt instanceof Service)
						((Service)cxt).executeFilter("onServiceRequestError");
				}

				String errCode = db.getLocal("StatusCode");
				int code = NumberUtils.parseInteger(errCode, -1);
				if (code < 0 &&
					code != -64 && code != -65 && code != -66 )
				{
					throw e;
				}
			}

			service.postActions();
			service.updateSubjectInformation(true);

			if (cxt != null && cxt instanceof Service && !bError)
			{
				((Service)cxt).executeFilter("onEndServiceRequestActions");
			}

			// When the child shares the caller's binder the mail queue is sent instead of cleanUp;
			// every other run is cleaned up with the error flag.
			if(cxt != null && cxt instanceof Service && ((Service)cxt).getBinder() == db)
			{
				InternetFunctions.sendMailInQueue(service);
			}
			else
			{
				service.cleanUp(bError);
			}
		}
		catch(RuntimeException ignore)
		{
		}

		// Also reached after any RuntimeException thrown inside the try above, which is swallowed,
		// so the returned service may have run only some of its steps.
		return service;
	}

	/**
	 * Returns the same object when rs is already a DataResultSet, so changes to the result affect
	 * the input; other result sets are copied.
	 */
	public static DataResultSet getDataResultSet(ResultSet rs)
	{
		if(rs instanceof DataResultSet)
		{
			return (DataResultSet)rs;
		}
		else
		{
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			return drs;
		}
	}

	/**
	 * Null when the binder has no result set of that name.
	 */
	public static DataResultSet getDataResultSet(DataBinder binder, String strResultSet)
	{
		ResultSet rs = binder.getResultSet(strResultSet);
		if(rs == null) return null;
		return getDataResultSet(rs);
	}

	/**
	 * Sorts in place one key at a time from the last key to the first, so the first key ends up
	 * dominant provided each pass keeps the order of equal rows. bDirection gives ascending per
	 * key and must be as long as strFields; date and int columns get a typed comparison, other
	 * columns the sorter's default.
	 */
	public static void sortResultSet(DataResultSet drset, String[] strFields, boolean[] bDirection) throws DataException
	{
		for(int i = strFields.length - 1; i >= 0; --i)
		{
			int nIndex = ResultSetUtils.getIndexMustExist(drset, strFields[i]);
			ResultSetTreeSort sorter = new ResultSetTreeSort(drset, nIndex, false);
			sorter.m_isAscending = bDirection[i];
			FieldInfo fi = new FieldInfo();
			drset.getIndexFieldInfo(nIndex, fi);
			if(fi.m_type == 5)
				sorter.determineFieldType("date");
			else if(fi.m_type == 3)
				sorter.determineFieldType("int");
			sorter.sort();
		}
	}

	public static void setBinder(DataBinder bdst, DataBinder bsrc) throws ServiceException
	{
		// Copies everything, cloning rather than sharing.
		HelperUtils.setBinder(bdst, bsrc, true, null, null, null, null, null, null);
	}

	/**
	 * Copies binder state from bsrc into bdst, sharing objects when bClone is false and copying
	 * them otherwise. sPreserveAllow picks the categories "environment", "localdata" and
	 * "resultSets", null or empty meaning all; sPreserveDeny is only checked for the environment.
	 * The local and result set allow and deny sets filter individual names. Reflection reads and
	 * writes DataBinder's internal maps by field name, and any failure is rethrown as a
	 * ServiceException.
	 */
	public static void setBinder(DataBinder bdst, DataBinder bsrc,
		boolean bClone,
		Set sPreserveAllow, Set sPreserveDeny,
		Set sPreserveLocalsAllow, Set sPreserveLocalsDeny,
		Set sPreserveResultSetsAllow, Set sPreserveResultSetsDeny) throws ServiceException
	{
		try
		{
			if(
				(sPreserveAllow == null || sPreserveAllow.isEmpty() || sPreserveAllow.contains("environment")) &&
				(sPreserveDeny == null || sPreserveDeny.isEmpty() || !sPreserveDeny.contains("environment"))
				)
			{
				if(!bClone)
					bdst.setEnvironment(bsrc.getEnvironment());
				else
					bdst.setEnvironment((Properties)bsrc.getEnvironment().clone());
			}
			if(
				(sPreserveAllow == null || sPreserveAllow.isEmpty() || sPreserveAllow.contains("localdata")) 
				)
			{
				// Filtered copy. Without an allow list bdst's own locals are first removed except
				// names in the deny list, which are kept; then source locals passing both filters
				// and non-null are written over. Example: deny {a}, bdst {a=1, b=2}, bsrc {a=9,
				// c=3} gives bdst {a=1, c=3}. With an allow list bdst's other locals are kept.
				if((sPreserveLocalsAllow != null && !sPreserveLocalsAllow.isEmpty()) || (sPreserveLocalsDeny != null && !sPreserveLocalsDeny.isEmpty()))
				{
					if(sPreserveLocalsAllow == null || sPreserveLocalsAllow.isEmpty())
					{
						Set sRemove = new HashSet();
						Iterator it = bdst.getLocalData().keySet().iterator();
						while(it.hasNext())
						{
							String strKey = (String)it.next();
							if(
								sPreserveLocalsDeny == null || 
								sPreserveLocalsDeny.isEmpty() || 
								!sPreserveLocalsDeny.contains(strKey)
							  )
							{
								sRemove.add(strKey);
							}
						}
						Iterator itRemove = sRemove.iterator();
						while(itRemove.hasNext())
						{
							bdst.removeLocal((String)itRemove.next());
						}
					}
					Iterator it = bsrc.getLocalData().keySet().iterator();
					while(it.hasNext())
					{
						String strKey = (String)it.next();
						if(
							(sPreserveLocalsAllow == null || sPreserveLocalsAllow.isEmpty() || sPreserveLocalsAllow.contains(strKey)) &&
							(sPreserveLocalsDeny == null || sPreserveLocalsDeny.isEmpty() || !sPreserveLocalsDeny.contains(strKey))
							)
						{
							String strValue = bsrc.getLocal(strKey);
							if(strValue != null) bdst.putLocal(strKey, strValue);
						}
					}
				}
				else
				{
					// Unfiltered copy: local data is either shared or cloned as a whole.
					if(!bClone)
						bdst.setLocalData(bsrc.getLocalData());
					else
						bdst.setLocalData((Properties)bsrc.getLocalData().clone());

					// Field types and localized field maps follow the same choice, cloning into
					// new Properties objects; a null map on bsrc leaves bdst's unchanged.
					Map blFieldTypes = (Map)DataBinder.class.getDeclaredField("m_blFieldTypes").get(bsrc);
					if(blFieldTypes != null)
					{
						if(!bClone)
							DataBinder.class.getDeclaredField("m_blFieldTypes").set(bdst, blFieldTypes);
						else
						{
							Map blFieldTypesDst = new Properties();
							DataBinder.class.getDeclaredField("m_blFieldTypes").set(bdst, blFieldTypesDst);
							blFieldTypesDst.putAll(blFieldTypes);
						}
					}

					Map localizedFields = (Map)DataBinder.class.getDeclaredField("m_localizedFields").get(bsrc);
					if(localizedFields != null)
					{
						if(!bClone)
							DataBinder.class.getDeclaredField("m_localizedFields").set(bdst, localizedFields);
						else
						{
							Map localizedFieldsDst = new Properties();
							DataBinder.class.getDeclaredField("m_localizedFields").set(bdst, localizedFieldsDst);
							localizedFieldsDst.putAll(localizedFields);
						}
					}
				}
				// Date formats follow the local data with the same share-or-clone choice.
				setBinderHeaders(bdst, bsrc, bClone);
			}
			if(
				(sPreserveAllow == null || sPreserveAllow.isEmpty() || sPreserveAllow.contains("resultSets"))
				)
			{
				Map resultSets = (Map)DataBinder.class.getDeclaredField("m_resultSets").get(bsrc);
				
				// Sharing the whole result set map is only possible when nothing is cloned or
				// filtered.
				if(
					!bClone &&
					(sPreserveResultSetsAllow == null || sPreserveResultSetsAllow.isEmpty()) &&
					(sPreserveResultSetsDeny == null || sPreserveResultSetsDeny.isEmpty())
				)
				{
					DataBinder.class.getDeclaredField("m_resultSets").set(bdst, resultSets);
				}
				else
				{
					// Same remove-then-copy scheme as for locals: without an allow list, bdst's
					// result sets are dropped except names in the deny list.
					if(sPreserveResultSetsAllow == null || sPreserveResultSetsAllow.isEmpty())
					{
						Set sRemove = new HashSet();
						Map resultSetsDst = (Map)DataBinder.class.getDeclaredField("m_resultSets").get(bdst);
						Iterator it = resultSetsDst.keySet().iterator();
						while(it.hasNext())
						{
							String strKey = (String)it.next();
							if(
								sPreserveResultSetsDeny == null || 
								sPreserveResultSetsDeny.isEmpty() || 
								!sPreserveResultSetsDeny.contains(strKey)
								)
							{
								sRemove.add(strKey);
							}
						}
						removeAllKeys(resultSetsDst, sRemove);
					}
					Iterator it = resultSets.keySet().iterator();
					while(it.hasNext())
					{
						String strKey = (String)it.next();
						if(
							(sPreserveResultSetsAllow == null || sPreserveResultSetsAllow.isEmpty() || sPreserveResultSetsAllow.contains(strKey)) &&
							(sPreserveResultSetsDeny == null || sPreserveResultSetsDeny.isEmpty() || !sPreserveResultSetsDeny.contains(strKey))
							)
						{
							ResultSet rs = (ResultSet)resultSets.get(strKey);
							if(!bClone)
								bdst.addResultSet(strKey, rs);
							else
							{
								// Only plain DataResultSet instances are copied; subclasses are
								// shared even when cloning. The current row is carried over and
								// restored on the source after the copy.
								if(rs.getClass() == DataResultSet.class)
								{
									DataResultSet drsSrc = (DataResultSet)rs;
									int nCurrentRow = drsSrc.getCurrentRow();
									DataResultSet drsDst = new DataResultSet();
									drsDst.copy(drsSrc);
									drsDst.setCurrentRow(nCurrentRow);
									drsSrc.setCurrentRow(nCurrentRow);
									bdst.addResultSet(strKey, drsDst);
								}
								else
									bdst.addResultSet(strKey, rs);

								// Keeps bdst's current result set pointing at its own copy rather
								// than the source's; bsrc's m_currentSetName must be non-null
								// here.
								if(bsrc.m_currentSetName.equals(strKey))
								{
									bdst.m_currentSetName = strKey;
									bdst.m_currentResultSet = bdst.getResultSet(strKey);
								}
							}
						}
					}
				}
				((Map)DataBinder.class.getDeclaredField("m_localizedResultSets").get(bdst)).clear();

				// bdst's localized result set map has just been cleared in every result set
				// branch. The suggested order is then shared or cloned, and left as is when bsrc
				// has none.
				if(bsrc.m_rsetSuggestedOrder != null)
				{
					if(!bClone)
						bdst.m_rsetSuggestedOrder = bsrc.m_rsetSuggestedOrder;
					else
						bdst.m_rsetSuggestedOrder = (Vector)bsrc.m_rsetSuggestedOrder.clone();
				}
				// Sharing the active stack also takes bsrc's current set name and result set as
				// they are.
				Field fActiveResultSets = DataBinder.class.getField("m_activeResultSets");
				List activeResultSets = (List)fActiveResultSets.get(bsrc);
				if(!bClone)
				{
					fActiveResultSets.set(bdst, activeResultSets);
					bdst.m_currentSetName = bsrc.m_currentSetName;
					bdst.m_currentResultSet = bsrc.m_currentResultSet;
				}
				else
				{
					// Rebuilds the active stack in order. An entry that is the same object as
					// bsrc's named result set maps to bdst's copy of that name; other entries are
					// copied when they are DataResultSets, keeping their current row. The current
					// result set becomes the entry just pushed whose name matches bsrc's current
					// set.
					List activeResultSetsDst = (List)fActiveResultSets.get(bdst);
					activeResultSetsDst.clear();
					Iterator itActive = activeResultSets.iterator();
					while(itActive.hasNext())
					{
						Object[] obj = (Object[])itActive.next();
						String strName = (String)obj[0];
						ResultSet rs = (ResultSet)obj[1];

						if(rs == bsrc.getResultSet(strName))
							bdst.pushActiveResultSet(strName,bdst.getResultSet(strName));
						else
						{
							int nCurrent = 0;
							if(rs instanceof DataResultSet)
							{
								nCurrent = ((DataResultSet)rs).getCurrentRow();
								DataResultSet drs = new DataResultSet();
								drs.copy(rs);
								((DataResultSet)rs).setCurrentRow(nCurrent);
								drs.setCurrentRow(nCurrent);
								rs = drs;
							}
							bdst.pushActiveResultSet(strName, rs);
						}
						if(strName.equals(bsrc.m_currentSetName))
						{
							bdst.m_currentSetName = bsrc.m_currentSetName;
							bdst.m_currentResultSet = (ResultSet)((Object[])activeResultSetsDst.get(activeResultSetsDst.size() - 1))[1];
						}
					}
				}
			}
			// Unstructured data follows the same share-or-clone rule; a null value on bsrc leaves
			// bdst's unchanged.
			if(bsrc.m_unstructuredData != null)
			{
				if(!bClone)
					bdst.m_unstructuredData = bsrc.m_unstructuredData;
				else
					bdst.m_unstructuredData = (Vector)bsrc.m_unstructuredData.clone();
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
	}

	public static void setBinderHeaders(DataBinder bdst, DataBinder bsrc)
	{
		setBinderHeaders(bdst, bsrc, true);
	}

	/**
	 * Copies the binder's two date formats; a null format on bsrc leaves bdst's value unchanged.
	 */
	public static void setBinderHeaders(DataBinder bdst, DataBinder bsrc, boolean bClone)
	{
		if(bsrc.m_blDateFormat != null)
		{
			if(!bClone)
				bdst.m_blDateFormat = bsrc.m_blDateFormat;
			else
				bdst.m_blDateFormat = (IdcDateFormat)bsrc.m_blDateFormat.clone();
		}
		if(bsrc.m_localeDateFormat != null)
		{
			if(!bClone)
				bdst.m_localeDateFormat = bsrc.m_localeDateFormat;
			else
				bdst.m_localeDateFormat = (IdcDateFormat)bsrc.m_localeDateFormat.clone();
		}
	}

	/**
	 * Computed once under the class lock and then returned as is. The set is filled only when both
	 * IsJdbc and DatabasePreserveCase are true, from the provider's comma-separated
	 * UpperCaseColumns local; otherwise the result is null.
	 */
	public static synchronized Set getUpperCaseColumns()
	{
		if(m_bUpperCase)
			return m_sUpperCase;

		m_bUpperCase = true;
		boolean isJdbc = SharedObjects.getEnvValueAsBoolean("IsJdbc",false);
		if(isJdbc)
		{
			Provider provider = Providers.getProvider("SystemDatabase");
			boolean isPreserveCase = SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase",false);
			if(isPreserveCase)
			{
				DataBinder providerData = provider.getProviderData();
				String strUpperCase = providerData.getLocal("UpperCaseColumns");
				List listUpperCase = StringUtils.parseArray(strUpperCase, ',', ',');
				m_sUpperCase = new HashSet();
				m_sUpperCase.addAll(listUpperCase);
			}
		}
		return m_sUpperCase;
	}

	/**
	 * Converts the current row's value at nIndex into a typed object by the column's type code: 5
	 * gives a Date, 1 a Boolean, 2 the first Character, 4 a Float, 3 an Integer, anything else the
	 * text. Null or empty text gives null for every type, and non-numeric text in a type 3 or 4
	 * column throws NumberFormatException.
	 */
	public static Object getObject(ResultSet rs, int nIndex)
	{
		FieldInfo fi = new FieldInfo();
		rs.getIndexFieldInfo(nIndex, fi);
		String strString = rs.getStringValue(nIndex);
		if(strString != null && strString.length() > 0)
		{
			if(fi.m_type == 5)
			{
				return rs.getDateValue(nIndex);
			}
			else if(fi.m_type == 1)
			{
				return Boolean.valueOf(strString);
			}
			else if(fi.m_type == 2)
			{
				return new Character(strString.charAt(0));
			}
			else if(fi.m_type == 4)
			{
				return Float.valueOf(strString);
			}
			else if(fi.m_type == 3)
			{
				return Integer.valueOf(strString);
			}
			else
			{
				return strString;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Null when there is no current row or no such column; date columns return a Date and all
	 * others their raw text, so an empty value returns an empty string rather than null.
	 */
	public static Object getResultSetObject(ResultSet rs, String strKey)
	{
		if(rs.isRowPresent())
		{
			FieldInfo fi = new FieldInfo();
			if(rs.getFieldInfo(strKey, fi))
				if(fi.m_type == 5)
					return rs.getDateValue(fi.m_index);
				else
					return rs.getStringValue(fi.m_index);
		}
		return null;
	}

	/**
	 * Resolves strKey as a typed object in this order: active result sets from the most recently
	 * pushed down, then local data, then every result set in the binder's enumeration order. The
	 * first non-null value wins, and since getResultSetObject returns empty strings, an empty
	 * column value also ends the search.
	 */
	public static Object getObject(DataBinder db, String strKey) throws DataException, ServiceException
	{
		List lActiveResultSets = getActiveResultSets(db);
		for(int i = lActiveResultSets.size() - 1; i >= 0; --i)
		{
			Object obj = getResultSetObject((ResultSet)((Object[])lActiveResultSets.get(i))[1], strKey);
			if(obj != null) return obj;
		}

		Object objLocal = getLocalObject(db, strKey);
		if(objLocal != null) return objLocal;

		Enumeration enumResultSets = db.getResultSetList();
		while(enumResultSets.hasMoreElements())
		{
			String strResultSet = (String)enumResultSets.nextElement();
			Object obj = getResultSetObject(db.getResultSet(strResultSet), strKey);
			if(obj != null) return obj;
		}

		return null;
	}

	/**
	 * Lazily walks a tree of related result sets depth first and yields each path as a
	 * DataResultSet with one row per level below the root. Each stack entry pairs a result set
	 * with the index of the relation that applies to it. Values already on the current path, keyed
	 * by the relation's id column, are skipped so a cycle is never entered. While the depth is
	 * within drsPrePath, a row is only followed when its schLabelColumn equals column 0 of
	 * drsPrePath's row at that depth.
	 */
	public static Iterator getNonLoopingPaths(List lRelations, ResultSet rs, DataResultSet drsPrePath)
	{
		return new Iterator()
		{
			DataResultSet m_drsNext = null;
			List m_lStack = new ArrayList();
			List m_lValues;
			{
				// The root is the caller's result set itself, walked with relation 0; deeper
				// levels are copies.
				m_lStack.add(new Object[] {rs,new Integer(0)});
				m_lValues = new ArrayList();
			}

			// hasNext primes the next path when none is pending; next returns the pending path and
			// clears it, returning null rather than throwing when nothing is pending.
			public boolean hasNext()
			{
				if(m_drsNext == null)
				{
					prime();
				}
				return m_drsNext != null;
			}

			public Object next()
			{
				try
				{
					return m_drsNext;
				}
				finally
				{
					m_drsNext = null;
				}
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}

			public void prime()
			{
				// An empty stack means the walk is finished and m_drsNext stays null.
				if(m_lStack.isEmpty()) return;
				try
				{
OUTER:
					while(true)
					{
						Object[] entry = (Object[])m_lStack.get(m_lStack.size() - 1);
						Relation relation = (Relation)lRelations.get(((Integer)entry[1]).intValue());
						String strId = relation.getId();
						ResultSet rsCur = (ResultSet)entry[0];
						NameValue nv = null;
						if(rsCur.isRowPresent())
						{
							// Advances past rows whose id value is already on the path; if every
							// remaining row is on it, the level counts as exhausted.
							do
							{
								nv = new NameValue(strId, ResultSetUtils.getValue(rsCur, strId));
							} while(m_lValues.contains(nv) && rsCur.next());
						}
						if(rsCur.isRowPresent())
						{
							// The root level is exempt from the prefix check; a row whose label
							// differs from the prefix makes the level advance to its next row and
							// retry.
							if(m_lStack.size() > 1 && m_lStack.size() - 2 < drsPrePath.getNumRows())
							{
								String strValue = ResultSetUtils.getValue(rsCur, "schLabelColumn");
								drsPrePath.setCurrentRow(m_lStack.size() - 2);
								if(!drsPrePath.getStringValue(0).equals(strValue))
								{
									rsCur.next();
									continue;
								}
							}
							// Accepts the row: its id value joins the path, the current rows of
							// every level above the root are copied into a new m_drsNext, and the
							// related rows are copied and pushed with the relation index that
							// relation.next() names.
							ResultSet rsRelated = relation.get(rsCur);
							m_lValues.add(nv);
							m_drsNext = new DataResultSet();
							for(int i = 1; i < m_lStack.size(); ++i)
							{
								Object[] objStack = (Object[])m_lStack.get(i);
								DataResultSet drsPath = (DataResultSet)objStack[0];
								syncDataResultSetFields(m_drsNext, drsPath);
								addRow(m_drsNext, drsPath);
							}
							DataResultSet drs = new DataResultSet();
							drs.copy(rsRelated);
							m_lStack.add(new Object[] {drs,new Integer(relation.next())});
							// Once the new depth passes the prefix length the built path is
							// returned; shallower paths are overwritten by the next accepted row.
							if(m_lStack.size() - 2 >= drsPrePath.getNumRows())
								break OUTER;
						}
						else
						{
							// An exhausted level is popped, the value it was reached through
							// leaves the path, and the parent advances to its next row.
							m_lStack.remove(m_lStack.size() - 1);
							if(m_lStack.isEmpty()) break OUTER;
							m_lValues.remove(m_lValues.size() - 1);
							((ResultSet)((Object[])m_lStack.get(m_lStack.size() - 1))[0]).next();
						}
					}
				}
				catch(Exception e)
				{
					// Checked failures inside the walk surface as unchecked exceptions from
					// hasNext.
					throw (RuntimeException)new RuntimeException().initCause(e);
				}
			}
		};
	}

	/**
	 * One step in getNonLoopingPaths: getId names the column used for loop detection, get returns
	 * the rows related to the current row, and next returns the index in the relation list that
	 * applies to those related rows.
	 */
	interface Relation
	{
		public int next();
		public String getId();
		public ResultSet get(ResultSet rs);
	}

	/**
	 * Name and value pair compared by both parts, used to detect repeated ids on a path. equals
	 * casts without a type check and hashCode dereferences both parts, so instances must hold
	 * non-null parts and only be compared with each other.
	 */
	public static class NameValue
	{
		Object m_name;
		Object m_value;
		public NameValue(Object name, Object value)
		{
			m_name = name;
			m_value = value;
		}

		public int hashCode()
		{
			return m_name.hashCode() + m_value.hashCode();
		}

		public boolean equals(Object obj)
		{
			NameValue nv = (NameValue)obj;
			return m_name.equals(nv.m_name) && m_value.equals(nv.m_value);
		}

		public Object getName()
		{
			return m_name;
		}

		public Object getValue()
		{
			return m_value;
		}

		public String toString()
		{
			return m_name + " " + m_value;
		}
	}

	/**
	 * True when the service exists and its access level has the 0x20 bit set; unknown services
	 * give false.
	 */
	public static boolean isScriptable(String strService)
	{
		ServiceData serviceData = ServiceManager.getService(strService);
		if(serviceData != null)
		{
			return (serviceData.m_accessLevel & 0x20) != 0;
		}
		else
		{
			return false;
		}
	}

	public static PageMerger getPageMerger(ExecutionContext cxt) throws DataException
	{
		return getPageMerger(cxt, null);
	}

	/**
	 * Returns the context's page merger when it has one, ignoring db. A context without one gets a
	 * new merger on db or a new binder, whose environment is replaced by a clone of the shared
	 * safe environment. Without a context, a throwaway service with no workspace or output is
	 * initialised on the binder, which it caches as its DataBinder, and that service's merger is
	 * returned.
	 */
	public static PageMerger getPageMerger(ExecutionContext cxt, DataBinder db) throws DataException
	{
		PageMerger pm = null;
		if(cxt != null)
		{
			pm = ScriptExtensionUtils.getPageMerger(cxt);
			if(pm == null)
			{
				if(db == null) db = new DataBinder();
				db.setEnvironment((Properties)SharedObjects.getSafeEnvironment().clone());
				return new PageMerger(db,cxt);
			}
		}
		if(pm == null)
		{
			Service s = new Service()
			{
				public int getMSIEVersion() { return 0; }
				public boolean isClientOS(String osStr) { return false; }
				public String getBrowserVersionNumber() { return ""; }
			};
			if(db == null) db = new DataBinder();
			s.init(null, null, db, new ServiceData());
			s.setCachedObject("DataBinder", db);
			pm = s.getPageMerger();
		}
		return pm;
	}

	/**
	 * The binder is used only when a new merger is created; an IOException from the script is
	 * wrapped in a ServiceException.
	 */
	public static String evaluate(DataBinder binder, String strScript, ExecutionContext cxt) throws ServiceException, DataException
	{
		if(binder == null) binder = new DataBinder();
		PageMerger pm = HelperUtils.getPageMerger(cxt, binder);
		try
		{
			return pm.evaluateScript(strScript);
		}
		catch(IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Pads with exactly one empty value when the sizes differ, whatever the difference, and
	 * modifies the caller's vector. Example: three fields and two values give a three-value row.
	 */
	public static void addRow(DataResultSet drs, Vector vRow)
	{
		if(drs.getNumFields() != vRow.size())
			vRow.add("");
		drs.addRow(vRow);
	}

	/**
	 * For every date column, each value is read with the current format and rewritten as text in
	 * dateFormat before the format is switched, so later reads parse the new text with the new
	 * format; the cursor ends on the first row.
	 */
	public static void setDateFormat(DataResultSet drs, IdcDateFormat dateFormat) throws DataException
	{
		for(int i = 0; i < drs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			drs.getIndexFieldInfo(i, fi);
			if(fi.m_type == 5 && drs.first())
				do
				{
					Date date = drs.getDateValue(i);
					if(date != null) drs.setCurrentValue(i, dateFormat.format(date));
				} while(drs.next());
		}
		drs.setDateFormat(dateFormat);
		drs.first();
	}

	/**
	 * Returns the binder's own list, so changes to it change the binder; reflection failures are
	 * rethrown unchecked.
	 */
	public static List getActiveResultSets(DataBinder db)
	{
		try
		{
			return (List)db.getClass().getField("m_activeResultSets").get(db);
		}
		catch(Exception e)
		{
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}

	/**
	 * Name of the most recently pushed active result set, or null when none is active; a null name
	 * comes back as the text "null".
	 */
	public static String getActiveResultSetName(DataBinder db)
	{
		if(!db.m_activeResultSets.isEmpty())
		{
			Object[] obj = (Object[])db.m_activeResultSets.get(db.m_activeResultSets.size() - 1);
			return String.valueOf(obj[0]);
		}
		return null;
	}

	public static ResultSet getActiveResultSet(DataBinder db)
	{
		List activeResultSets = getActiveResultSets(db);
		if(!activeResultSets.isEmpty())
		{
			Object[] obj = (Object[])activeResultSets.get(activeResultSets.size() - 1);
			return(ResultSet)obj[1];
		}
		return null;
	}

	public static boolean isSecure(Service s)
	{
		// Security applies unless the DoNotUseSecurity condition is set or no user is attached.
		return ! (s.isConditionVarTrue("DoNotUseSecurity") || s.getUserData() == null);
	}

	/**
	 * When the shared Users table lacks loaded attributes, the UPDATE_FILTER_INFO service is run
	 * without a context and the table is fetched again before the lookup.
	 */
	public static UserData getUserData(String strUser) throws DataException, ServiceException
	{
		Users users = (Users)SharedObjects.getTable("Users");
		if(!users.isAllLocalAttributesLoaded())
		{
			executeService("UPDATE_FILTER_INFO", null, null, null, true, null);
			users = (Users)SharedObjects.getTable("Users");
		}
		return users.getLocalUserData(strUser);
	}

	public static FieldInfo[] getFieldInfo(ResultSet rs)
	{
		FieldInfo[] fi = new FieldInfo[rs.getNumFields()];
		for(int i = 0; i < fi.length; ++i)
		{
			fi[i] = new FieldInfo();
			rs.getIndexFieldInfo(i, fi[i]);
		}
		return fi;
	}

	/**
	 * Maps a type code to a key type label; codes other than 1, 2, 3 and 5 give "Text".
	 */
	public static String getPrimaryKeyType(int nType)
	{
		switch(nType)
		{
			case 1: return "Boolean";
			case 2: return "Char";
			case 3: return "Number";
			case 5: return "Date";
			default: return "Text";
		}
	}

	/**
	 * Column names are matched case-sensitively; null when absent.
	 */
	public static FieldInfo getFieldInfo(Workspace ws, String strTable, String strColumn) throws DataException
	{
		FieldInfo[] fis = ws.getColumnList(strTable);
		for(int i = 0; i < fis.length; ++i)
		{
			if(fis[i].m_name.equals(strColumn)) return fis[i];
		}
		return null;
	}

	/**
	 * Installs a process-wide authenticator that answers with credentials taken from the
	 * requesting URL's user-info part, reaching that URL by reflection. Example: "user:pw@host"
	 * gives user "user" and password "pw"; "user@host" gives an empty password; a URL without user
	 * info gets null, meaning no credentials. Only the text up to a second colon is used as the
	 * password.
	 */
	private static void setDefaultAuthenticator()
	{
		Authenticator.setDefault(
			new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					try
					{
						java.lang.reflect.Method method = Authenticator.class.getDeclaredMethod("getRequestingURL", (Class[])null);
						URL url = (URL)method.invoke(this, (Class[])null);
						String strUserInfo = url.getUserInfo();
						if(strUserInfo == null || strUserInfo.length() <= 0) return null;
						String[] strCred = url.getUserInfo().split(":");
						String strUser = strCred[0];
						String strPassword;
						if(strCred.length > 1) strPassword = strCred[1];
						else strPassword = "";
						return new PasswordAuthentication(strUser, strPassword.toCharArray());
					}
					catch(Exception e)
					{
						throw (RuntimeException)new RuntimeException().initCause(e);
					}
				}
			}
		);
	}

	/**
	 * Pushes a single-row result set named SCOPE built from the map, whose keys must be FieldInfo
	 * and values String, so its values are found first by active-result-set lookups such as
	 * getObject. Pair each push with popScope.
	 */
	public static void pushScope(DataBinder db, Map map) throws DataException
	{
		Vector vFields = new Vector();
		Vector vRow = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext())
		{
			FieldInfo fi = (FieldInfo)it.next();
			String strValue = (String)map.get(fi);
			vFields.add(fi);
			vRow.add(strValue);
		}
		DataResultSet drs = new DataResultSet();
		drs.mergeFieldsWithFlags(vFields, 3);
		drs.addRow(vRow);
		db.pushActiveResultSet("SCOPE", drs);
	}

	/**
	 * Pops nCount active result sets from the top regardless of their names.
	 */
	public static void popScope(DataBinder db, int nCount) throws DataException
	{
		for(int i = 0; i < nCount; ++i)
			db.popActiveResultSet();
	}

	/**
	 * Sorts rows in place in ascending order by the named keys; a null result set is ignored. Rows
	 * are read as typed values with getObject, so numbers and dates compare by value, then written
	 * back with setRowValues.
	 */
	public static void sortResultSet(DataResultSet rset, String[] keys)
		throws DataException
	{
		if (rset == null)
		{
			return;
		}
		final String[] sortKeys = keys;

		final FieldInfo[] finfos = ResultSetUtils.createInfoList(rset,keys,true);

		// create comparator
		IdcComparator cmp = new IdcComparator()
			{
				// Empty values sort after non-empty ones. Since getObject turns empty text into
				// null, two empty values end the comparison with the result of the earlier keys,
				// which is equal, and later keys are not consulted.
				public int compare(Object obj1, Object obj2)
				{
					List l1 = (List)obj1;
					List l2 = (List)obj2;
					Object s1=null, s2=null;
					int num = sortKeys.length;
					int result = 0;
					for (int i = 0; i < num; ++i)
					{
						s1 = l1.get(finfos[i].m_index);
						s2 = l2.get(finfos[i].m_index);

						if ((s1 == null || s1.toString().length() == 0) &&
							s2 != null && s2.toString().length() != 0)
						{
							return 1;
						}
						else if (s1 != null && s1.toString().length() != 0 &&
							(s2 == null || s2.toString().length() == 0))
						{
							return -1;
						}

						if (s1 == null && s2 == null)
						{
							break;
						}

						result = ((Comparable)s1).compareTo(s2);
						if (result != 0)
						{
							// keys differ, time to return
							break;
						}
					}
					return result;
				}
			};

		// create object array
		int num = rset.getNumRows();
		// Rows are snapshotted into lists, sorted with an inclusive end index of num - 1, then
		// written back row by row, leaving the cursor on the last row.
		Object[] rowValues = new Object[num];
		for (int i = 0; i < num; ++i)
		{
			rset.setCurrentRow(i);
			rowValues[i] = getRowValues(rset);
		}

		// sort array
		Sort.sort(rowValues, 0, num - 1, cmp);

		// copy list back to rset
		for (int i = 0; i < num; ++i)
		{
			rset.setCurrentRow(i);
			setRowValues(rset, (List)rowValues[i]);
		}
	}

	/**
	 * One typed value per column from the current row, null for empty values.
	 */
	public static List getRowValues(ResultSet rset)
	{
		List lValues = new ArrayList();
		for(int i = 0; i < rset.getNumFields(); ++i)
		{
			lValues.add(getObject(rset, i));
		}
		return lValues;
	}

	/**
	 * Writes values into the current row by position; null becomes an empty string and dates are
	 * formatted with drs's date format, which must be set when a date column holds a value.
	 */
	public static void setRowValues(DataResultSet drs, List lValues) throws DataException
	{
		for(int i = 0; i < lValues.size(); ++i)
		{
			Object obj = lValues.get(i);
			String strValue;
			if(obj == null) strValue = "";
			else
			{
				FieldInfo fi = new FieldInfo();
				drs.getIndexFieldInfo(i, fi);
				if(fi.m_type == 5) strValue = drs.getDateFormat().format(obj);
				else strValue = obj.toString();
			}
			drs.setCurrentValue(i, strValue);
		}
	}

	/**
	 * Returns local data typed by the binder's field type map: null when absent, the text for
	 * untyped or non-date keys, null for an empty date, and otherwise a Date parsed with the
	 * locale format when localization checking is on and one is set, else with the binder's
	 * format. Every failure, including a bad date, reaches the caller as a RuntimeException.
	 */
	public static Object getLocalObject(DataBinder db, String strKey) throws DataException, ServiceException
	{
		try
		{
			Map blFieldTypes = (Map)db.getClass().getField("m_blFieldTypes").get(db);
			String strType = (String)blFieldTypes.get(strKey);
			String strValue = db.getLocal(strKey);
			if(strValue == null) return null;
			if(strType == null) return strValue;
			else if(!strType.equals("date")) return strValue;
			else
			{
				if(strValue.length() == 0) return null;
				else
				{
					try
					{
						IdcDateFormat df = db.m_checkLocalLocalization && db.m_localeDateFormat != null ? db.m_localeDateFormat : db.m_blDateFormat;
						return df.parseDate(strValue);
					}
					catch(Exception e)
					{
						throw new ServiceException(e);
					}
				}
			}
		}
		catch(Exception e)
		{
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}

	/**
	 * Builds a row in drs's column order by resolving each column name with getObject, so active
	 * result sets, locals and other result sets all feed it; unresolved names give empty strings.
	 * Dates use drs's format; if drs has none, the binder's format is installed on drs and used.
	 */
	public static Vector createRow(DataResultSet drs, DataBinder db) throws DataException, ServiceException
	{
		Vector vRow = new Vector();
		for(int i = 0; i < drs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			drs.getIndexFieldInfo(i, fi);
			Object obj = HelperUtils.getObject(db, fi.m_name);
			if(obj == null)
			{
				vRow.add("");
			}
			else
			{
				if(obj instanceof Date)
				{
					Date date = (Date)obj;
					IdcDateFormat idf = drs.getDateFormat();
					if(idf == null)
					{
						idf = db.m_blDateFormat;
						drs.setDateFormat(idf);
					}
					vRow.add(idf.format(date));
				}
				else
				{
					vRow.add(obj.toString());
				}
			}
		}
		return vRow;
	}

	public static void addRow(DataResultSet drs, DataBinder db) throws DataException, ServiceException
	{
		drs.addRow(createRow(drs, db));
	}

	/**
	 * A null date still records the key's field type as date, so later typed reads treat it as
	 * one; null text leaves the key untouched.
	 */
	public static void setDataBinderValue(DataBinder db, ResultSet rs, FieldInfo fi)
	{
		if(fi.m_type == 5)
		{
			Date date = rs.getDateValue(fi.m_index);
			if(date != null)
				db.putLocalDate(fi.m_name, date);
			else
				db.setFieldType(fi.m_name, "date");
		}
		else
		{
			String value = rs.getStringValue(fi.m_index);
			if(value != null)
				db.putLocal(fi.m_name, value);
		}
	}

	public static DataBinder getDataBinderFromResultSet(ResultSet rs)
	{
		return getDataBinderFromResultSet(rs,null);
	}

	/**
	 * Returns null when rs is null or has no current row. With strFields each named column must
	 * exist or a RuntimeException is thrown; otherwise every column is copied.
	 */
	public static DataBinder getDataBinderFromResultSet(ResultSet rs, String[] strFields)
	{
		DataBinder db = null;

		if(rs != null && rs.isRowPresent())
		{
			db = new DataBinder();
			if(strFields != null)
			{
				for(int i = 0; i < strFields.length; ++i)
				{
					FieldInfo fi = new FieldInfo();
					rs.getFieldInfo(strFields[i], fi);
					if(fi.m_index == -1) throw new RuntimeException(strFields[i] + " not found");
					setDataBinderValue(db, rs, fi);
				}
			}
			else
			{
				for(int i = 0; i < rs.getNumFields(); ++i)
				{
					FieldInfo fi = new FieldInfo();
					rs.getIndexFieldInfo(i, fi);
					setDataBinderValue(db, rs, fi);
				}
			}
		}

		return db;
	}

	/**
	 * Adds to drs every column of rs that drs lacks by exact name; drs adopts rs's date format
	 * when rs has a date column and drs has no format yet.
	 */
	static public void syncDataResultSetFields(DataResultSet drs, ResultSet rs) throws DataException
	{
		Vector vFields = new Vector();
		for(int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			if(fi.m_type == 5 && drs.getDateFormat() == null)
					drs.setDateFormat(rs.getDateFormat());
			boolean bFound = false;
			for(int j = 0; j < drs.getNumFields(); ++j)
			{
				FieldInfo fi2 = new FieldInfo();
				drs.getIndexFieldInfo(j, fi2);
				if(fi2.m_name.equals(fi.m_name))
				{
					bFound = true;
					break;
				}
			}
			if(!bFound) vFields.add(fi);
		}
		if(!vFields.isEmpty())
			drs.mergeFieldsWithFlags(vFields, 3);
	}

	public static void removeAllKeys(Map map, Set keysToRemove)
	{
		Iterator it = keysToRemove.iterator();
		while(it.hasNext())
		{
			map.remove(it.next());
		}
	}

	/**
	 * Pairs names with values up to the shorter array, a repeated name keeping its last value, and
	 * searches from the current row forward, not from the first. With null names it only reports
	 * whether a row is present and leaves the cursor alone.
	 */
	public static boolean findRow(ResultSet rs, String[] strNames, String[] strParameters) throws DataException
	{
		Set sNames = new HashSet();
		Properties props = new Properties();
		if(strNames != null)
		{
			for(int i = 0; i < strNames.length && i < strParameters.length; ++i)
			{
				sNames.add(strNames[i]);
				props.put(strNames[i], strParameters[i]);
			}
			return findRow(rs, sNames, new PropParameters(props));
		}
		else
			return rs.isRowPresent();
	}

	public static boolean findRow(ResultSet rs, Set sNames, Parameters pValues) throws DataException
	{
		return findRow(rs, sNames, pValues, false);
	}

	/**
	 * Scans from the current row, forward or with bReverse backward, and stops on the first row
	 * where every named column equals its parameter, leaving the cursor there; on failure the
	 * cursor is past the end. Names rs lacks are ignored and never exclude a row. Date columns
	 * compare pValues' system value with the row date as ODBC text, others compare text, and two
	 * nulls match. bReverse requires a DataResultSet.
	 */
	public static boolean findRow(ResultSet rs, Set sNames, Parameters pValues, boolean bReverse) throws DataException
	{
		if(rs.isRowPresent())
		{
			do
			{
				boolean bFound = true;
				Map mColumns = new HashMap();
				Iterator it = sNames.iterator();
				while(it.hasNext())
				{
					String strName = (String)it.next();
					FieldInfo fi = new FieldInfo();
					if(rs.getFieldInfo(strName, fi))
					{
						mColumns.put(strName, fi);
					}
				}
				it = mColumns.keySet().iterator();
				while(it.hasNext())
				{
					String strName = (String)it.next();
					FieldInfo fi = (FieldInfo)mColumns.get(strName);
					if(fi.m_index == -1) throw new DataException(strName + " not found");
					if(fi.m_type == 5)
					{
						String str1 = pValues.getSystem(strName);
						String str2 = null;
						Date date = rs.getDateValue(fi.m_index);
						if(date != null) str2 = LocaleUtils.formatODBC(date);
						if(!((str1 == null && str2 == null) || (str1 != null && str1.equals(str2))))
						{
							bFound = false;
							break;
						}
					}
					else
					{
						String str1 = pValues.get(strName);
						String str2 = rs.getStringValue(fi.m_index);
						if(!((str1 == null && str2 == null) || (str1 != null && str1.equals(str2))))
						{
							bFound = false;
							break;
						}
					}
				}
				if(bFound) return true;
			} while(!bReverse ? rs.next() : ((DataResultSet)rs).previous());
		}

		return false;
	}

	/**
	 * Copies every row matching the column values into a new DataResultSet with rs's columns; each
	 * match is copied and the scan resumes from the next row, and with null columns every row
	 * matches. rs's cursor ends past its last row.
	 */
	public static DataResultSet filter(ResultSet rs, String[] strColumns, String[] strValues) throws DataException
	{
		DataResultSet drs = new DataResultSet();
		drs.copyFieldInfo(rs);
		if(rs.first())
			while(HelperUtils.findRow(rs, strColumns, strValues))
			{
				HelperUtils.addRow(drs, rs);
				rs.next();
			}
		return drs;
	}

	/**
	 * Appends rs's current row to drs by column name; names rs lacks give empty strings. Dates use
	 * drs's format, adopting rs's when drs has none.
	 */
	public static void addRow(DataResultSet drs, ResultSet rs) throws DataException
	{
		Vector vRow = new Vector();

		for(int i = 0; i < drs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			drs.getIndexFieldInfo(i, fi);
			int nIndex = rs.getFieldInfoIndex(fi.m_name);
			if(nIndex != -1)
			{
				if(fi.m_type == 5)
				{
					IdcDateFormat df = drs.getDateFormat();
					if(df == null)
					{
						df = rs.getDateFormat();
						drs.setDateFormat(df);
					}
					Object obj = drs.getDateFormat().format(rs.getDateValue(nIndex));
					if(obj != null)
					{
						vRow.add(obj);
					}
					else
					{
						vRow.add("");
					}
				}
				else
				{
					vRow.add(rs.getStringValue(nIndex));
				}
			}
			else
			{
				vRow.add("");
			}
		}
		drs.addRow(vRow);
	}

	/**
	 * Runs strScript on pm using a parsed form cached under strResource and the script text. The
	 * merger's scriptErrorReportMsg is cleared beforehand and restored afterwards, and
	 * isReportToErrorPage is set to "1" during execution and then restored, so an error message
	 * the script leaves behind is detected and rethrown. Every failure is wrapped in a
	 * ServiceException carrying the script text.
	 */
	public static String evaluate(PageMerger pm, String strResource, String strScript) throws ServiceException
	{
		String strError = (String)pm.appGetLocalVariable("scriptErrorReportMsg");
		pm.appSetLocalVariable("scriptErrorReportMsg", null);
		try
		{
			Map dyn = (Map)m_dynamic.get(strResource);
			if(dyn == null)
			{
				dyn = Collections.synchronizedMap(new HashMap());
				m_dynamic.put(strResource, dyn);
			}
			DynamicHtml dh = (DynamicHtml)dyn.get(strScript);
			// A script is parsed only on a cache miss; its chunks are labelled with the file name
			// "memory" before being stored.
			if(dh == null)
			{
				dh = pm.parseScriptInternal(strScript);
				for(int i = 0; i < dh.m_htmlChunkArray.length; ++i)
					dh.m_htmlChunkArray[i].m_fileName = "memory";
				dyn.put(strScript, dh);
			}

			String strResult;
			String strValue = (String)pm.appGetLocalVariable("isReportToErrorPage");
			try
			{
				pm.appSetLocalVariable("isReportToErrorPage", "1");
				strResult = pm.executeDynamicHtml(dh);
				String strNewError = (String)pm.appGetLocalVariable("scriptErrorReportMsg");
				if(strNewError != null) throw new ServiceException(strNewError);
			}
			finally
			{
				pm.appSetLocalVariable("isReportToErrorPage",strValue);
			}
			return strResult;
		}
		catch(Exception e)
		{
			throw new ServiceException(strScript, e);
		}
		finally
		{
			pm.appSetLocalVariable("scriptErrorReportMsg", strError);
		}
	}

	public static ResultSet rsLoad(ExecutionContext ec, String strTable, boolean bCheck) throws ServiceException
	{
		return rsLoad(ec, strTable, bCheck, null, null);
	}

	/**
	 * Loads a shared table with per-row processing driven by its row in the shared Loadable table,
	 * keyed by column 0. Unlisted tables raise an error when bCheck is set and are otherwise
	 * returned raw from shared objects. Listed tables are filtered into a copy and processed in a
	 * fixed order: condition scripts drop rows, evaluate scripts replace column values, sort keys
	 * reorder rows and the repeat column duplicates rows.
	 */
	public static ResultSet rsLoad(ExecutionContext ec, String strTable, boolean bCheck, String[] strColumns, String[] strValues) throws ServiceException
	{
		DataResultSet drsLoadable = SharedObjects.getTable("Loadable");
		Vector vRow = drsLoadable.findRow(0, strTable);
		if(vRow != null)
		{
			try
			{
				String strCondition = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "condition"));
				ResultSet rs = SharedObjects.getTable(strTable);
				if(rs == null) return null;
				DataResultSet drsTable = HelperUtils.filter(rs, strColumns, strValues);
				// Each row's condition script decides whether it is kept: an empty result or text
				// that converts to true keeps the row, as does an empty script. The script cache
				// key is the table and column joined by a dot.
				if(strCondition != null && strCondition.length() != 0 && drsTable != null)
				{
					int nIndex = drsTable.getFieldInfoIndex(strCondition);
					if(nIndex != -1)
					{
						DataResultSet drs = new DataResultSet();
						drs.copyFieldInfo(drsTable);
						if(drsTable.first())
							do
							{
								String strScript = drsTable.getStringValue(nIndex);
								if(strScript != null && strScript.length() != 0)
								{
									PageMerger pm = HelperUtils.getPageMerger(ec);
									String strResult = HelperUtils.evaluate(pm, strTable + "." + strCondition, strScript);
									if(strResult.length() == 0 || StringUtils.convertToBool(strResult, true))
										HelperUtils.addRow(drs, drsTable);
								}
								else
									HelperUtils.addRow(drs, drsTable);
							} while(drsTable.next());
						drsTable = drs;
					}
				}

				String strEvaluate = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "evaluate"));
				// Each listed column's text is run as a script per row and replaced by its output.
				if(strEvaluate != null && strEvaluate.length() > 0)
				{
					String[] strEvaluates = strEvaluate.split(",");
					int[] nIndex = new int[strEvaluates.length];
					for(int i = 0; i < strEvaluates.length; ++i)
						nIndex[i] = ResultSetUtils.getIndexMustExist(drsTable, strEvaluates[i]);
					if(drsTable.first())
						do
						{
							for(int i = 0; i < nIndex.length; ++i)
							{
								String strScript = drsTable.getStringValue(nIndex[i]);
								String strResult = HelperUtils.evaluate(HelperUtils.getPageMerger(ec), strTable + "." + strEvaluates[i], strScript);
								drsTable.setCurrentValue(nIndex[i], strResult);
							}
						} while(drsTable.next());
				}

				String strSort = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "sort"));
				if(strSort != null && strSort.length() != 0)
				{
					String[] strSortKeys = strSort.split(",");
					sortResultSet(drsTable, strSortKeys);
				}
				String strRepeat = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "repeat"));
				// A repeat value of n leaves n copies of the row in total: n - 1 copies are
				// inserted at the current position and the cursor skips over them before next().
				// Example: "3" inserts two copies; "1" inserts none.
				if(strRepeat != null && strRepeat.length() != 0)
				{
					int nRepeatIndex = ResultSetUtils.getIndexMustExist(drsTable, strRepeat);
					if(drsTable.first())
						do
						{
							String strR = drsTable.getStringValue(nRepeatIndex);
							if(strR != null && strR.length() != 0)
							{
								int nRepeat = Integer.valueOf(strR).intValue() - 1;
								Vector vCur = drsTable.getCurrentRowValues();
								int nCur = drsTable.getCurrentRow();
								for(int i = 0; i < nRepeat; ++i)
								{
									Vector vCopy = new Vector();
									vCopy.addAll(vCur);
									drsTable.insertRowAt(vCopy, nCur);
								}
								drsTable.skip(nRepeat);
							}
						} while(drsTable.next());
				}
				return drsTable;
			}
			catch(DataException de)
			{
				throw new ServiceException(de);
			}
		}
		else if(bCheck)
		{
			throw new ServiceException(strTable + " not loadable");
		}
		else
		{
			return SharedObjects.getTable(strTable);
		}
	}

	/**
	 * Looks up a cached result for a script function listed in the shared ExecuteFunctionCache
	 * table. The key combines the function key with every argument except the last, which
	 * executeFunctionEnd fills with the result; non-global entries add the user name. On a hit the
	 * cached value is returned in a one-element array, and any configured local names and result
	 * sets are copied from the stored binder snapshot into the current script binder while holding
	 * the snapshot's lock. Null means no cached result; args must not be empty.
	 */
	public static Object[] executeFunctionBegin(ScriptInfo info, Object[] args, ExecutionContext context) throws DataException, ServiceException
	{
		DataResultSet drs = SharedObjects.getTable("ExecuteFunctionCache");
		if(drs != null)
		{
			int nNameIndex = ResultSetUtils.getIndexMustExist(drs, "name");
			if(drs.findRow(nNameIndex, info.m_key) != null)
			{
				int nGlobalIndex = ResultSetUtils.getIndexMustExist(drs, "global");
				Object[] cache = new Object[args.length];
				cache[0] = info.m_key;
				System.arraycopy(args, 0, cache, 1, args.length - 1);
				Object key = new Immutable(cache);
				boolean bGlobal = StringUtils.convertToBool(drs.getStringValue(nGlobalIndex), true);
				// Non-global keys need a UserData cached on the context.
				String strName = key + (bGlobal ? "" : "_" + ((UserData)context.getCachedObject("UserData")).m_name);
				ResourceCacheInfo rci = ResourceCacheState.getTemporaryCache(strName, System.currentTimeMillis());
				if(rci != null)
				{
					Object[] obj = (Object[])rci.m_resourceObj;
					Object ret = obj[0];
					int nLocalDataIndex = ResultSetUtils.getIndexMustExist(drs, "localdata");
					int nResultSetsIndex = ResultSetUtils.getIndexMustExist(drs, "resultSets");
					String strLocalData = drs.getStringValue(nLocalDataIndex);
					String strResultSets = drs.getStringValue(nResultSetsIndex);
					if(
					   (strLocalData != null && strLocalData.length() != 0) || 
					   (strResultSets != null && strResultSets.length() != 0)   
					)
					{
						DataBinder binder = ScriptExtensionUtils.getBinder(context);
						if(binder != null)
						{
							DataBinder db = (DataBinder)obj[1];
							Set sPreserveAllow = new HashSet();
							Set sPreserveLocalsAllow = null;
							Set sPreserveResultSetsAllow = null;
							if(strLocalData != null && strLocalData.length() != 0)
							{
								sPreserveAllow.add("localdata");
								sPreserveLocalsAllow = new HashSet();
								String[] strLocalDatas = strLocalData.split(",");
								for(int i = 0; i < strLocalDatas.length; ++i)
								{
									sPreserveLocalsAllow.add(strLocalDatas[i]);
								}
							}
							if(strResultSets != null && strResultSets.length() != 0)
							{
								sPreserveAllow.add("resultSets");
								sPreserveResultSetsAllow = new HashSet();
								String[] strResultSetNames = strResultSets.split(",");
								for(int i = 0; i < strResultSetNames.length; ++i)
								{
									sPreserveResultSetsAllow.add(strResultSetNames[i]);
								}
							}
							synchronized(db)
							{
								HelperUtils.setBinder(binder, db, true, sPreserveAllow, null, sPreserveLocalsAllow, null, sPreserveResultSetsAllow, null);
							}
						}
					}
					return new Object[] { ret };
				}
			}
		}
		return null;
	}

	/**
	 * Stores the function's result, taken from the last argument, under the same key
	 * executeFunctionBegin builds, together with a cloned snapshot of only the configured local
	 * names and result sets of the current script binder. The entry expires after the timeout
	 * column's milliseconds, or 5000 ms when empty; example: "60000" expires it a minute after
	 * storing. The size estimate is the snapshot's text length in bytes, or 0 without a snapshot.
	 */
	public static void executeFunctionEnd(ScriptInfo info, Object[] args, ExecutionContext context) throws DataException, ServiceException
	{
		DataResultSet drs = SharedObjects.getTable("ExecuteFunctionCache");
		if(drs != null)
		{
			int nNameIndex = ResultSetUtils.getIndexMustExist(drs, "name");
			if(drs.findRow(nNameIndex, info.m_key) != null)
			{
				int nGlobalIndex = ResultSetUtils.getIndexMustExist(drs, "global");
				Object[] cache = new Object[args.length];
				cache[0] = info.m_key;
				System.arraycopy(args, 0, cache, 1, args.length - 1);
				Object key = new Immutable(cache);
				boolean bGlobal = StringUtils.convertToBool(drs.getStringValue(nGlobalIndex), true);
				DataBinder db = null;
				int nLocalDataIndex = ResultSetUtils.getIndexMustExist(drs, "localdata");
				int nResultSetsIndex = ResultSetUtils.getIndexMustExist(drs, "resultSets");
				String strLocalData = drs.getStringValue(nLocalDataIndex);
				String strResultSets = drs.getStringValue(nResultSetsIndex);
				if(
				   (strLocalData != null && strLocalData.length() != 0) || 
				   (strResultSets != null && strResultSets.length() != 0)   
				  )
				{
					DataBinder binder = ScriptExtensionUtils.getBinder(context);
					if(binder != null)
					{
						db = new DataBinder();
						Set sPreserveAllow = new HashSet();
						Set sPreserveLocalsAllow = null;
						Set sPreserveResultSetsAllow = null;
						if(strLocalData != null && strLocalData.length() != 0)
						{
							sPreserveAllow.add("localdata");
							sPreserveLocalsAllow = new HashSet();
							String[] strLocalDatas = strLocalData.split(",");
							for(int i = 0; i < strLocalDatas.length; ++i)
							{
								sPreserveLocalsAllow.add(strLocalDatas[i]);
							}
						}
						if(strResultSets != null && strResultSets.length() != 0)
						{
							sPreserveAllow.add("resultSets");
							sPreserveResultSetsAllow = new HashSet();
							String[] strResultSetNames = strResultSets.split(",");
							for(int i = 0; i < strResultSetNames.length; ++i)
							{
								sPreserveResultSetsAllow.add(strResultSetNames[i]);
							}
						}
						HelperUtils.setBinder(db, binder, true, sPreserveAllow, null, sPreserveLocalsAllow, null, sPreserveResultSetsAllow, null);
					}
				}
				String strName = key + (bGlobal ? "" : "_" + ((UserData)context.getCachedObject("UserData")).m_name);
				ResourceCacheInfo rci = new ResourceCacheInfo(strName);
				int nTimeoutIndex = ResultSetUtils.getIndexMustExist(drs, "timeout");
				String strTimeout = drs.getStringValue(nTimeoutIndex);
				if(strTimeout != null && strTimeout.length() > 0)
					rci.m_removalTS = System.currentTimeMillis() + Integer.valueOf(strTimeout).intValue();
				else
					rci.m_removalTS = System.currentTimeMillis() + 5000L;
				rci.m_resourceObj = new Object[] { args[args.length - 1],db };
				rci.m_size = db != null ? db.toString().getBytes().length : 0;
				ResourceCacheState.addTemporaryCache(rci.m_lookupKey, rci);
			}
		}
	}

	/**
	 * Returns a fixed descriptive string; the argument is unused.
	 */
	public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 96315 $";
    }
}
