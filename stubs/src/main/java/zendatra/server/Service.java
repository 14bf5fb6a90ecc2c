/* Stand-in for the host's zendatra.server.Service: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.filestore.*;
import zendatra.shared.*;

/**
 * A request being served: its binder, workspace, user, handlers and actions. doActions runs the
 * actions of the service definition in order: 1/5 query into a result set (first parameter =
 * result set name), 2 execute a query, 3 public no-argument Java method on the service or on one of
 * its handlers, 10 label. Control flags: 2 must exist / touch rows, 0x10 must be empty, 4 begin
 * transaction, 0x80 begin nested transaction, 8 commit, 0x40 error code -64.
 */
public class Service implements zendatra.common.ExecutionContext {
	public Service() {
	}
	public DataBinder m_binder;
	public Workspace m_workspace;
	public UserData m_userData;
	public boolean m_isJava;
	public boolean m_isStandAlone;
	public SecurityImplementor m_securityImpl;
	public Object m_httpImplementor;
	public Properties m_conditionVars;
	public IdcLocale m_locale;
	public String m_languageId;
	public String m_pageEncoding;
	public IdcDateFormat m_dateFormat;
	public TimeZone m_timeZone;
	public PageMerger m_pageMerger;
	public Action m_currentAction;
	public String m_currentErrorMsg;
	public ServiceData m_serviceData;
	public ServiceRequestImplementor m_requestImplementor;
	public OutputStream m_output;
	public FileStoreProvider m_fileStore;
	Map m_cachedData = new HashMap();

	/** Handlers in search order (lowest order first, then in the order added). */
	private final List<Object[]> m_handlers = new ArrayList<>();
	private boolean m_handlersCreated;
	private boolean m_sendHeaders = true;
	private boolean m_sendPage = true;
	private boolean m_promptForLogin;

	public void init(Workspace ws, OutputStream out, DataBinder binder, ServiceData sd) throws DataException {
		m_workspace = ws;
		m_output = out;
		m_binder = binder != null ? binder : new DataBinder();
		m_serviceData = sd != null ? sd : new ServiceData();
		m_isJava = m_binder.m_isJava;
		m_timeZone = TimeZone.getDefault();
		m_languageId = "en";
		m_pageEncoding = "UTF-8";
		m_fileStore = new FileStoreProvider();
		conditionMap();
		m_pageMerger = new PageMerger(m_binder, this);
		m_cachedData.put("DataBinder", m_binder);
		m_cachedData.put("PageMerger", m_pageMerger);
	}

	public void initDelegatedObjects() throws DataException, ServiceException {
		if (m_requestImplementor == null) {
			createRequestImplementor();
		}
		if (m_securityImpl == null) {
			m_securityImpl = new StandardSecurity(this);
		}
		if (!m_handlersCreated) {
			createHandlersForService();
		}
	}

	/** Creates the handlers registered for this service's class and its superclasses, then inits each. */
	public void createHandlersForService() throws DataException, ServiceException {
		m_handlersCreated = true;
		List<ServiceHandler> created = new ArrayList<>();
		for (String[] reg : ServiceManager.getHandlerRegistrations(getClass())) {
			if (findHandler(reg[0], false) == null) {
				ServiceHandler h = newHandler(reg[0]);
				insertHandler(h, Integer.parseInt(reg[1]));
				created.add(h);
			}
		}
		for (ServiceHandler h : created) {
			h.init(this);
		}
	}

	public void createRequestImplementor() throws DataException, ServiceException {
		if (m_requestImplementor == null) {
			m_requestImplementor = new ServiceRequestImplementor();
		}
	}

	public ServiceRequestImplementor getRequestImplementor() throws ServiceException {
		if (m_requestImplementor == null) {
			try {
				createRequestImplementor();
			} catch (DataException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		return m_requestImplementor;
	}

	public DataBinder getBinder() {
		return m_binder;
	}

	/** Replaces the binder; the page merger follows it (a page merger shared from another service is replaced by one of this service's own). */
	public void setBinder(DataBinder binder) throws DataException, ServiceException {
		m_binder = binder;
		if (m_pageMerger == null || m_pageMerger.getExecutionContext() != this) {
			m_pageMerger = new PageMerger(binder, this);
		} else {
			m_pageMerger.setDataBinder(binder);
		}
	}

	public Workspace getWorkspace() {
		return m_workspace;
	}

	public UserData getUserData() {
		return m_userData;
	}

	public void setUserData(UserData userData) throws DataException, ServiceException {
		m_userData = userData;
		setCachedObject("UserData", userData);
	}

	public ServiceData getServiceData() {
		return m_serviceData;
	}

	public PageMerger getPageMerger() {
		return m_pageMerger;
	}

	public SecurityImplementor getSecurityImplementor() throws DataException, ServiceException {
		if (m_securityImpl == null) {
			m_securityImpl = new StandardSecurity(this);
		}
		return m_securityImpl;
	}

	public Object getCachedObject(String key) {
		return m_cachedData.get(key);
	}

	public void setCachedObject(String key, Object value) {
		m_cachedData.put(key, value);
		if (key.equals("ConditionVariables") && value instanceof Properties) {
			m_conditionVars = (Properties) value;
		}
	}

	/** 0 = the locale (with its date format), 3 = the client's date format. */
	public Object getLocaleResource(int id) {
		try {
			if (id == 0) {
				if (m_locale == null) {
					IdcLocale system = LocaleResources.getSystemLocale();
					m_locale = system != null ? system : new IdcLocale();
				}
				if (m_locale.m_dateFormat == null) {
					m_locale.m_dateFormat = getClientDateFormat();
				}
				return m_locale;
			}
			if (id == 3) {
				return getClientDateFormat();
			}
		} catch (DataException | ServiceException e) {
			Report.trace("system", "Unable to load locale resource " + id, e);
		}
		return null;
	}

	/** The format set for this service, else the cached UserDateFormat, else the binder's, else the ODBC format. */
	public IdcDateFormat getClientDateFormat() throws DataException, ServiceException {
		if (m_dateFormat != null) {
			return m_dateFormat;
		}
		Object cached = getCachedObject("UserDateFormat");
		if (cached instanceof IdcDateFormat) {
			return (IdcDateFormat) cached;
		}
		if (m_binder != null && m_binder.m_blDateFormat != null) {
			return m_binder.m_blDateFormat;
		}
		return LocaleResources.m_odbcFormat;
	}

	public void setClientDateFormat(IdcDateFormat format) throws DataException, ServiceException {
		m_dateFormat = format;
	}

	public String determineUser() throws ServiceException {
		if (m_userData != null) {
			return m_userData.m_name;
		}
		String user = m_binder == null ? null : m_binder.getLocal("dUser");
		return user != null && user.length() > 0 ? user : "anonymous";
	}

	/**
	 * SQL condition on dSecurityGroup limiting documents to the groups where the user has at
	 * least the given privilege (1 read, 2 write, 4 delete, 8 admin); "" when nothing is limited.
	 */
	public String determineDocumentWhereClause(UserData userData, int privilege, boolean includeJoins) throws DataException, ServiceException {
		if (userData == null || !getUseSecurity() || SecurityUtils.isUserOfRole(userData, "admin")) {
			return "";
		}
		StringBuilder in = new StringBuilder();
		for (String group : listSecurityGroups()) {
			if (SecurityUtils.determineGroupPrivilege(userData, group) >= Math.max(privilege, 1)) {
				in.append(in.length() == 0 ? "" : ",").append('\'').append(group.replace("'", "''")).append('\'');
			}
		}
		if (in.length() == 0) {
			return "(1=0)";
		}
		return (includeJoins ? "Revisions." : "") + "dSecurityGroup IN (" + in + ")";
	}

	/** The security groups known to the host: option list "securityGroups". */
	List<String> listSecurityGroups() {
		List<String> groups = new ArrayList<>();
		Vector opt = SharedObjects.getOptList("securityGroups");
		if (opt != null) {
			for (Object o : opt) {
				groups.add(String.valueOf(o));
			}
		}
		return groups;
	}

	/** The handler whose class has this name (full or simple), else one whose superclass has it. */
	public ServiceHandler getHandler(String name) {
		ServiceHandler h = findHandler(name, false);
		return h != null ? h : findHandler(name, true);
	}

	private ServiceHandler findHandler(String name, boolean superclasses) {
		for (Object[] slot : m_handlers) {
			Class c = slot[0].getClass();
			for (Class k = superclasses ? c.getSuperclass() : c; k != null && k != Object.class; k = superclasses ? k.getSuperclass() : null) {
				if (k.getName().equals(name) || k.getSimpleName().equals(name)) {
					return (ServiceHandler) slot[0];
				}
			}
		}
		return null;
	}

	public void addHandler(String className, int order) throws DataException, ServiceException {
		if (findHandler(className, false) == null) {
			insertHandler(newHandler(className), order);
		}
	}

	private void insertHandler(ServiceHandler h, int order) {
		int i = 0;
		while (i < m_handlers.size() && ((Integer) m_handlers.get(i)[1]).intValue() <= order) {
			i++;
		}
		m_handlers.add(i, new Object[] {h, Integer.valueOf(order)});
	}

	private ServiceHandler newHandler(String className) throws DataException, ServiceException {
		String name = className.indexOf('.') >= 0 ? className : "zendatra.server." + className;
		Object o = ServiceManager.instantiate(name);
		if (!(o instanceof ServiceHandler)) {
			throw new ServiceException("Class " + name + " is not a service handler.");
		}
		return (ServiceHandler) o;
	}

	public Action getCurrentAction() {
		return m_currentAction;
	}

	public void setCurrentAction(Action action) throws DataException, ServiceException {
		m_currentAction = action;
		if (action != null) {
			setCurrentErrorMsg(action.m_errorMsg);
		}
	}

	/** The action's error message, else the service's. */
	public void setCurrentErrorMsg(String msg) throws DataException, ServiceException {
		m_currentErrorMsg = msg != null && msg.length() > 0 ? msg : m_serviceData == null ? null : m_serviceData.m_errorMsg;
	}

	/** Runs this service whole: security, actions, response; errors are reported in the binder and thrown. */
	public void doRequest() throws ServiceException {
		boolean isError = false;
		try {
			initDelegatedObjects();
			globalSecurityCheck();
			if (executeFilter("prepareDoActions")) {
				preActions();
				doActions();
			}
			postActions();
			updateSubjectInformation(true);
			doResponse(false, null);
		} catch (ServiceException e) {
			isError = true;
			doResponse(true, e);
			throw e;
		} catch (DataException e) {
			isError = true;
			try {
				createServiceException(e, null);
			} catch (ServiceException se) {
				doResponse(true, se);
				throw se;
			}
		} finally {
			cleanUp(isError);
		}
	}

	public void preActions() throws DataException, ServiceException {
		initDelegatedObjects();
	}

	public void doActions() throws ServiceException, DataException {
		ServiceRequestImplementor sri = getRequestImplementor();
		int tranStart = sri.getTranCounter();
		boolean nested = false;
		try {
			for (Object o : m_serviceData.getActionList()) {
				Action action = (Action) o;
				setCurrentAction(action);
				if ((action.m_controlFlag & 4) != 0) {
					sri.beginTransaction(0, this);
				}
				if ((action.m_controlFlag & 0x80) != 0) {
					sri.beginTransaction(1, this);
					nested = true;
				}
				if (action.m_type != 10 && !doAction()) {
					break;
				}
				if ((action.m_controlFlag & 8) != 0) {
					sri.commitTransaction(nested ? 1 : 0, this);
				}
			}
		} catch (DataException e) {
			rollbackOpened(sri, tranStart, nested);
			createServiceException(e, null);
		} catch (ServiceException | RuntimeException e) {
			rollbackOpened(sri, tranStart, nested);
			throw e;
		} finally {
			m_currentAction = null;
		}
		rollbackOpened(sri, tranStart, nested);
	}

	/** Rolls back a transaction this run began and did not commit. */
	private void rollbackOpened(ServiceRequestImplementor sri, int tranStart, boolean nested) throws ServiceException {
		if (sri.getTranCounter() > tranStart) {
			sri.rollbackTransaction(nested ? 1 : 0, this);
			sri.closeTransactionListener(0, this);
		}
	}

	/** Runs m_currentAction; false would stop the remaining actions. */
	public boolean doAction() throws DataException, ServiceException {
		Action a = m_currentAction;
		if (a == null) {
			return true;
		}
		int flags = a.m_controlFlag;
		switch (a.m_type) {
		case 1:
		case 5: {
			ResultSet rs = m_workspace.createResultSet(a.m_function, m_binder);
			if (rs == null) {
				rs = new DataResultSet();
			} else if (a.m_type == 5 && !(rs instanceof DataResultSet)) {
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				rs = drs;
			}
			if (a.getNumParams() > 0) {
				m_binder.addResultSet(a.getParamAt(0), rs);
			}
			boolean empty = rs.isEmpty();
			if ((empty && (flags & 2) != 0) || (!empty && (flags & 0x10) != 0)) {
				createServiceExceptionEx(null, null, (flags & 0x40) != 0 ? -64 : -1);
			}
			return true;
		}
		case 2: {
			long count = m_workspace.execute(a.m_function, m_binder);
			if (count == 0 && (flags & 2) != 0) {
				createServiceExceptionEx(null, null, (flags & 0x40) != 0 ? -64 : -1);
			}
			return true;
		}
		case 3:
			doCode(a.m_function);
			return true;
		case 10:
			return true;
		default:
			throw new ServiceException("Unknown action type " + a.m_type + " for " + a.m_function + " in service " + m_serviceData.m_name + ".");
		}
	}

	/** Runs the public no-argument method of that name on the service, else on the first handler that has it. */
	void doCode(String function) throws DataException, ServiceException {
		Method m = actionMethod(getClass(), function);
		if (m != null) {
			invokeAction(m, this);
			return;
		}
		for (Object[] slot : new ArrayList<>(m_handlers)) {
			ServiceHandler h = (ServiceHandler) slot[0];
			m = actionMethod(h.getClass(), function);
			if (m != null) {
				invokeOnHandler(m, h);
				return;
			}
		}
		throw new ServiceException(LocaleUtils.encodeMessage("csServiceMethodNotFound", null, function, m_serviceData.m_name));
	}

	/** Runs the method of that name on the handlers that come after the given one (its next implementation); none is not an error. */
	public void doCodeEx(String function, ServiceHandler after) throws DataException, ServiceException {
		boolean passed = false;
		boolean known = false;
		for (Object[] slot : m_handlers) {
			known |= slot[0] == after;
		}
		for (Object[] slot : new ArrayList<>(m_handlers)) {
			ServiceHandler h = (ServiceHandler) slot[0];
			if (h == after) {
				passed = true;
				continue;
			}
			if (known && !passed) {
				continue;
			}
			Method m = actionMethod(h.getClass(), function);
			if (m != null) {
				invokeOnHandler(m, h);
				return;
			}
		}
		Report.trace("services", "No further implementation of " + function + " in service " + m_serviceData.m_name, null);
	}

	private void invokeOnHandler(Method m, ServiceHandler h) throws DataException, ServiceException {
		if (h.m_service == null) {
			h.m_service = this;
		}
		h.m_binder = m_binder;
		h.m_workspace = m_workspace;
		h.m_currentAction = m_currentAction;
		invokeAction(m, h);
	}

	private static Method actionMethod(Class c, String name) {
		try {
			Method m = c.getMethod(name);
			return m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) ? null : m;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static void invokeAction(Method m, Object target) throws DataException, ServiceException {
		try {
			if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
				m.setAccessible(true);
			}
			m.invoke(target);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof ServiceException) {
				throw (ServiceException) t;
			}
			if (t instanceof DataException) {
				throw (DataException) t;
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new ServiceException(t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Saves the user's topic changes the actions listed in the binder (numTopics, topicString<i>). */
	public void postActions() throws ServiceException {
		if (m_userData != null && m_binder != null && m_binder.getLocal("numTopics") != null) {
			try {
				UserProfileEditor.applyTopicEdits(m_userData, m_binder);
			} catch (DataException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
	}

	/**
	 * The response is the binder itself; an error defaults its status. A binder asking for the
	 * serialized form (m_isJava false) is also written to the output stream, if the service has one:
	 * a header block ending in a blank line (when headers are sent), then the binder's text form.
	 */
	public void doResponse(boolean isError, ServiceException err) throws ServiceException {
		determineResponsePage(isError);
		if (isError && err != null && m_binder.getLocal("StatusMessage") == null) {
			ServiceManager.putStatus(m_binder, err, this);
		}
		if (m_output != null && m_binder != null && !m_binder.m_isJava && m_sendPage) {
			try {
				Writer w = new OutputStreamWriter(m_output, java.nio.charset.StandardCharsets.UTF_8);
				if (m_sendHeaders) {
					w.write("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
				}
				m_binder.send(w);
				w.flush();
			} catch (IOException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
	}

	/** Returns true when no filter stopped (all returned 0). */
	public boolean executeFilter(String event) throws DataException, ServiceException {
		return PluginFilters.filter(event, m_workspace, m_binder, this) == 0;
	}

	/** Runs the named service as a subservice on this binder and notifies its subjects. */
	public void executeService(String name) throws DataException, ServiceException {
		Service sub = runSubService(name);
		sub.updateSubjectInformation(true);
	}

	public void executeServiceSimple(String name) throws DataException, ServiceException {
		runSubService(name);
	}

	private Service runSubService(String name) throws DataException, ServiceException {
		ServiceData sd = ServiceManager.getService(name);
		if (sd == null) {
			createServiceException(null, LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
		}
		Service sub = ServiceManager.createService(sd.m_classID, m_workspace, m_output, m_binder, sd);
		executeSubServiceCode(sub, false, false);
		return sub;
	}

	/** Runs a subservice inside this request: it shares this service's binder, user, conditions and transactions. */
	public void executeSubServiceCode(Service sub, boolean fromScript, boolean newContext) throws DataException, ServiceException {
		PluginFilters.filter("executeSubServiceCode", m_workspace, m_binder, this);
		ServiceRequestImplementor sri = getRequestImplementor();
		if (newContext) {
			sub.m_workspace = m_workspace;
			sub.setUserData(m_userData);
			sub.m_requestImplementor = sri;
		} else {
			shallowCopySubservice(sub, fromScript);
		}
		int max = SharedObjects.getEnvironmentInt("MaxServiceNesting", 16);
		if (++sri.m_nestingServiceCount > max) {
			sri.m_nestingServiceCount--;
			createServiceException(null, "Subservice " + sub.m_serviceData.m_name + " is nested deeper than " + max + " levels.");
		}
		try {
			sub.initDelegatedObjects();
			sub.preActions();
			sub.doActions();
			sub.postActions();
		} finally {
			sri.m_nestingServiceCount--;
		}
	}

	protected void shallowCopySubservice(Service sub, boolean fromScript) {
		sub.copyShallowFrom(this);
		sub.m_requestImplementor = m_requestImplementor;
		sub.m_output = m_output;
	}

	public void copyShallow(Service src) throws DataException, ServiceException {
		copyShallowFrom(src);
	}

	private void copyShallowFrom(Service src) {
		m_pageMerger = src.m_pageMerger;
		m_workspace = src.m_workspace;
		m_binder = src.m_binder;
		m_userData = src.m_userData;
		m_isJava = src.m_isJava;
		m_isStandAlone = src.m_isStandAlone;
		m_securityImpl = src.m_securityImpl;
		m_httpImplementor = src.m_httpImplementor;
		m_conditionVars = src.m_conditionVars;
		m_locale = src.m_locale;
		m_languageId = src.m_languageId;
		m_pageEncoding = src.m_pageEncoding;
		m_dateFormat = src.m_dateFormat;
		m_timeZone = src.m_timeZone;
		m_cachedData = src.m_cachedData;
	}

	public void createServiceException(Throwable cause, String msg) throws ServiceException {
		createServiceExceptionEx(cause, msg, -1);
	}

	/**
	 * Always throws. The message is msg, else the current action's error message, else the cause's;
	 * a ";ErrorName" suffix picks the code from zendatra.common.Errors. StatusCode and StatusMessage
	 * are put into the binder.
	 */
	public void createServiceExceptionEx(Throwable cause, String msg, int code) throws ServiceException {
		String causeMsg = cause == null ? null : cause.getMessage();
		String m = msg != null && msg.length() > 0 ? msg : m_currentErrorMsg;
		if (m == null || m.length() == 0) {
			m = causeMsg;
		}
		if (m == null || m.length() == 0) {
			m = LocaleUtils.encodeMessage("csUnknownError", null);
		}
		int semi = m.indexOf(';');
		if (semi >= 0) {
			Integer named = errorCode(m.substring(semi + 1).trim());
			if (named != null && code == -1) {
				code = named.intValue();
			}
			m = m.substring(0, semi);
		}
		if (code == -1 && cause instanceof ServiceException && ((ServiceException) cause).m_errorCode < -1) {
			code = ((ServiceException) cause).m_errorCode;
		}
		String text = processMessageSubstitution(m, code != -18 && code != -20);
		ServiceException se = new ServiceException(code, text);
		se.m_errorCode = code;
		if (cause != null && se.getCause() == null) {
			try {
				se.initCause(cause);
			} catch (IllegalStateException e) {
				// the cause is already set
			}
		}
		if (m_binder != null) {
			m_binder.putLocal("StatusCode", String.valueOf(code));
			String status = LocaleResources.localizeMessage(text, this);
			if (causeMsg != null && causeMsg.length() > 0 && !causeMsg.equals(text)) {
				status = status + " " + LocaleResources.localizeMessage(causeMsg, this);
			}
			m_binder.putLocal("StatusMessage", status == null ? text : status);
			m_binder.putLocal("StatusMessageKey", text);
		}
		throw se;
	}

	private static Integer errorCode(String name) {
		try {
			Object v = Errors.class.getField(name).get(null);
			return v instanceof Integer ? (Integer) v : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs the SQL of the data source named by local dataSource (shared table DataSources: name,
	 * query) with the optional whereClause and orderClause, keeping at most MaxQueryRows rows, into
	 * the result set named by resultName (default: the data source name).
	 */
	public void createResultSetSQL() throws DataException, ServiceException {
		String ds = m_binder.getLocal("dataSource");
		DataResultSet sources = SharedObjects.getTable("DataSources");
		String sql = sources == null || ds == null ? null : ResultSetUtils.findValue(sources, "name", ds, "query");
		if (sql == null) {
			createServiceException(null, "Unknown data source '" + ds + "'.");
		}
		String where = m_binder.getLocal("whereClause");
		if (where != null && where.trim().length() > 0) {
			sql = sql + (sql.toUpperCase().contains(" WHERE ") ? " AND (" + where + ")" : " WHERE " + where);
		}
		String order = m_binder.getLocal("orderClause");
		if (order != null && order.trim().length() > 0) {
			sql = sql + (order.trim().toUpperCase().startsWith("ORDER BY") ? " " + order : " ORDER BY " + order);
		}
		ResultSet rs = m_workspace.createResultSetSQL(sql);
		DataResultSet drs = new DataResultSet();
		int max = NumberUtils.parseInteger(m_binder.getLocal("MaxQueryRows"), 0);
		if (max > 0) {
			drs.copy(rs, max);
		} else {
			drs.copy(rs);
		}
		String name = m_binder.getLocal("resultName");
		m_binder.addResultSet(name != null && name.length() > 0 ? name : ds, drs);
	}

	/** params[0] names the list (a shared option list, else docTypes, securityGroups or docAuthors); params[1] the binder field holding the selected value. */
	public boolean computeOptionList(Vector params, Vector[] optList, String[] selVal) throws DataException, ServiceException {
		if (params == null || params.isEmpty()) {
			return false;
		}
		String key = String.valueOf(params.get(0));
		Vector list = SharedObjects.getOptList(key);
		if (list == null) {
			list = new Vector();
			if (key.equals("securityGroups")) {
				for (String g : listSecurityGroups()) {
					if (m_userData == null || SecurityUtils.determineGroupPrivilege(m_userData, g) > 0) {
						list.add(g);
					}
				}
			} else if (key.equals("docTypes") || key.equals("docAuthors")) {
				String sql = key.equals("docTypes") ? "SELECT dDocType FROM DocTypes ORDER BY dDocType" : "SELECT dName FROM Users ORDER BY dName";
				ResultSet rs = m_workspace.createResultSetSQL(sql);
				for (boolean ok = rs.first(); ok; ok = rs.next()) {
					list.add(rs.getStringValue(0));
				}
			} else {
				return false;
			}
		}
		optList[0] = list;
		if (params.size() > 1 && selVal != null && selVal.length > 0) {
			selVal[0] = m_binder.getLocal(String.valueOf(params.get(1)));
		}
		return true;
	}

	/** The condition variables live in the cached map "ConditionVariables" (shared with subservices). */
	private Map conditionMap() {
		Object o = m_cachedData.get("ConditionVariables");
		if (o instanceof Map) {
			return (Map) o;
		}
		if (m_conditionVars == null) {
			m_conditionVars = new Properties();
		}
		m_cachedData.put("ConditionVariables", m_conditionVars);
		return m_conditionVars;
	}

	public void setConditionVar(String name, boolean value) {
		if (value) {
			conditionMap().put(name, "1");
		} else {
			conditionMap().remove(name);
		}
	}

	public boolean isConditionVarTrue(String name) {
		Object v = conditionMap().get(name);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return v != null && (v.equals("1") || v.toString().equalsIgnoreCase("true"));
	}

	public void setSendFlags(boolean sendHeaders, boolean sendPage) throws DataException, ServiceException {
		m_sendHeaders = sendHeaders;
		m_sendPage = sendPage;
	}

	public void setPromptForLogin(boolean prompt) throws DataException, ServiceException {
		m_promptForLogin = prompt;
	}

	/** True (and a login prompt is asked for) when the user is anonymous. */
	public boolean setPromptForLoginIfAnonymous() {
		boolean anonymous = m_userData == null || m_userData.m_name == null || m_userData.m_name.equals("anonymous");
		if (anonymous) {
			m_promptForLogin = true;
		}
		return anonymous;
	}

	/** Access level bit 8 (admin) needs the admin role. */
	public void globalSecurityCheck() throws DataException, ServiceException {
		if (m_userData == null || !getUseSecurity()) {
			return;
		}
		if ((m_serviceData.m_accessLevel & 8) != 0 && !SecurityUtils.isUserOfRole(m_userData, "admin")) {
			createServiceExceptionEx(null, LocaleUtils.encodeMessage("csInsufficientPrivilege", null, m_userData.m_name, m_serviceData.m_name), -20);
		}
	}

	public boolean getUseSecurity() {
		return !isConditionVarTrue("DoNotUseSecurity");
	}

	/** The user needs the service's access level on the binder's dSecurityGroup. */
	public void checkSecurity() throws DataException, ServiceException {
		checkGroupAccess(m_binder.getLocal("dSecurityGroup"));
	}

	/** The user needs the service's access level on the current row's dSecurityGroup. */
	public void checkSecurity(ResultSet rs) throws DataException, ServiceException {
		if (rs == null || !rs.isRowPresent()) {
			createServiceExceptionEx(null, LocaleUtils.encodeMessage("csUserInsufficientAccess", null, determineUser()), -18);
		}
		checkGroupAccess(rs.getStringValueByName("dSecurityGroup"));
	}

	private void checkGroupAccess(String group) throws DataException, ServiceException {
		if (m_userData == null || !getUseSecurity() || group == null || group.length() == 0) {
			return;
		}
		int level = Integer.highestOneBit(m_serviceData.m_accessLevel & 0xF);
		if (SecurityUtils.determineGroupPrivilege(m_userData, group) < Math.max(level, 1)) {
			createServiceExceptionEx(null, LocaleUtils.encodeMessage("csUserInsufficientAccess", null, m_userData.m_name), -18);
		}
	}

	/** Evaluates <$…$> script in a message against this service's data (only when all data may be shown). */
	public String processMessageSubstitution(String msg, boolean processAllData) {
		if (msg == null || !processAllData || msg.indexOf("<$") < 0 || m_pageMerger == null) {
			return msg;
		}
		try {
			return m_pageMerger.evaluateScript(msg);
		} catch (IOException e) {
			return msg;
		}
	}

	/** This host has no response pages. */
	protected DynamicHtml determineResponsePage(boolean isError) throws ServiceException {
		return null;
	}

	public byte[] getHtmlPageAsBytes() throws ServiceException {
		return null;
	}

	/** The template named by the service definition, if any. */
	public String getResponsePage() throws ServiceException {
		String t = m_serviceData == null ? null : m_serviceData.m_template;
		return t == null || t.length() == 0 ? null : t;
	}

	/** Notifies the subjects of this service's definition. */
	public void updateSubjectInformation(boolean isNotify) throws ServiceException {
		if (!isNotify || m_serviceData == null || m_serviceData.m_subjects == null || m_serviceData.m_subjects.isEmpty()) {
			return;
		}
		SubjectManager.notifyAndLoad(m_serviceData.m_subjects, m_binder, this, false);
	}

	public void cleanUp(boolean isError) {
		if (m_pageMerger != null && m_pageMerger.getExecutionContext() == this) {
			m_pageMerger.releaseAllTemporary();
		}
	}

	/** The security of a service: document access is decided by DocumentAccessSecurity. */
	static class StandardSecurity implements SecurityImplementor {
		private final DocumentAccessSecurity m_das = new DocumentAccessSecurity();

		StandardSecurity(Service service) {
			m_das.m_service = service;
		}

		public DocumentAccessSecurity getDocumentAccessSecurity() {
			return m_das;
		}
	}
}
