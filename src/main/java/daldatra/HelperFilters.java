/*
 * A single filter entry point that switches on the string cached as "filterParameter" in the
 * execution context. If that string starts with "evaluatefilter ", a script is run first and its
 * output replaces it. Some values load column maps, evaluate script columns in place, assemble
 * query definitions and insert/delete key entries, or merge query default scripts and upper-case
 * column lists. Others swap in a MemoryMap so repeated request parameters can be turned into
 * result sets. The static m_bServices flag, set by one branch, decides whether "service " values
 * run.
 */
package daldatra;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.HelperServiceUtils;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.schema.StandardSchemaManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class HelperFilters implements FilterImplementor
{
	/**
	 * Static, so shared by all instances; it stays false until the extraAfterServicesLoadInit
	 * value has been seen.
	 */
	static boolean m_bServices = false;

	/**
	 * Returns 0 on every path that completes. Its effects are changes to the binder, to shared
	 * tables, to the workspace and to provider data.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
		ServiceException
	{
		// Kept so the catch-all handler can tell this one exception apart from the rest and
		// rethrow it.
		ServiceException permissionDenied = null;
		try
		{
			// Without a context there is no cached parameter to read, so nothing is done.
			if (cxt == null)
			{
				return 0;
			}
			// A missing workspace is taken from a loader: either the context itself, when it is
			// one, or a new IdcExtendedLoader built through the component factory.
			if (ws == null)
			{
				if (cxt instanceof IdcExtendedLoader)
				{
					ws = ((IdcExtendedLoader) cxt).getLoaderWorkspace();
				}
				else
				{
					//We need a class with a constructor that builds of off just cxt, but FIlters
					//doesn't have that... IdcExtendedLoader does, thus why it's our default
					IdcExtendedLoader loader = (IdcExtendedLoader) ComponentClassFactory
						.createClassInstance("IdcExtendedLoader",
							"zendatra.server.IdcExtendedLoader",
							"!csCustomInitializerConstructionError");
					ws = loader.getLoaderWorkspace();
				}
			}

			// An absent parameter means no branch applies.
			Object paramObj = cxt.getCachedObject("filterParameter");
			if (paramObj == null)
			{
				return 0;
			}

			// A cached value that is not a String throws ClassCastException, which the catch-all
			// prints before the method returns 0.
			String strParam = (String) paramObj;

			/**		Capabilities:
			1) Look through TableEvaluate table, for each row, evaluate all the scripts in the
			given table
				- Allows for indirection
			2) Evaluate the assembly script rows in the Queries table and add them as query
			definitions to the workspace.
				*/

			if (strParam.startsWith("evaluatefilter "))
			{
				// The text after the prefix is evaluated, and its output is matched by the
				// branches below; a script whose output is "initialize" runs the initialize
				// branch.
				String strScript = strParam.substring("evaluatefilter ".length());

				strParam = HelperUtils.evaluate(binder, strScript, cxt);
			}

			// A user without the admin role gets the denial exception, and a null user passes. On
			// success no return follows, so control falls through the remaining checks.
			if (strParam.equals("profileSecurity"))
			{
				UserData ud = ((Service) cxt).getUserData();
				if (ud != null && !SecurityUtils.isUserOfRole(ud, "admin"))
				{
					String msg = LocaleUtils.encodeMessage("csCheckinAdminPermissionDenied", null);
					permissionDenied = new ServiceException(msg);
					throw permissionDenied;
				}
			}

			if (strParam.equals("extraBeforeCacheLoadInit"))
			{
				// Only JDBC workspaces get a column map. The column value of each ColumnMap row is
				// copied into a fresh two-column set rather than passing the shared table on.
				if (ws instanceof JdbcWorkspace)
				{
					ResultSet rsColumnMap = SharedObjects.getTable("ColumnMap");
					if (rsColumnMap != null && rsColumnMap.first())
					{
						//Ensure no bad info gets put in
						DataResultSet drsColumnMap = new DataResultSet(new String[]
						{"column", "alias"});

						// Fails when ColumnMap lacks a "column" field.
						int nIndex = ResultSetUtils.getIndexMustExist(rsColumnMap, "column");

						// do-while because first() has already placed the cursor on the first row.
						do
						{
							Report.trace("helper", "adding column map for " + rsColumnMap.getStringValue(nIndex), null);
							QueryUtils.addColumnMapRow(drsColumnMap, rsColumnMap
								.getStringValue(nIndex));
						}
						while (rsColumnMap.next());

						((JdbcWorkspace) ws).loadColumnMap(drsColumnMap);
					}
				}

				return 0;
			}

			if (strParam.equals("extraAfterServicesLoadInit"))
			{
				//Services can't be run before they have been loaded; from here on the
				//"service " filter parameter may execute them.
				m_bServices = true;

				return 0;
			}

			// Two passes. First, every table named in TableEvaluate has the named column's scripts
			// replaced by their output. Then each Queries row's assembly script is evaluated once
			// per row of its named definition table to build query definitions.
			if (strParam.equals("immediate"))
			{
				ResultSet rsTableEvaluate = SharedObjects.getTable("TableEvaluate");
				if (rsTableEvaluate != null && rsTableEvaluate.first())
				{

					int nIndexTable = ResultSetUtils.getIndexMustExist(rsTableEvaluate, "table");
					int nIndexColumn = ResultSetUtils.getIndexMustExist(rsTableEvaluate, "column");

					do
					{
						String strTable = rsTableEvaluate.getStringValue(nIndexTable);
						// Named tables that are missing or empty are skipped without error.
						DataResultSet drsTable = SharedObjects.getTable(strTable);

						if (drsTable != null && drsTable.first())
						{
							String strColumn = rsTableEvaluate.getStringValue(nIndexColumn);

							int nIndexEvaluate = ResultSetUtils.getIndexMustExist(drsTable, strColumn);

							do
							{
								String strScript = drsTable.getStringValue(nIndexEvaluate);

								// A new merger for each cell, bound to the filter's binder and
								// context; finally releases it even when evaluation throws.
								PageMerger pm = new PageMerger(binder, cxt);
								String strResult = null;

								try
								{
									strResult = pm.evaluateScript(strScript);
								}
								catch (IOException e)
								{
									throw new ServiceException(e);
								}
								finally
								{
									pm.releaseAllTemporary();
								}

								// Overwrites the script with its output in the shared table, so
								// any later evaluation of that table sees results, not scripts.
								drsTable.setCurrentValue(nIndexEvaluate, strResult);
							}
							while (drsTable.next());
						}
					}
					while (rsTableEvaluate.next());
				}

				//If this was filled at init, have the queryData
				DataResultSet drsInsertDeleteEntries = SharedObjects.getTable("InsertDeleteEntries");
				DataResultSet drsQueries = SharedObjects.getTable("Queries");

				//Global PageMerger used for easy evaluation
				PageMerger pm = new PageMerger(new DataBinder(), null);

				// One merger serves every assembly evaluation; its binder is replaced per
				// definition row and it is released once in finally.
				try
				{
					if (drsQueries != null && drsQueries.first())
					{
						//create a result set to use for the query
						String[] queryDefCols =
						{"name", "queryStr", "parameters"};
						// Gathers the definitions from every Queries row so they reach the
						// workspace in a single call at the end.
						DataResultSet qlist = new DataResultSet(queryDefCols);

						int nResultSetIndex = ResultSetUtils.getIndexMustExist(drsQueries,
							"resultset");
						int nAssemblyIndex = ResultSetUtils
							.getIndexMustExist(drsQueries, "assembly");

						do
						{
							String strResultSet = drsQueries.getStringValue(nResultSetIndex);

							//Get the resultset and get all the queries in it
							ResultSet rsDef = SharedObjects.getTable(strResultSet);

							if (rsDef != null && rsDef.first())
							{
								// The optional columns below are tested against -1, the index used
								// when a field is absent.
								int nNameIndex = ResultSetUtils.getIndexMustExist(rsDef, "name");

								//Optional columns
								int nParametersIndex = rsDef.getFieldInfoIndex("parameters");
								int nOrderByParametersIndex = rsDef
									.getFieldInfoIndex("orderbyparameters");
								int nInsertDeleteEntryIndex = rsDef
									.getFieldInfoIndex("insertdeleteentry");

								do
								{
									// Read from the current Queries row, so every row of one
									// definition table is built from the same assembly script.
									String strAssembly = drsQueries.getStringValue(nAssemblyIndex);

									DataBinder dbRs = HelperUtils.getDataBinderFromResultSet(rsDef);
									pm.setDataBinder(dbRs);

									String strQueryStr;
									try
									{
										strQueryStr = pm.evaluateScript(strAssembly);
									}
									catch (IOException e)
									{
										throw new ServiceException(e.getMessage(), e);
									}

									String strName = rsDef.getStringValue(nNameIndex);

									String strParameters = null;
									if (nParametersIndex != -1)
									{
										strParameters = rsDef.getStringValue(nParametersIndex);
									}
									if (nOrderByParametersIndex != -1)
									{
										String strOrderByParameters = rsDef
											.getStringValue(nOrderByParametersIndex);

										//ORDER BY parameters go last in the parameter list
										if (strParameters != null)
										{
											// Appended with no separator inserted, so each
											// order-by value must already carry whatever delimiter
											// the parameter list needs.
											strParameters += strOrderByParameters;
										}
										else
										{
											strParameters = strOrderByParameters;
										}
									}

									QueryUtils.addQueryDef(qlist, strName, strQueryStr,
										strParameters);

									//Queries flagged with insertdeleteentry get an entry with their table's primary keys
									if (nInsertDeleteEntryIndex != -1)
									{
										String strValue = rsDef.getStringValue(nInsertDeleteEntryIndex);

										// Only the exact value "1" adds an entry; any other value
										// adds none.
										if (strValue.equals("1"))
										{
											DataBinder db = new DataBinder();
											db.putLocal("name", strName);

											//Need primary keys associated with this Query
											String strTable = ResultSetUtils.getValue(rsDef,
												"tables");

											// A table without primary keys throws a
											// ServiceException, ending the immediate pass; the
											// catch-all prints it.
											String[] strKeys = ws.getPrimaryKeys(strTable);

											if (strKeys.length == 0)
											{
												throw new ServiceException(strTable
													+ " does not have a primary key");
											}

											StringBuffer sbPrimary = new StringBuffer();
											StringBuffer sbType = new StringBuffer();
											// Builds two parallel comma-joined lists; keys id and
											// rev give "id,rev", and their two types appear in the
											// same order.
											for (int i = 0; i < strKeys.length; i++)
											{
												if (i != 0)
												{
													sbPrimary.append(",");
													sbType.append(",");
												}

												FieldInfo fi = HelperUtils.getFieldInfo(ws,
													strTable, strKeys[i]);

												sbPrimary.append(strKeys[i]);

												sbType.append(HelperUtils
													.getPrimaryKeyType(fi.m_type));
											}

											db.putLocal("primaryKeys", sbPrimary.toString());
											db.putLocal("primaryKeyTypes", sbType.toString());
											db.putLocal("table", strTable);

											HelperUtils.addRow(drsInsertDeleteEntries, db);
										}
									}

								}
								while (rsDef.next());

							}
						}
						while (drsQueries.next());

						// Definitions reach the workspace only when at least one was built and a
						// workspace exists.
						if (!qlist.isEmpty() && ws != null)
						{
							ws.addQueryDefs(qlist);
						}
					}
				}
				finally
				{
					pm.releaseAllTemporary();
				}

				// Stored back under the same name after the pass, even when there was no Queries
				// table to process.
				SharedObjects.putTable("InsertDeleteEntries", drsInsertDeleteEntries);

				return 0;
			}

			if (strParam.equals("initialize"))
			{
				ResultSet rsQueryDefaults = SharedObjects.getTable("QueryDefaults");
				if (rsQueryDefaults != null && rsQueryDefaults.first())
				{
					//Map where the key is the query, and the value is the script to add
					Map mQueryDefaults = new HashMap();
					do
					{
						// Each query named in a row's comma-separated list receives that row's
						// script, and repeats are concatenated in row order. Rows (q1,"A") and
						// (q1,q2,"B") give q1 → "AB" and q2 → "B". Names are not trimmed, so "q1,
						// q2" yields " q2".
						String[] strQueries = ResultSetUtils.getValue(rsQueryDefaults, "queries")
							.split(",");
						for (int i = 0; i < strQueries.length; i++)
						{
							String strQuery = strQueries[i];

							//Find the script already in the map
							String strScript = (String) mQueryDefaults.get(strQuery);
							if (strScript == null)
							{
								strScript = ResultSetUtils.getValue(rsQueryDefaults, "script");
							}
							else
							{
								//Append the new script to the Map
								strScript += ResultSetUtils.getValue(rsQueryDefaults, "script");
							}

							mQueryDefaults.put(strQuery, strScript);
						}

					}
					while (rsQueryDefaults.next());

					// Published only when QueryDefaults has at least one row.
					SharedObjects.putObject("helper", "QueryDefaults", mQueryDefaults);
				}

				boolean isPreserveCase = SharedObjects.getEnvValueAsBoolean(
					"DatabasePreserveCase", false);
				// The upper-case column list is extended only when the environment enables
				// DatabasePreserveCase.
				if (isPreserveCase)
				{
					DataResultSet drsUpperCaseColumns = SharedObjects
						.getTable("UpperCaseColumns");
					if (drsUpperCaseColumns != null && drsUpperCaseColumns.first())
					{


						Provider provider = Providers.getProvider("SystemDatabase");
						DataBinder providerData = provider.getProviderData();
						StringBuffer sb = new StringBuffer();
						do
						{
							String strColumn = ResultSetUtils.getValue(drsUpperCaseColumns,
								"column");

							if (sb.length() != 0)
								sb.append(",");

							sb.append(strColumn);
						}
						while (drsUpperCaseColumns.next());

						// Appends to any list already in the SystemDatabase provider data: an
						// existing "A" plus rows B and C gives "A,B,C".
						String strUpperCaseColumns = providerData.getLocal("UpperCaseColumns");

						if (strUpperCaseColumns != null && strUpperCaseColumns.length() != 0)
						{
							providerData.putLocal("UpperCaseColumns", strUpperCaseColumns + ","
								+ sb.toString());
						}
						else
						{
							providerData.putLocal("UpperCaseColumns", sb.toString());
						}


					}
				}


				//If we get a ClassNotFound Exception, we know we don't have the foundation patch and should inform
				//The user
				try
				{

					Class.forName("zendatra.server.HelperServiceUtils");
				}
				catch (ClassNotFoundException e)
				{
					// A missing class is reported as a stack trace, an error report and a
					// localized console line, then the JVM exits with status 0.
					e.printStackTrace();
					Report.error(null, LocaleUtils.encodeMessage("csVerifyZendatraPatch", null), e);
					System.out.println(LocaleResources.localizeMessage(LocaleUtils
						.encodeMessage("csVerifyZendatraPatch", null), cxt));
					System.exit(0);
				}

				return 0;
			}

			if (strParam.equals("postFixUpAndValidateQuery"))
			{
				String strSearchEngineName = SearchIndexerUtils.getSearchEngineName(cxt);

				// Only for the VERITY engine: the WhereClause script from that engine's
				// SearchQueryDefinition row is evaluated against the request binder and stored as
				// QueryText.
				if (strSearchEngineName.equals("VERITY"))
				{
					DataResultSet drs = SharedObjects.getTable("SearchQueryDefinition");
					// findRow returns the matching row's values as a list, so the WhereClause
					// value is picked out by its column index.
					List lRow = drs.findRow(ResultSetUtils.getIndexMustExist(drs,
						"SearchEngineName"), strSearchEngineName);
					String strWhereClause = (String) lRow.get(ResultSetUtils.getIndexMustExist(drs,
						"WhereClause"));

					PageMerger pm = new PageMerger(binder, cxt);

					try
					{
						String strQueryText = pm.evaluateScript(strWhereClause);

						binder.putLocal("QueryText", strQueryText);
					}
					catch (IOException e)
					{
						((Service) cxt).createServiceException(e, e.getMessage());
					}
					finally
					{
						pm.releaseAllTemporary();
					}
				}

				return 0;
			}


			if (strParam.equals("parseDataForServiceRequest"))
			{
				// The postParseDataForServiceRequest branch acts only when it finds this MemoryMap
				// as local data.
				binder.setLocalData(new MemoryMap());
				return 0;
			}

			if (strParam.equals("postParseDataForServiceRequest"))
			{
				Properties p = binder.getLocalData();
				if (p instanceof MemoryMap)
				{
					//Parsed data when MemoryMap is in place so that duplicate identical rows are not an error.
					MemoryMap mm = (MemoryMap) p;

					//We got a memory map, now restore it back to Properties, for basic DataBinder usage
					//and create Result Sets
					p = new Properties();
					// The plain Properties receive whatever mappings the MemoryMap exposes, while
					// the per-key value lists below are still read from mm.
					p.putAll(mm);
					binder.setLocalData(p);

					String strService = (String) mm.get("IdcService");

					// Each MultiParam row whose service equals the request's IdcService names a
					// parameter table, through "resultset", and a destination name, through "dst".
					ResultSet rs = SharedObjects.getTable("MultiParam");

					if (rs.first())
					{
						while (HelperUtils.findRow(rs, new String[]
						{"service"}, new String[]
						{strService}))
						{
							String strResultSet = ResultSetUtils.getValue(rs, "resultset");

							DataResultSet drsParams = SharedObjects.getTable(strResultSet);

							// Each row of the parameter table supplies one column name, in row
							// order.
							String[] strColumns = new String[drsParams.getNumRows()];

							if (drsParams.first())
							{
								int nCount = 0;
								do
								{
									strColumns[nCount] = ResultSetUtils.getValue(drsParams, "name");
									nCount++;
								}
								while (drsParams.next());
							}

							//Add the rows to parameters
							DataResultSet drs = new DataResultSet(strColumns);


							//TODO catch errors of rows not all being added in
							boolean bDone = strColumns.length == 0;
							// Row i takes the i-th value of every column, and building stops at
							// the first column with no i-th value. Lists a=[1,2,3] and b=[x,y]
							// give rows (1,x) and (2,y). With no columns the set stays empty.
							int i = 0;
							while (!bDone)
							{
								Vector vRow = new Vector();


								for (int j = 0; j < strColumns.length; j++)
								{
									String strKey = strColumns[j];

									//Get the i-th value of each column's list, as there should be a one-one column value list relation
									List l = mm.getValues(strKey);

									if (l == null || i >= l.size())
									{
										bDone = true;
										break;
									}

									vRow.add(l.get(i));
								}

								if (!bDone)
								{
									drs.addRow(vRow);
								}

								i++;
							}

							// Added under the name in the matched MultiParam row's dst column,
							// even when no rows were built.
							binder.addResultSet(ResultSetUtils.getValue(rs, "dst"), drs);

							// Moves off the matched row before the next search for another row
							// with the same service.
							rs.next();
						}
					}
				}

				return 0;
			}

			if (strParam.equals("prepareDoActions"))
			{
				// This branch needs a Service context.
				Service service = (Service) cxt;

				int nAdditionalNesting = SharedObjects.getEnvironmentInt(
					"additionalNesting", 0);

				// Passes the negated setting, so a value of 2 passes -2; zero leaves the count
				// unchanged.
				if (nAdditionalNesting != 0)
				{
					//Reduce the nesting level by the configured additional nesting
					HelperServiceUtils.setNestingServiceCount(service.getRequestImplementor(),
						-nAdditionalNesting);
				}

				return 0;
			}



			// Matches any parameter beginning with this text, and does nothing when no
			// ServerSchemaManager is cached.
			if (strParam.startsWith("createSchemaObjects"))
			{
				StandardSchemaManager mgr = (StandardSchemaManager) cxt
					.getCachedObject("ServerSchemaManager");

				if (mgr != null)
				{
					HelperSchemaUtils.createCoreObjects(cxt, mgr);
				}

				return 0;
			}

			// The rest of the text is evaluated for its effect on the binder, and the output is
			// discarded.
			if (strParam.startsWith("script "))
			{
				String strScript = strParam.substring("script ".length());

				HelperUtils.evaluate(binder, strScript, cxt);

				return 0;
			}


			// Same handling as the "script " prefix.
			if (strParam.startsWith("evaluate "))
			{
				String strScript = strParam.substring("evaluate ".length());

				HelperUtils.evaluate(binder, strScript, cxt);

				return 0;
			}

			// Until m_bServices is set this only returns 0. After that, the named service runs
			// through the context when it is a Service, and otherwise through HelperUtils.
			if (strParam.startsWith("service "))
			{
				if (m_bServices)
				{
					String strService = strParam.substring("service ".length());

					// Only names starting with FOLDERSLOCAL or INDEX are traced, under the
					// folderslocal section.
					if (strService.startsWith("FOLDERSLOCAL")
						|| strService.startsWith("INDEX"))
					{
						Report.trace("folderslocal", strService, null);
					}

					if (cxt instanceof Service)
					{
						((Service) cxt).executeService(strService);
					}
					else
					{
						//If we don't have a real service, let's make one
						HelperUtils.executeService(strService, cxt, ws, binder, false, null);
					}

				}

				//Default when loading, as these can't be ran this early
				return 0;
			}

			if (strParam
				.startsWith(HelperUtils.getCacheConstant("INVALIDATE").toString()))
			{
				// The prefix is followed by one separator character and then a comma-separated
				// list. For a prefix P, "P x,y" clears x and then y.
				String[] strStatement = strParam.substring(HelperUtils
					.getCacheConstant("INVALIDATE").toString().length() + 1).split(",");

				for (int i = 0; i < strStatement.length; i++)
				{
					HelperUtils.clearCache(cxt, ws, strStatement[i], binder, false);
				}
			}

		}
		catch (Throwable t)
		{
			// Only the admin denial escapes; every other throwable, including the
			// ServiceExceptions thrown above, is printed, and the method still returns 0.
			if (permissionDenied != null && t == permissionDenied)
			{
				throw permissionDenied;
			}
			t.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns a fixed release-information string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object feedback)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 87559 $";
	}

}
