/* Stand-in for the host's zendatra.server.script.ScriptExtensionUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server.script;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;

/** What a script extension reaches through its execution context. */
public class ScriptExtensionUtils {
	/** The context as a Service (or its cached "Service"); else a ServiceException with the message. */
	public static Service getService(ExecutionContext cxt, String msg) throws ServiceException {
		if (cxt instanceof Service) {
			return (Service) cxt;
		}
		Object o = cxt == null ? null : cxt.getCachedObject("Service");
		if (o instanceof Service) {
			return (Service) o;
		}
		throw new ServiceException(msg);
	}

	/** The service's binder, else the cached "DataBinder", else the binder of the cached "PageMerger". */
	public static DataBinder getBinder(ExecutionContext cxt) throws DataException, ServiceException {
		if (cxt == null) {
			return null;
		}
		if (cxt instanceof Service && ((Service) cxt).getBinder() != null) {
			return ((Service) cxt).getBinder();
		}
		Object o = cxt.getCachedObject("DataBinder");
		if (o instanceof DataBinder) {
			return (DataBinder) o;
		}
		PageMerger pm = getPageMerger(cxt);
		return pm == null ? null : pm.getDataBinder();
	}

	/** The service's page merger, else the cached "PageMerger"; null when there is none. */
	public static PageMerger getPageMerger(ExecutionContext cxt) throws DataException {
		if (cxt == null) {
			return null;
		}
		if (cxt instanceof Service && ((Service) cxt).getPageMerger() != null) {
			return ((Service) cxt).getPageMerger();
		}
		Object o = cxt.getCachedObject("PageMerger");
		return o instanceof PageMerger ? (PageMerger) o : null;
	}

	/** An extension function's result by its return type: 0 the object, 1 a Boolean, 2 a Long, 3 a Double, other (-1) none. */
	public static Object computeReturnObject(int type, boolean bResult, long iResult, double dResult, Object oResult) {
		switch (type) {
		case 0:
			return oResult;
		case 1:
			return Boolean.valueOf(bResult);
		case 2:
			return Long.valueOf(iResult);
		case 3:
			return Double.valueOf(dResult);
		default:
			return null;
		}
	}
}
