/* Stand-in for the host's zendatra.server.ServiceManager: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** The registry of services and service handlers, and the request flow. */
public class ServiceManager {
	private static final Map<String, ServiceData> s_services = new ConcurrentHashMap<>();
	/** Handler registrations: {serviceClass, handlerClass, order}, in registration order. */
	private static final List<String[]> s_handlers = new CopyOnWriteArrayList<>();

	public static ServiceData getService(String name) {
		return name == null ? null : s_services.get(name);
	}

	public static ServiceData getFullService(String name) throws DataException, ServiceException {
		return getService(name);
	}

	/** Instantiates the service class (a name with a dot is a class name, else zendatra.server.<name>) and inits it. */
	public static Service createService(String classID, Workspace ws, OutputStream out, DataBinder binder, ServiceData sd) throws DataException, ServiceException {
		String name = classID == null || classID.length() == 0 ? "Service" : classID;
		if (name.indexOf('.') < 0) {
			name = "zendatra.server." + name;
		}
		Object o = instantiate(name);
		if (!(o instanceof Service)) {
			throw new ServiceException("Class " + name + " is not a service.");
		}
		Service service = (Service) o;
		service.init(ws, out, binder, sd);
		return service;
	}

	/** Host-internal: registers (or replaces) a service definition. */
	public static void registerService(ServiceData sd) {
		s_services.put(sd.m_name, sd);
	}

	/** Host-internal: handler class for services of serviceClass (full or simple class name; subclasses included), searched in ascending order. */
	public static void registerHandler(String serviceClass, String handlerClass, int order) {
		s_handlers.add(new String[] {serviceClass, handlerClass, String.valueOf(order)});
	}

	/** Host-internal: forgets all services and handler registrations. */
	public static void reset() {
		s_services.clear();
		s_handlers.clear();
	}

	/** {handlerClass, order} for a service class and its superclasses, by order then registration. */
	static List<String[]> getHandlerRegistrations(Class serviceClass) {
		Set<String> names = new HashSet<>();
		for (Class c = serviceClass; c != null && c != Object.class; c = c.getSuperclass()) {
			names.add(c.getName());
			names.add(c.getSimpleName());
		}
		List<String[]> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String[] reg : s_handlers) {
			if (names.contains(reg[0]) && seen.add(reg[1])) {
				result.add(new String[] {reg[1], reg[2]});
			}
		}
		result.sort(Comparator.comparingInt(r -> Integer.parseInt(r[1])));
		return result;
	}

	static Object instantiate(String className) throws ServiceException, DataException {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof ServiceException) {
				throw (ServiceException) t;
			}
			if (t instanceof DataException) {
				throw (DataException) t;
			}
			throw new ServiceException("Unable to create " + className + ": " + t, t);
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new ServiceException("Unable to create " + className + ": " + e, e);
		}
	}

	/**
	 * Host-internal: serves the request in the binder (IdcService, user dUser, default sysadmin).
	 * Filters raised: parseDataForServiceRequest / postParseDataForServiceRequest around the
	 * request data, prepareDoActions (non-zero skips the actions), onEndServiceRequestActions
	 * after success, onServiceRequestError on failure. Success: StatusCode=0. Failure: StatusCode
	 * (negative) and StatusMessage, then the exception is thrown, unless onServiceRequestError left
	 * a StatusCode of 0 or more, or one of -64, -65, -66 (a quiet end).
	 */
	public static void processRequest(DataBinder binder, Workspace ws) throws ServiceException, DataException {
		String name = binder.getLocal("IdcService");
		ServiceData sd = getService(name);
		if (sd == null) {
			ServiceException se = new ServiceException(-1, LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
			se.m_errorCode = -1;
			putStatus(binder, se, null);
			throw se;
		}
		String user = binder.getLocal("dUser");
		if (user == null || user.trim().length() == 0) {
			user = "sysadmin";
			binder.putLocal("dUser", user);
		}
		Service service = null;
		boolean isError = false;
		try {
			service = createService(sd.m_classID, ws, null, binder, sd);
			Properties request = (Properties) binder.getLocalData().clone();
			PluginFilters.filter("parseDataForServiceRequest", ws, binder, service);
			for (String key : request.stringPropertyNames()) {
				binder.putLocal(key, request.getProperty(key));
			}
			PluginFilters.filter("postParseDataForServiceRequest", ws, binder, service);
			service.initDelegatedObjects();
			UserData ud = Users.loadUser(ws, user);
			if (ud == null) {
				service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csUserNotFound", null, user), -20);
			}
			UserProfileEditor.loadStoredTopics(ud);
			service.setUserData(ud);
			service.globalSecurityCheck();
			if (service.executeFilter("prepareDoActions")) {
				service.preActions();
				service.doActions();
			}
			service.postActions();
			service.updateSubjectInformation(true);
			service.executeFilter("onEndServiceRequestActions");
			service.doResponse(false, null);
			binder.putLocal("StatusCode", "0");
		} catch (ServiceException | DataException | RuntimeException e) {
			isError = true;
			ServiceException se = e instanceof ServiceException ? (ServiceException) e : new ServiceException(rootMessage(e), e);
			if (service != null) {
				service.setCachedObject("CurrentRequestError", se);
				try {
					service.executeFilter("onServiceRequestError");
				} catch (ServiceException | DataException fe) {
					Report.trace("services", "onServiceRequestError failed", fe);
				}
			}
			String code = binder.getLocal("StatusCode");
			int c = code == null ? -1 : NumberUtils.parseInteger(code, -1);
			if (code != null && (c >= 0 || c == -64 || c == -65 || c == -66)) {
				if (binder.getLocal("StatusMessage") == null) {
					String text = LocaleResources.localizeMessage(String.valueOf(se.getMessage()), service);
					binder.putLocal("StatusMessage", text == null ? String.valueOf(se.getMessage()) : text);
				}
				if (service != null) {
					service.postActions();
				}
				return;
			}
			putStatus(binder, se, service);
			if (service != null) {
				service.doResponse(true, se);
			}
			throw se;
		} finally {
			if (service != null) {
				service.cleanUp(isError);
			}
		}
	}

	private static String rootMessage(Throwable t) {
		String msg = null;
		for (Throwable c = t; c != null && msg == null; c = c.getCause() == c ? null : c.getCause()) {
			msg = c.getMessage();
		}
		return msg != null ? msg : t.toString();
	}

	/** StatusCode (the error's code, else a negative code already in the binder, else -1) and StatusMessage (the messages of the error and its causes). */
	static void putStatus(DataBinder binder, ServiceException se, ExecutionContext cxt) {
		int code = se.m_errorCode < 0 ? se.m_errorCode : -1;
		int prior = NumberUtils.parseInteger(binder.getLocal("StatusCode"), 0);
		if (code == -1 && prior < 0) {
			code = prior;
		}
		binder.putLocal("StatusCode", String.valueOf(code));
		StringBuilder msg = new StringBuilder();
		for (Throwable t = se; t != null; t = t.getCause()) {
			String m = t.getMessage();
			if (m == null || m.length() == 0) {
				continue;
			}
			String text = LocaleResources.localizeMessage(m, cxt);
			if (text == null) {
				text = m;
			}
			if (msg.indexOf(text) < 0) {
				msg.append(msg.length() == 0 ? "" : " ").append(text);
			}
			if (t.getCause() == t) {
				break;
			}
		}
		binder.putLocal("StatusMessage", msg.length() == 0 ? String.valueOf(se) : msg.toString());
	}
}
