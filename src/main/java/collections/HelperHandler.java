package collections;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DocCommonHandler;
import zendatra.server.InternetFunctions;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.SharedPageMergerData;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaViewData;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/*
** This class contains methods to facilitate actions
** performed by the collections component.
*/
public class HelperHandler extends ServiceHandler
{
	/**
	* Initialize the handler, making sure the service has a
	* shared objects table.
	*
	*  @param service the owning service
	*/
	public void init(Service service) throws ServiceException, DataException
	{
		// The table is created before super.init so that it exists for the whole request, and
		// executeCommand can hand it on to child services.
		Hashtable sharedObjects =  (Hashtable)service.getCachedObject("sharedObjects");
		if (sharedObjects == null)
		{
			service.setCachedObject("sharedObjects", new Hashtable());
		}
		super.init(service);
	}

	/**
	* Get the current date format
	*
	*  @return the binder's date format
	*/
	public IdcDateFormat getDateFormat()
	{
		return m_binder.m_blDateFormat;
	}

	/**
	* Get an object from the result set
	*
	*  @return a Date for date fields, otherwise a String
	*/
	public Object getResultSetObject(ResultSet rs, int index)
	{
		FieldInfo fi = new FieldInfo();
		rs.getIndexFieldInfo(index, fi);
		// 5 is the date field type
		if(fi.m_type == 5)
		{
			return rs.getDateValue(index);
		}
		return rs.getStringValue(index);
	}

	public Service getService()
	{
		return m_service;
	}

	/**
	* Create a service bound to the system database workspace
	*
	*  @return new service object, or null if there is no system database
	*/
	public static Service createService() throws ServiceException, DataException
	{
		// Returns null when no SystemDatabase provider is registered.
		Provider wsProvider = Providers.getProvider("SystemDatabase");
		if (wsProvider != null)
		{
			Workspace workspace = (Workspace)wsProvider.getProvider();
			ServiceData sd = new ServiceData();
			Service service = ServiceManager.createService(sd.m_classID,
				workspace, new ByteArrayOutputStream(), new DataBinder(), sd);
			service.initDelegatedObjects();
			return service;
		}
		else
		{
			return null;
		}
	}

	/**
	* Check to see if a table exists.
	*
	*  @param ws Workspace
	*  @param table string table name
	*  @return boolean true if the table exists
	*/
	public static boolean doesTableExist(Workspace ws, String table) throws DataException
	{
		return WorkspaceUtils.doesTableExist(ws, table, null);
	}

	/**
	* Flatten ResultSetWrappers into DataResultSets
	*/
	public void flattenResultSetWrappers() throws ServiceException
	{
		Enumeration e = m_binder.getResultSetList();
		while (e.hasMoreElements())
		{
			String strResultSet = (String)e.nextElement();
			ResultSet rs = m_binder.getResultSet(strResultSet);

			// Wrappers are replaced under the same name by a full copy of their rows.
			if (rs instanceof ResultSetWrapper)
			{
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				m_binder.addResultSet(strResultSet, drs);
			}

		}
	}

	/**
	* Wrap a result set so that only its current row is visible
	*
	*  @param rs the result set to wrap
	*  @return the wrapping result set
	*/
	public static ResultSet getLock(ResultSet rs)
	{
		ResultSet locked = new ResultSetWrapper(rs, false)
		{
			// bEnd makes the wrapper expose exactly one row. next() always reports the end, so a
			// do/while loop over it runs once on the current row, and first() makes that row
			// visible again.
			boolean bEnd = false;
			public boolean isRowPresent()
			{
				if(getActive() == null)
				{
					return false;
				}
				if(getActive().isEmpty())
				{
					return false;
				}
				if(!getActive().isRowPresent())
				{
					return false;
				}
				return !bEnd;
			}
			public boolean next()
			{
				bEnd = true;
				return false;
			}
			public boolean first()
			{
				bEnd = false;
				if(getActive() == null)
				{
					return false;
				}
				if(getActive().isEmpty())
				{
					return false;
				}
				if(!getActive().isRowPresent())
				{
					return false;
				}
				return true;
			}
		};
		return locked;
	}

	/**
	* Check if the current user is a contributor, using the
	* IsContributor condition variable
	*
	* @return true if the current user is a contributor
	* @throws ServiceException
	* @throws DataException
	*/
	public boolean isContributorToAnything() throws ServiceException, DataException
	{
		return m_service.isConditionVarTrue("IsContributor");
	}

	/**
	* Check if we are redirecting
	*
	* @return true if we have been redirected
	*/
	public boolean isRedirected()
	{
		String strRedirect = m_binder.getLocal("RedirectParams");
		return strRedirect != null;
	}

	/**
	* Set up the environment for a redirect
	*
	*
	* @throws ServiceException
	* @throws DataException
	*/
	public void prepareRedirectToRequested() throws ServiceException, DataException
	{
		String strDestService = m_binder.getLocal("destService");
		if (strDestService != null)
		{
			m_binder.putLocal("RedirectParams", "IdcService=" + strDestService +
				evaluateScript("<$include extra_url_parameters$>"));
		}

	}

	/**
	* Set up the environment for a redirect
	*
	*
	* @throws ServiceException
	* @throws DataException
	*/
	public void prepareRedirectNextService() throws ServiceException, DataException
	{
		String idcServiceNext = m_binder.getLocal("IdcServiceNext");
		String strNext = "";
		if (idcServiceNext != null)
		{
			strNext = "IdcService=" + idcServiceNext;
			Properties p = m_binder.getLocalData();

			Enumeration e = p.keys();
			while (e.hasMoreElements())
			{
				// Every local value except these three is appended as key=value, the value
				// URL-encoded, in the unspecified order of Properties. IdcServiceNext itself is included.
				String key = (String)e.nextElement();
				if (!key.equals("IdcService") &&
					!key.equals("blFieldTypes") &&
					!key.equals("blDateFormat"))
				{
					strNext += "&" + key + "=" + StringUtils.urlEncode(p.getProperty(key));
				}
			}

			m_binder.putLocal("RedirectParams", strNext +
				evaluateScript("<$include extra_url_parameters$>"));
		}

	}


	/**
	* execute Before filter code calls.
	*
	* @param strName
	* @param strStdError
	* @throws ServiceException
	* @throws DataException
	*/
	protected void executeFilterStart(String strName, String strStdError) throws ServiceException, DataException
	{
		int ret = PluginFilters.filter(strName+"Begin", m_workspace, m_binder, m_service);
		if (ret == -1)
		{
			String strError = m_binder.getLocal("ErrorMessage");
			if (strError != null)
			{
				m_service.createServiceException(null, strError);
			}
			else
			{
				m_service.createServiceException(null, strStdError);
			}
		}

		if (ret == 1)
		{
			// A filter return of 1 raises error code -64, which executeCommand does not rethrow
			// when it appears as the StatusCode of a child service.
			m_service.createServiceExceptionEx(null, strStdError, -64);
		}
	}

	/**
	* execute After filter code calls.
	*
	* @param strName
	* @throws ServiceException
	* @throws DataException
	*/
	protected void executeFilterStop(String strName) throws ServiceException, DataException
	{
		PluginFilters.filter(strName+"End", m_workspace, m_binder, m_service);
	}

	/**
	* Get an initial value for a counter.  If the env var is not defined,
	* return 1.
	*
	* @param strID
	*/
	public long getInitial(String strID)
	{
		long lInitial = 1;
		String strInitial = SharedObjects.getEnvironmentValue("Initial"+strID);
		Report.trace("foldersinstall", "Initialized Counter: Initial"+strID+" = " + strInitial, null);
		if (strInitial != null)
		{
			try
			{
				// A value that is not a number is reported, and the counter falls back to 1.
				lInitial = Long.valueOf(strInitial).longValue();
			}
			catch (NumberFormatException e)
			{
				System.err.println("Initial"+strID+":"+LocaleUtils.encodeMessage("csCollectionInvalidFormat", null));
			}
		}

		return lInitial;
	}

	/**
	* Retrieve a unique counter value for the purpose at hand like
	* dCollectionID. Transaction support is used for multiuser updating.
	*
	* @param strID counter name
	* @returns the next counter value
	*/
	protected long getNextID(String strID)
	{
		long count = 1;
		boolean bTrans = false;
		try
		{
			String strTrans = m_binder.getEnvironmentValue("transaction");
			if (strTrans == null)
			{
				strTrans = m_binder.getLocal("transaction");
			}

			if (strTrans != null)
			{
				bTrans = getBool(strTrans);
			}

			// A begin and commit is issued only when neither the "transaction" flag nor the
			// connection state shows that a transaction is already open. Otherwise the caller's
			// transaction owns the commit.
			if (bTrans == false)
			{
				HashMap state = new HashMap();
				m_workspace.getConnectionState(state);

				Boolean isInTrans = (Boolean)state.get("isInTransaction");
				bTrans = (isInTrans != null) && isInTrans.booleanValue();

				if (bTrans == false)
				{
					m_service.getWorkspace().beginTran();
				}
			}


			Report.trace("folderscounter", "getNextID: counter="+strID, null);
			// The first use of a counter registers it at the "Initial<strID>" environment value
			// with step 1, and the value is then read through nextValue.
			if (IdcCounterUtils.getCounter(m_service.getWorkspace(), strID) == null)
			{
				count = getInitial(strID);
				Report.trace("folderscounter", "getNextID: counter="+strID+" initialize counter at: " + count, null);
				IdcCounterUtils.registerCounter(m_service.getWorkspace(), strID, count, 1);
			}

			count = IdcCounterUtils.nextValue(m_service.getWorkspace(), strID);
		}
		catch (DataException e)
		{
			e.printStackTrace(System.err);
			throw (RuntimeException)new RuntimeException(e.getMessage()).initCause(e);
		}
		finally
		{
			try
			{
				if (bTrans == false)
				{
					m_service.getWorkspace().commitTran();
				}
			}
			catch (DataException e)
			{
			}
		}

		Report.trace("folderscounter", "getNextID: counter="+strID+" return count: " + count, null);

		return count;
	}

	/**
	* Get hashtable of shared objects.
	*
	* @return hashtable
	*/
	protected Hashtable getSharedObjects()
	{
		return (Hashtable)m_service.getCachedObject("sharedObjects");
	}

	/**
	* Save a properties object to a topic
	*
	* @param strTopic Topic name
	* @param strRSName ResultSet name
	* @param p Properties to save
	* @param bMerge True if it should be merged, otherwise overwritten
	*/
	protected void propertiesToTopic(String strTopic, String strRSName, Properties p, boolean bMerge)
		throws ServiceException, DataException
	{
		// Topics belong to a user profile, so a missing user or the anonymous user is rejected
		// before anything is queued.
		if (m_service.getUserData() == null ||
			m_service.getUserData().m_name.equals("anonymous"))
		{
			m_service.createServiceException(null, "!csMustNotBeAnonymous");
		}

		if (bMerge)
		{
			// With bMerge, the values in p are merged over the stored values and the merged set is
			// written back whole, because the set is always deleted first.
			Properties loaded = topicToProperties(strTopic, strRSName, true);

			if (p != null)
			{
				CollectionHelper.merge(loaded, p, true);
			}

			p = loaded;
		}

		int i = 0;
		String num = m_binder.getLocal("numTopics");
		if (num != null)
		{
			i = Integer.valueOf(num).intValue();
		}

		// First delete the set
		i++;
		m_binder.putLocal("topicString" + i, "deleteSets:"+strTopic+":"+strRSName);

		i++;
		if (p != null)
		{
			String strKey = strRSName + "_key";
			String strValue = strRSName + "_value";

			// The row count comes from p.size(). With strRSName "prefs" and 3 entries this writes
			// "updateRows:<topic>:prefs:prefs_key,prefs_value:3", with rows in prefs_key1..3 and
			// prefs_value1..3.
			m_binder.putLocal("topicString" + i, "updateRows:"+strTopic+":"+strRSName+":"+strKey+","+strValue+":"+p.size());

			Enumeration e = p.propertyNames();
			int j = 1;
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				String value = p.getProperty(key);
				m_binder.putLocal(strKey + j, key);
				m_binder.putLocal(strValue + j, value);
				j++;
			}
		}

		m_binder.putLocal("numTopics", String.valueOf(i));
	}

	/**
	* Test for the existence of a topic resultset
	*
	* @param strTopic The topic name
	* @param strRSName The resultset name
	* @return true if nonempty topic resultset exists
	*/
	protected boolean doesTopicResultSetExist(String strTopic, String strRSName)
		throws ServiceException, DataException
	{
		TopicInfo topicInfo = getTopic(strTopic, false, m_service);
		if (topicInfo == null)
		{
			return false;
		}

		ResultSet rs = topicInfo.m_data.getResultSet(strRSName);

		if (rs != null && !rs.isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	* Load a properties object from a topic
	*
	* @param strTopic Topic name
	* @param strRSName ResultSet name
	* @param bCreate Should create if flag is true
	* @return properties
	*/
	protected synchronized Properties topicToProperties(String strTopic, String strRSName, boolean bCreate)
		throws ServiceException, DataException
	{
		Properties p = new Properties();
		TopicInfo topicInfo = getTopic(strTopic, bCreate, m_service);
		if (topicInfo != null)
		{
			ResultSet rs = topicInfo.m_data.getResultSet(strRSName);
			if (rs != null)
			{
				if (rs.first())
				{
					do
					{
						// Column 0 holds the key and column 1 holds the value, matching the _key
						// and _value columns written by propertiesToTopic.
						String key = rs.getStringValue(0);
						String value = rs.getStringValue(1);
						p.put(key, value);
					} while (rs.next());
				}
			}
		}

		return p;
	}

	/**
	* Load a topic's information, this is specific for collections
	*
	* @param topic Topic name
	* @param bCreate Should create if flag is true
	* @param service service object, needed for creating UserProfileManager
	* @throws ServiceException
	* @throws DataException
	*/
	private static synchronized TopicInfo getTopic(String topic, boolean bCreate, Service service)
		throws ServiceException, DataException
	{
		// if the user has no userdata, they should have no topics
		UserData ud = service.getUserData();
		if (ud == null)
		{
			return null;
		}
		TopicInfo topicInfo = ud.getTopicInfo(topic);

		// A missing topic returns null unless bCreate is set; in that case the profile editor
		// loads it.
		if (topicInfo == null)
		{
			if (!bCreate)
			{
				return null;
			}
		}
		UserProfileManager manager = new UserProfileManager(
			service.getUserData(), null, service);
		manager.init();
		UserProfileEditor upEditor = manager.getProfileEditor();

		// Return a local copy, the original will update
		// the actual topic
		topicInfo = upEditor.loadTopicInfo(topic);
		// A copy is returned so callers can change it without touching the profile's own
		// TopicInfo.
		TopicInfo cp = new TopicInfo();
		cp.copy(topicInfo);
		return cp;
	}

	/**
	* Perform initialization of frequently used environment
	* variables
	*
	*/
	public void loadEnvironmentVars() throws ServiceException, DataException
	{
		m_service.doCodeEx("loadEnvironmentVars", this);

		String searchRecursiveContent = SharedObjects.getEnvironmentValue("CollectionSearchRecursiveContent");
		String inhibitUpdateMeta = SharedObjects.getEnvironmentValue("CollectionInhibitUpdateMeta");

		m_binder.putLocal("CollectionSearchRecursiveContent",
			(searchRecursiveContent == null) ? "false" : searchRecursiveContent);

		m_binder.putLocal("CollectionInhibitUpdateMeta",
			(inhibitUpdateMeta == null) ? "" : inhibitUpdateMeta);
	}

	/**
	* Remove a value from the localdata
	*
	*/
	public void removeValue() throws ServiceException, DataException
	{
		Vector v = m_currentAction.getParams();
		for (int i = 0; i < v.size(); i++)
		{
			m_binder.removeLocal((String)v.elementAt(i));
		}
	}

	/**
	* Retain only needed values in the localdata
	*
	*/
	public void retainValue() throws ServiceException, DataException
	{
		Properties newLocal = new Properties();
		Vector v = m_currentAction.getParams();
		for (int i = 0; i < v.size(); i++)
		{
			String key = (String)v.elementAt(i);
			String value = m_binder.getLocal(key);
			if (value != null)
			{
				newLocal.put(key, value);
			}
		}

		// Local data is replaced entirely, so every key not named in the parameters is dropped.
		m_binder.setLocalData(newLocal);
	}

	/**
	* Remove all fields that are prefixed, then copy them
	* back without the prefix.
	*
	* parameter strPrefix
	* @throws ServiceException
	* @throws DataException
	*/
	public void removePrefixes() throws ServiceException, DataException
	{
		String strPrefix = m_currentAction.getParamAt(0);
		// The clone is changed while the original is enumerated. A stripped key overwrites an
		// existing key of the same name; for example, "x_a" replaces "a".
		Properties updatedLocalData = (Properties)m_binder.getLocalData().clone();
		Enumeration e = m_binder.getLocalData().propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			if (key.startsWith(strPrefix))
			{
				updatedLocalData.remove(key);
				updatedLocalData.put(key.substring(strPrefix.length()), m_binder.getLocal(key));
			}
		}

		m_binder.setLocalData(updatedLocalData);
	}


	/**
	* Copy a local value, to preserve it
	* parameters are pairs of source and destination names
	* @throws ServiceException
	* @throws DataException
	*/
	public void copyLocalValues() throws ServiceException, DataException
	{
		// Parameters come in pairs of source and destination. A missing source leaves the
		// destination unchanged.
		for (int i = 0; i < m_currentAction.getNumParams(); i+=2)
		{
			String value = m_binder.getLocal(m_currentAction.getParamAt(i));
			if (value != null)
			{
				m_binder.putLocal(m_currentAction.getParamAt(i+1), value);
			}
		}
	}

	/**
	* Load a result template into the localdata
	*
	* parameter template name
	* @throws ServiceException
	* @throws DataException
	*/
	public void loadTemplate() throws ServiceException, DataException
	{
		String strTemplate = m_currentAction.getParamAt(0);

		SharedPageMergerData.loadResultTemplateData(strTemplate, m_binder.getLocalData());
	}

	/**
	* Execute a service on each line in a resultset
	*
	* first parameter -> resultSetName
	* second parameter -> serviceName
	* third parameter -> bStopOnError
	* fourth parameter -> bPassBlank
	* fifth parameter -> where clause
	* @throws ServiceException
	* @throws DataException
	*/
	public void executeOnEach() throws ServiceException, DataException
	{
		Vector vErrors = null;
		String strResultSet = m_currentAction.getParamAt(0);
		String strService = m_currentAction.getParamAt(1);
		boolean bStopOnError = true;
		if (m_currentAction.getNumParams() > 2)
		{
			bStopOnError = getBool(evaluateScript(m_currentAction.getParamAt(2)));
		}
		boolean bPassBlank = false;
		if (m_currentAction.getNumParams() > 3)
		{
			bPassBlank = getBool(m_currentAction.getParamAt(3));
		}
		String strWhere = null;
		if (m_currentAction.getNumParams() > 4)
		{
			strWhere = m_currentAction.getParamAt(4);
		}

		// Save current environment so they don't interupt
		Properties orig = (Properties)m_binder.getLocalData().clone();

		// For each row in resultSet, process a service
		DataResultSet rs = new DataResultSet();
		{
			ResultSet origrs = m_binder.getResultSet(strResultSet);
			if (origrs == null)
			{
				return;
			}
			origrs.first();
			// The rows are copied into a DataResultSet because the called services may replace or
			// move the binder's result sets during the loop.
			rs.copy(origrs);
		}
		rs.first();

		boolean bError = false;

		// Save all ResultSets
		Map saveResultSets = new HashMap(m_binder.getResultSets());

		if (!rs.isEmpty())
		{
			do
			{
				// Setup the environment for the binder call
				if (bPassBlank)
				{
					m_binder.setLocalData(new Properties());
				}
				else
				{
					m_binder.setLocalData((Properties)orig.clone());
				}

				Properties p = getLocalizedProperties(getProperties(rs));

				CollectionHelper.merge(m_binder.getLocalData(), p);

				String result;
				// A null or empty result of the where script still runs the service. Only a
				// non-empty result that converts to false skips the row, and continue still
				// advances through rs.next().
				if ((strWhere != null) && ((result = evaluateScript(strWhere)) != null) &&
					(result.length() != 0) && !getBool(result))
				{
					continue;
				}

				// Execute the command
				try
				{
					executeCommand(strService, m_binder, true, false);
				}
				catch (ServiceException e)
				{
					bError = true;
					if (bStopOnError)
					{
						m_service.createServiceExceptionEx(null, e.getMessage(), e.m_errorCode);
					}
					else
					{
						Report.error(null, "csMultipleServiceError", e);
						if (vErrors == null)
						{
							vErrors = new Vector();
						}
						if (e != null)
						{
							vErrors.addElement(e);
						}
					}
				}
			} while (rs.next());
		}

		// Restore the resultsets, add our modified back in
		m_binder.setResultSets(saveResultSets);
		rs.first();
		m_binder.addResultSet(strResultSet, rs);

		// Restore the original Binders environment
		m_binder.setLocalData(orig);

		if (bError)
		{
			String strRetError = "!csCollectionOneOrMore";
			if (vErrors != null)
			{
				strRetError += "\n\n";
				for (int i = 0; i < vErrors.size(); i++)
				{
					strRetError += ((ServiceException)vErrors.elementAt(i)).getMessage();
					if (i < vErrors.size()-1)
					{
						// Messages are joined with a separator. Two errors A and B give
						// "!csCollectionOneOrMore\n\nA,!csEmpty\nB".
						strRetError += ",!csEmpty\n";
					}
				}
			}
			m_service.createServiceException(null, strRetError);
		}

	}

	/**
	 * Initialize a service and attempt to run the actions.
	 */
	protected Service executeCommand(String cmd, DataBinder binder,
		boolean bSecure, boolean bCopyParentData)
		throws DataException, ServiceException
	{
		ServiceData serviceData = ServiceManager.getFullService(cmd);
		if (serviceData == null)
		{
			m_service.createServiceException(null,
				LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd));
		}
		// Use the same localization settings as the parent binder
		binder.m_checkLocalLocalization = m_binder.m_checkLocalLocalization;
		binder.m_localeDateFormat = m_binder.m_localeDateFormat;
		binder.m_blDateFormat = m_binder.m_blDateFormat;
		Service service = ServiceManager.createService(serviceData.m_classID,
			m_workspace, null, binder, serviceData);
		if (bCopyParentData)
		{
			service.copyShallow(m_service);
			service.setBinder(binder);
		}

		// Keep track of the number of services running
		Integer count = (Integer)m_service.getCachedObject("serviceCount");
		if (count == null)
		{
			count = new Integer(0);
		}

		// increase count
		count = new Integer(count.intValue() + 1);
		service.setCachedObject("serviceCount", count);

		Hashtable hashtable = (Hashtable)m_service.getCachedObject("sharedObjects");
		if (hashtable != null)
		{
			service.setCachedObject("sharedObjects", hashtable);
		}
		// Children share the parent's sharedObjects table and condition variables, so values set
		// by a child are visible to the parent.
		service.setCachedObject("ConditionVariables", m_service.getCachedObject("ConditionVariables"));
		service.setSendFlags(true, true);
		service.initDelegatedObjects();

		// Set locale and timezone to be the same as in parent service
		service.setCachedObject("UserLocale", m_service.getCachedObject("UserLocale"));
		service.setCachedObject("UserTimeZone", m_service.getCachedObject("UserTimeZone"));
		Object objUserDateFormat = m_service.getCachedObject("UserDateFormat");
		if (objUserDateFormat == null)
		{
			objUserDateFormat = m_service.getClientDateFormat();
		}
		if (objUserDateFormat != null)
		{
			service.setCachedObject("UserDateFormat", objUserDateFormat);
		}
		String strUserDateFormat = m_binder.getLocal("UserDateFormat");
		if (strUserDateFormat != null)
		{
			binder.putLocal("UserDateFormat", strUserDateFormat);
		}
		if (bSecure)
		{
			service.setUserData(m_service.getUserData());

			// Performm security checks
			service.globalSecurityCheck();
		}
		service.preActions();

		boolean bError = false;
		// Execute the actions
		try
		{
			service.doActions();

			// a negative StatusCode is treated as an error
			String strCode = binder.getLocal("StatusCode");
			if (strCode != null)
			{
				// Actions can report failure without throwing, so a negative StatusCode left in
				// the binder is turned into an exception here.
				int statusCode = NumberUtils.parseInteger(strCode, -1);
				if (statusCode < 0)
				{
					throw new ServiceException(binder.getLocal("StatusMessage"));
				}
			}
		}
		catch (ServiceException e)
		{
			bError = true;
			m_service.setCachedObject("CurrentRequestError", e);
			// Give a filter a chance to customize the exception.

			m_service.executeFilter("onServiceRequestError");
			String strCode = binder.getLocal("StatusCode");
			// The filter may rewrite StatusCode. Non-negative codes and -64, -65 and -66 (the
			// codes a filter uses to end the request) swallow the error, and execution continues
			// with postActions.
			int statusCode = NumberUtils.parseInteger(strCode, -1);
			// non-negative codes and the filter codes -64, -65 and -66 are not rethrown
			if (statusCode < 0 && statusCode != -64 && statusCode != -65 && statusCode != -66)
			{
				if (e.m_errorCode != -1)
				{
					// The child's error code is copied onto the parent binder before rethrowing,
					// so the parent reports the same status.
					m_binder.putLocal("StatusCode",String.valueOf(e.m_errorCode));
				}
				throw e;
			}
		}
		service.postActions();

		service.updateSubjectInformation(true);

		if (!bError)
		{
			service.executeFilter("postParseDataForServiceRequest");
			service.executeFilter("onEndServiceRequestActions");
		}

		// if different to primary
		if (m_service.getBinder() != binder)
		{
			service.cleanUp(bError);
		}
		else
		{
			InternetFunctions.sendMailInQueue(service);
		}
		return service;
	}

	/**
	* Execute a command
	*
	* @throws ServiceException
	* @throws DataException
	*/
	public void doService() throws ServiceException, DataException
	{
		String command = null;
		try
		{
			command = m_service.getPageMerger().evaluateScript(
				m_currentAction.getParamAt(0));
		}
		catch(Exception e)
		{
			m_service.createServiceException(null, e.getMessage());
		}
		finally
		{
			CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
		}

		// "NULL" or a blank evaluated command means there is nothing to run.
		if (command.equals("NULL") || (command.trim().length() == 0))
		{
			return;
		}

		boolean mergeBinder = false;
		boolean changeBinder = false;
		boolean passBlank = false;
		boolean valuesAdded = false;
		boolean ignoreError = false;
		DataBinder db;
		if (m_currentAction.getNumParams() > 1)
		{
			// Parameters are: 1 mergeBinder, 2 changeBinder, 3 passBlank, 4 valuesAdded, 5
			// ignoreError, and from 6 on, pairs of key and value scripts.
			Vector v = m_currentAction.getParams();

			mergeBinder = getBool((String)v.elementAt(1));
			if (m_currentAction.getNumParams() > 2)
			{
				changeBinder = getBool((String)v.elementAt(2));
			}
			if (m_currentAction.getNumParams() > 3)
			{
				passBlank = getBool((String)v.elementAt(3));
			}
			if (m_currentAction.getNumParams() > 4)
			{
				valuesAdded = getBool((String)v.elementAt(4));
			}
			if (m_currentAction.getNumParams() > 5)
			{
				ignoreError = getBool((String)v.elementAt(5));
			}

			Properties values = new Properties();
			if (valuesAdded)
			{
				for (int i = 6; i < v.size(); i+=2)
				{
					String key = null;
					String value = null;
					try
					{
						String v1 = (String)v.elementAt(i);
						String v2 = (String)v.elementAt(i+1);
						key = m_service.getPageMerger().evaluateScript(v1);
						value = m_service.getPageMerger().evaluateScript(v2);
					}
					catch(Exception e)
					{
						m_service.createServiceException(null, e.getMessage());
					}
					finally
					{
						CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
					}
					values.put(key, value);
				}
			}

			db = m_binder;
			if (changeBinder)
			{
				db = m_binder;
			}

			if (mergeBinder)
			{
				// With mergeBinder the service runs on a shallow copy with cloned local data, and
				// only that local data is merged back into the parent afterward.
				db = m_binder.createShallowCopy();
				db.setLocalData((Properties)m_binder.getLocalData().clone());
			}

			if (passBlank)
			{
				// Without mergeBinder, db is the parent binder, so passBlank clears the parent's
				// own local data.
				db.setLocalData(new Properties());
			}

			CollectionHelper.merge(db.getLocalData(), values);
		}
		else
		{
			db = m_binder;
		}

		if ((command != null) && (command.trim().length() > 0))
		{
			try
			{
				Service cmdSvc = executeCommand(command, db, true, false);
				cmdSvc.getPageMerger().releaseAllTemporary();
				if (mergeBinder)
				{
					CollectionHelper.merge(m_binder.getLocalData(), db.getLocalData());
				}
			}
			catch(ServiceException e)
			{
				if (!ignoreError)
				{
					throw e;
				}
				else
				{
					// When an error is ignored, the StatusCode is removed so the parent request is
					// not reported as failed.
					m_binder.removeLocal("StatusCode");
					System.out.println("Surpressing (" + e.getMessage() + ")");
				}
			}
		}
	}

	/**
	* Evaluate a script
	*
	* @throws ServiceException
	* @throws DataException
	*/
	protected String evaluateScript(String str)  throws ServiceException, DataException
	{
		return evaluateScript(str, null);
	}


	/**
	* Evaluate a script
	*
	* @throws ServiceException
	* @throws DataException
	*/
	protected String evaluateScript(String str, Properties p)  throws ServiceException, DataException
	{
		if (str == null)
		{
			return "";
		}
		Properties old = m_binder.getLocalData();
		try
		{
			// The caller's local data is swapped in only for the evaluation and put back on
			// return or failure.
			if (p != null)
			{
				m_binder.setLocalData(p);
			}

			String result = m_service.getPageMerger().evaluateScriptReportError(str);
			m_binder.setLocalData(old);
			return result;
		}
		catch(Exception ex)
		{
			m_binder.setLocalData(old);
			throw new ServiceException(ex.getMessage());
		}
		finally
		{
			// Temporary page-merger objects are released after each evaluation unless IsScript is
			// set to "1".
			if (SharedObjects.getEnvironmentValue("IsScript") != null)
			{
				if (!SharedObjects.getEnvironmentValue("IsScript").equals("1"))
				{
					m_service.getPageMerger().releaseAllTemporary();
				}
			}
			else
			{
				m_service.getPageMerger().releaseAllTemporary();
			}
		}
	}

	/**
	* Evaluate a Properties
	*
	* @throws ServiceException
	* @throws DataException
	*/
	protected Properties evaluateScript(Properties p) throws ServiceException, DataException
	{
		Properties meta = new Properties();

		Enumeration e = p.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = p.getProperty(key);

			meta.put(key, evaluateScript(value));
		}
		return meta;
	}


	/**
	* Trigger a login prompt when the user is to be changed
	*
	* @throws ServiceException
	* @throws DataException
	*/
	public void relogin() throws ServiceException, DataException
	{
		String user = m_binder.getLocal("changeFromUser");
		UserData userData = m_service.getUserData();
		String curUser = "anonymous";
		if (userData != null)
		{
			curUser = userData.m_name;
		}

		// A login prompt appears when the request names the current user as changeFromUser, or
		// names a different user as changeToUser. A request without user data counts as anonymous.
		if ((user != null) && user.equals(curUser))
		{
			m_service.setPromptForLogin(true);
		}
		user = m_binder.getLocal("changeToUser");
		if ((user != null) && !user.equals(curUser))
		{
			m_service.setPromptForLogin(true);
		}
	}


	/**
	* Build a resultSet with name strResultSet, keyed by common key specified
	* and filled with the columns that follow
	* Create localdata of format fieldName1...fieldNameN where N is the
	* number of values.
	*
	* @param strResultSet output resultset
	* @param key common key
	* @param fieldName1 ...  field names
	*
	* @throws ServiceException
	* @throws DataException
	*/
	public void buildResultSet() throws ServiceException, DataException
	{
		if (m_currentAction.getNumParams() > 1)
		{
			String strResultSet = m_currentAction.getParamAt(0);
			String strKey = m_currentAction.getParamAt(1);
			Vector fields = new Vector();
			if (m_currentAction.getNumParams() > 2)
			{
				for (int i = 2; i < m_currentAction.getNumParams(); i++)
				{
					fields.addElement(m_currentAction.getParamAt(i));
				}
			}

			DataResultSet drs = new DataResultSet(CollectionHelper.toStringArray(fields));

			// Row numbers start at 0, and reading stops at the first j where the first field name
			// has no value. A row is added only when the key value converts to true, and any other
			// missing fields become "".
			for (int j = 0;; j++)
			{
				String testval = m_binder.getLocal((String)fields.elementAt(0) + j);
				if (testval == null)
				{
					break;
				}
				String key = m_binder.getLocal(strKey + j);
				boolean bKey = false;
				if(key == null || key.length() == 0)
				{
					bKey = false;
				}
				else
				{
					bKey = getBool(key);
				}

				if (bKey)
				{
					Vector row = new Vector();
					for (int i = 0; i < fields.size(); i++)
					{
						String value = m_binder.getLocal((String)fields.elementAt(i) + j);
						if (value != null)
						{
							row.addElement(value);
						}
						else
						{
							row.addElement("");
						}
					}
					drs.addRow(row);
				}
			}
			m_binder.addResultSet(strResultSet, drs);
		}
	}

	/**
	* Return the maximum number of result
	*
	* @return max result
	*/
	protected int getMaxResults()
	{
		return NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("MaxResults"),200);
	}

	/**
	* Return the maximum number of marked folder results
	*
	* @return max folder result
	*/
	public int getMaxMarkedFolderResults()
	{
		return NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("MaxMarkedFoldersReturned"),200);
	}

	/**
	* Retrieve the single wildcard character for the database
	* specified
	*
	* @return wildcard character
	*/
	protected char getSingleWildcard()
	{
		String wildcards =  SharedObjects.getEnvironmentValue("DatabaseWildcards");
		// Index 0 of DatabaseWildcards is the multiple wildcard and index 1 is the single one; for
		// example, "%_" gives '%' and '_'.
		return wildcards.charAt(1);
	}


	/**
	* Retrieve the multiple wildcard character for the database
	* specified
	*
	*
	* @return wildcard character
	*/
	protected char getMultipleWildcard()
	{
		String wildcards =  SharedObjects.getEnvironmentValue("DatabaseWildcards");
		return wildcards.charAt(0);
	}

	/**
	* Convert a string to a boolean
	*
	*
	* @return the boolean value, or bDefault if str is null
	*/
	public static boolean getBool(String str, boolean bDefault)
	{
		if (str == null)
		{
			return bDefault;
		}
		return StringUtils.convertToBool(str, bDefault);
	}

	public static boolean isForceSecurityEnabled(Properties props)
	{
		String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
		if (forceSecurityField == null)
		{
			return false;
		}
		// A missing force-security property counts as false.
		return getBool(props.getProperty(forceSecurityField, "false"));
	}

	/**
	* Convert a string to a boolean
	*
	*
	* @return the boolean value, or false if str is null
	*/
	public static boolean getBool(String str)
	{
		return getBool(str, false);
	}

	/**
	* Get the result set name from the first action parameter,
	* or else from the resultSetName local value
	*
	*
	* @return the result set name, or strDefault if none is given
	*/
	protected String getRequestResultSetName(String strDefault)
	{
		Vector params = null;
		if (m_service.getCurrentAction() != null)
			params = m_service.getCurrentAction().getParams();

		String strRS = null;
		// An action parameter takes precedence over the resultSetName local value.
		if (params != null && params.size() > 0)
			strRS = (String)params.elementAt(0);
		else
			strRS = m_binder.getLocal("resultSetName");

		if (strRS == null)
		{
			return strDefault;
		}
		return strRS;
	}

	/**
	* Check server to see if we should use entitysecurity
	*  @return
	*/
	static boolean useEntitySecurity()
	{
		return SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false);
	}

	/**
	* Check server to see if we should use collaboration
	*
	*  @return
	*/
	static boolean useCollaboration()
	{
		return SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
	}



	/**
	* Display a DataBinder for debugging purposes
	*
	* @param db DataBinder
	*/
	public static void displayBinder(DataBinder db) throws ServiceException, DataException
	{
		System.out.println("Hash " + db.hashCode());

		System.out.println("\nEnvironment: ");
		System.out.println(db.getEnvironment());
		System.out.println("\nLocaldata: ");
		System.out.println(db.getLocalData());
		Enumeration e = db.getResultSetList();
		while (e.hasMoreElements())
		{
			String strResultSet = (String)e.nextElement();
			ResultSet rs = db.getResultSet(strResultSet);
			System.out.println("\nName: " + strResultSet);

			displayResultSet(rs);
		}
	}

	/**
	* Display a row
	*
	* @param rs ResultSet
	*/
	public static void displayResultSetRow(ResultSet rs) throws DataException
	{
		System.out.print("<");
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			if (i != 0)
			{
				System.out.print(",");
			}

			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);

			String value = "";
			// 5 is the date field type
			if(fi.m_type == 5)
			{
				Date date = rs.getDateValue(i);
				if (date != null)
				{
					value = date.toString();
				}
			}
			else
			{
				value = rs.getStringValue(i);
			}
			if (value != null && value.length() != 0)
			{
				System.out.print(value);
			}
		}
		System.out.println(">");
	}

	/**
	* Display field names in a resultset
	*
	* @param rs ResultSet
	*/
	public static void displayResultSetFields(ResultSet rs) throws DataException
	{
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			System.out.print(fi.m_name + " ");
		}
		System.out.println("");
	}

	/**
	* Display a ResultSet
	*
	* @param rs ResultSet
	*/
	public static void displayResultSet(ResultSet rs) throws DataException
	{
		if (rs != null)
		{
			System.out.println("ResultSet Exists");

			displayResultSetFields(rs);

			if (!rs.isEmpty() && rs.first())
			{
				do
				{
					displayResultSetRow(rs);
				} while (rs.next());
				rs.first();
			}
		}
		else
		{
			System.out.println("ResultSet Null");
		}
	}

	/**
	* Return a ResultSet through a straight sql query
	*
	* @param query
	* @return
	* @throws DataException
	*/
	public ResultSet getResultSetSQL(String query) throws DataException
	{
		ResultSet rs = m_workspace.createResultSetSQL(query);
		m_binder.attemptRawSynchronizeLocale(rs);
		return rs;
	}


	/**
	* Build a single row DataResultSet from a Properties object
	*
	* @param p - a Properties object
	* @return
	*/
	public static ResultSet getResultSet(Properties p)
	{
		// A single-row set is built whose column order follows the key enumeration of p.
		String[] columns = new String[p.size()];

		Vector vValues = new Vector();

		Enumeration e = p.keys();
		int i = 0;
		while (e.hasMoreElements())
		{
			columns[i] = (String)e.nextElement();
			vValues.add(p.get(columns[i]));
			i++;
		}
		DataResultSet drs = new DataResultSet(columns);

		drs.addRow(vValues);

		return drs;
	}

	/**
	* Create a properties object from the current row of a resultset
	*
	* @param rs ResultSet
	*/
	public static Properties getProperties(ResultSet rs) throws DataException
	{
		return getPropertiesEx(rs, false);
	}
		/**
	* Cache for int fields metadef states showing whether zero should be saved or not
	*/
	private static Hashtable AllowZeroIntMFCache = new Hashtable();

	/**
	* Whether a int field allows saving of zero values or not
	* @param fieldName name of field to check
	* @return Whether or not int field can save a zero value
	* @throws DataException
	*/
	public static boolean intFieldAllowsZeroValue(String fieldName) throws DataException
	{
		long curtime = System.currentTimeMillis();

		// Each cache entry is an array holding an expiry time in milliseconds and the Boolean
		// answer; an entry is reused only while the current time is before its expiry.
		Object [] cacheObject = (Object[]) AllowZeroIntMFCache.get(fieldName);
		if (cacheObject != null && curtime < ((Long)cacheObject[0]).longValue())
		{
			return ((Boolean)cacheObject[1]).booleanValue();
		}

		boolean isZeroAllowed = true;
		DataBinder binder = new DataBinder();
		binder.putLocal("dName",fieldName);

		Provider provider = Providers.getProvider("SystemDatabase");
		Workspace ws = (Workspace) provider.getProvider();
		ResultSet rset = ws.createResultSet("Qmetadef",binder);
		if (rset != null && rset.first() )
		{
			// A field that is not an option list always allows zero. For an option list, zero is
			// allowed only when "0" appears in the internal column of the list's view values.
			isZeroAllowed = rset.getStringValueByName("dIsOptionList").equals("0");
			if (!isZeroAllowed)
			{
				String optionlistkey = rset.getStringValueByName("dOptionListKey");
				if (optionlistkey != null)
				{
					SchemaViewData view =  (new SchemaHelper()).getView(optionlistkey);
					if (view != null)
					{
						DataResultSet viewvaluesRs = (DataResultSet)view.getAllViewValues();
						String internalColumn = view.get("schInternalColumn");
						String zero = ResultSetUtils.findValue(viewvaluesRs, internalColumn,"0", internalColumn);
						isZeroAllowed = (zero != null);
					}

				}

			}

		}
		cacheObject = new Object [2];
		int allowsZeroCacheMaxItemAge = SharedObjects.getTypedEnvironmentInt(
			"MetaFieldAllowsZeroCacheMaxItemAgeInMinutes", 10, 19, 19);

		// The configured age is in minutes and is turned into milliseconds here; a setting of 10
		// gives 10 * 60 * 1000 = 600000 ms added to the current time.
		long maxItemAgeMillis = allowsZeroCacheMaxItemAge * 60L * 1000L;
		cacheObject[0] = new Long(maxItemAgeMillis + curtime);
		cacheObject[1] = new Boolean(isZeroAllowed);
		AllowZeroIntMFCache.put(fieldName,cacheObject);
		return isZeroAllowed;
	}

	/**
	* Create a properties object from the current row of a resultset
	*
	* @param rs ResultSet
	* @param forceStringOnly force all values to string
	*/
	public static Properties getPropertiesEx(ResultSet rs, boolean forceStringOnly) throws DataException
	{
		Properties ht = new Properties();

		// An empty result set gives empty Properties rather than reading a row.
		if (rs.isEmpty())
		{
			return ht;
		}

		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			rs.getIndexFieldInfo(i, fi);
			// 3 is the int field type
			if(fi.m_type == 3)
			{
				String str = rs.getStringValue(i);

				if (str != null)
				{
					// Do not output a zero value for int field which does not allow it
					// The trouble is this could be a metadata int field or one of our
					// system well defined or not ones. There is no reliable way of determining
					// among them, so assume anything starting with x and is an int field is a metadata field
					// then apply the zero value filter
					if(str.equals("0") && fi.m_name.startsWith("x") && !intFieldAllowsZeroValue(fi.m_name))

					{
						ht.put(fi.m_name, "");
					}
					else
						ht.put(fi.m_name, str);
				}
			}
			// 5 is the date field type
			else if(fi.m_type == 5)
			{
				if (forceStringOnly)
				{
					String str = rs.getStringValue(i);
					if (str != null)
					{
						ht.put(fi.m_name, str);
					}
					else
					{
						ht.put(fi.m_name, "");
					}

				}
				else
				{
					Date date = rs.getDateValue(i);
					if (date != null)
					{
						ht.put(fi.m_name, date);
					}
					else
					{
						ht.put(fi.m_name, "");
					}
				}
			}
			else
			{
				String str = rs.getStringValue(i);
				if (str != null)
				{
					ht.put(fi.m_name, str);
				}
				else
				{
					ht.put(fi.m_name, "");
				}
			}
		}
		return ht;
	}

	public Properties getLocalizedProperties(Properties htin)
	{
		return getLocalizedProperties(htin, m_service);
	}

	public static IdcDateFormat getServiceDateFormat(Service service)
	{
		// 3 selects the date format locale resource
		return (IdcDateFormat)service.getLocaleResource(3);
	}


	public static Properties getLocalizedProperties(Properties htin, Service service)
	{
		return getLocalizedProperties(htin, service, true);
	}

	public static Properties getLocalizedProperties(Properties htin, Service service, boolean userLocale)
	{
		IdcDateFormat idf = null;
		if (userLocale)
		{
			idf =  getServiceDateFormat(service);
		}
		else
		{
			idf =  LocaleResources.m_odbcFormat;
		}

		Properties ht = new Properties();
		Enumeration e = htin.keys();
		while (e.hasMoreElements())
		{
			Object key = e.nextElement();
			Object value = htin.get(key);
			// Dates are formatted with the user's format, or with the ODBC format when userLocale
			// is false. A Date key is left out when no format is available.
			if (value instanceof Date)
			{
				Date date = (Date)value;
				if (idf != null)
				{
					ht.put(key, idf.format(null, date, null, 0).toString());
				}
			}
			else
			{
				ht.put(key, value);
			}
		}
		return ht;
	}


	/**
	* Double single quotes so a value can sit inside an SQL string literal.
	*/
	private static String escapeSqlValue(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

  	public String getDBConfigValue( String section, String name, String appVersionCreated ) throws DataException
  	{
  		if ( m_workspace == null )
  		{
  			return null;
  		}

  		String query = "SELECT dValue FROM Config " +
  			"WHERE dSection='" + escapeSqlValue(section) + "' AND dName='" + escapeSqlValue(name);

  		// Without a version, dVersion is not constrained, and the first matching row's value is
  		// returned.
  		if ( appVersionCreated != null )
  		{
  			query += "' AND dVersion='" + escapeSqlValue(appVersionCreated);
  		}

  		query += "'";

  		ResultSet rset = m_workspace.createResultSetSQL( query );

  		if ( rset.isRowPresent() )
  		{
  			return ResultSetUtils.getValue( rset,"dValue" );
  		}

  		return null;
  	}

  	public void setDBConfigValue( String section, String name, String appVersionCreated, String value )  throws DataException
  	{
  		if ( m_workspace == null )
  		{
  			// database not set, cannot query db
  			throw new DataException( "!csUnableToSetConfigNoDatabase" );
  		}

  		String insertSQL, deleteSQL;

  		// The existing row is deleted before the insert, so each section, name and version keeps a
  		// single row.
  		String v = getDBConfigValue( section, name, appVersionCreated );

  		if ( v != null )
  		{
  			deleteSQL = "DELETE from Config WHERE dSection='" + escapeSqlValue(section) + "'" +
  				" AND dName='" + escapeSqlValue(name) + "' AND dVersion='" + escapeSqlValue(appVersionCreated) + "'";
  			m_workspace.executeSQL( deleteSQL );
  		}

  		insertSQL = "INSERT INTO Config (dSection, dName, dVersion, dValue) " +
  			"values ('"+escapeSqlValue(section)+"', '"+escapeSqlValue(name)+"', '"
  			+escapeSqlValue(appVersionCreated)+"', '"+escapeSqlValue(value)+"')";

  		m_workspace.executeSQL( insertSQL );
  	}

  	public Set getTableMetaSet(String table, boolean ignoreCase) throws DataException
  	{
 		// make a cached list
  		String objName = "collections.HelperHandlerFieldNameSet" + (ignoreCase ? "CaseIgnore" : "CaseSensitive");
		Set set = (Set)SharedObjects.getObject(objName, table);

		if (set == null)
		{
			Vector fi = getTableFieldInfo(m_service.getWorkspace(), table);
			set = (ignoreCase) ? (Set)new TreeSet(String.CASE_INSENSITIVE_ORDER) : new HashSet();
			for (int i = 0; i < fi.size(); i++)
			{
				set.add(CollectionStructure.getRealName(((FieldInfo)fi.elementAt(i)).m_name));
			}

			SharedObjects.putObject(objName, table, set);
		}

		return set;
  	}


  	public Vector getTableFieldInfoCopy(String name) throws DataException
  	{
  		Vector list = (Vector)SharedObjects.getObject("collections.HelperHandlerFieldInfoList", name);

		if (list == null)
		{
			list = getTableFieldInfo(m_service.getWorkspace(), name);
			SharedObjects.putObject("collections.HelperHandlerFieldInfoList", name, list);
		}
		Vector nlist = new Vector();
		for (int i = 0; i < list.size(); i++)
		{
			FieldInfo fi = (FieldInfo)list.elementAt(i);
			nlist.addElement(fi);
		}

		return nlist;
  	}

  	private static Vector getTableFieldInfo(Workspace ws, String name) throws DataException
  	{
		// The condition matches no rows, so only the column metadata is read.
		String query = "SELECT * FROM " + name + " WHERE 0=1";
		ResultSet rs = ws.createResultSetSQL(query);
		Vector list = new Vector();
		if (rs != null)
		{
			for (int i = 0; i < rs.getNumFields(); i++)
			{
				FieldInfo fi = new FieldInfo();
				rs.getIndexFieldInfo(i, fi);
				list.addElement(fi);
			}
		}
		return list;
  	}

  	/**
	* Filter the source result set into the destination result set
	* using a ResultSetFilter on the given index and id columns
	*/
	public void max() throws DataException
	{
		String strSrc = m_currentAction.getParamAt(0);
		String strDst = m_currentAction.getParamAt(1);
		String strIndex = m_currentAction.getParamAt(2);
		String strID = m_currentAction.getParamAt(3);

		ResultSetFilter filter = new ResultSetFilter(m_binder.getResultSet(strSrc), strIndex, strID);
		m_binder.addResultSet(strDst, filter.filter(null, null));
	}

	public void getLatestIDRevInfo() throws DataException, ServiceException
	{
		DocCommonHandler dch = new DocCommonHandler();
		dch.init(m_service);
		dch.setCurrentAction(m_currentAction);
		dch.getLatestIDRevInfo();
	}

	public void setStatusReason(String statusReason)
	{
		m_binder.putLocal("StatusReason", statusReason);
	}

	/**
	 * Return a short string describing the service and user
	 * of this handler
	 *
	 * @return string describing the subhandler
	 */
	public String toStringSimple()
	{
		return (m_service == null) ? "": "SERVICE: "+m_service.getServiceData().m_name + 
			"    user=" + ((m_service.getUserData() == null) ? "null" :  m_service.getUserData().m_name);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 96343 $";
	}
}
