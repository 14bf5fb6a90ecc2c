/* Stand-in for the host's zendatra.shared.PluginFilters: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/**
 * The filters registered by event. At an event each registered FilterImplementor (one instance per class) is
 * called in order, with the registration's parameter as the context's cached "filterParameter"; the first
 * non-zero result stops the event and is returned.
 */
public class PluginFilters {
	private static final List<Object[]> s_filters = new ArrayList<>();
	private static final Map<String, FilterImplementor> s_instances = new HashMap<>();

	/** Host-internal: registers a filter class for an event (lower order first; equal orders in registration order). */
	public static synchronized void registerFilter(String event, String className, String parameter, int order) {
		int at = s_filters.size();
		while (at > 0 && (Integer) s_filters.get(at - 1)[3] > order) {
			at--;
		}
		s_filters.add(at, new Object[] {event, className, parameter == null || parameter.length() == 0 ? null : parameter, order});
	}

	/** Host-internal: forgets all filters. */
	public static synchronized void reset() {
		s_filters.clear();
		s_instances.clear();
	}

	public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		List<Object[]> filters = new ArrayList<>();
		synchronized (PluginFilters.class) {
			for (Object[] f : s_filters) {
				if (f[0].equals(event)) {
					filters.add(f);
				}
			}
		}
		if (filters.isEmpty()) {
			return 0;
		}
		if (cxt == null) {
			cxt = new ExecutionContextAdaptor();
		}
		for (Object[] f : filters) {
			FilterImplementor filter = instance((String) f[1]);
			Object previous = cxt.getCachedObject("filterParameter");
			cxt.setCachedObject("filterParameter", f[2]);
			int result;
			try {
				result = filter.doFilter(ws, binder, cxt);
			} finally {
				cxt.setCachedObject("filterParameter", previous);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static synchronized FilterImplementor instance(String className) throws ServiceException {
		FilterImplementor filter = s_instances.get(className);
		if (filter == null) {
			Object obj = ComponentClassFactory.createClassInstance(className, className, "!csFilterError");
			if (!(obj instanceof FilterImplementor)) {
				throw new ServiceException(LocaleUtils.encodeMessage("csFilterError", null, className));
			}
			filter = (FilterImplementor) obj;
			s_instances.put(className, filter);
		}
		return filter;
	}
}
