/* Stand-in for the host's zendatra.server.SubjectManager: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.shared.PluginFilters;

import java.util.*;
import java.util.concurrent.*;
import zendatra.common.*;
import zendatra.data.*;

/** Subjects and their callbacks: a change notified for a subject refreshes it at once (one server process). */
public class SubjectManager {
	private static final Map<String, List<SubjectCallbackAdapter>> s_callbacks = new ConcurrentHashMap<>();

	public static void registerCallback(String subject, SubjectCallbackAdapter callback) throws DataException {
		s_callbacks.computeIfAbsent(subject, k -> new CopyOnWriteArrayList<>()).add(callback);
	}

	public static void notifyChanged(String subject) throws DataException {
		try {
			refresh(subject);
		} catch (ServiceException e) {
			throw (DataException) new DataException(e.getMessage()).initCause(e);
		}
	}

	public static void forceRefresh(String subject) throws DataException, ServiceException {
		refresh(subject);
	}

	/** Refreshes each subject once and lists them in the binder's changedSubjects. */
	public static void notifyAndLoad(Vector subjects, DataBinder binder, Service service, boolean isNotify) throws ServiceException {
		Set<String> done = new LinkedHashSet<>();
		for (Object o : subjects) {
			String subject = String.valueOf(o).trim();
			if (subject.length() == 0 || !done.add(subject)) {
				continue;
			}
			try {
				refresh(subject);
			} catch (DataException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		if (service != null && !done.isEmpty()) {
			// the host tells its filters that subjects changed, with the service as context
			try {
				PluginFilters.filter("notifySubjects", service.getWorkspace(), binder, service);
			} catch (DataException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		if (binder != null && !done.isEmpty()) {
			String prior = binder.getLocal("changedSubjects");
			Set<String> all = new LinkedHashSet<>();
			if (prior != null && prior.length() > 0) {
				all.addAll(Arrays.asList(prior.split(",")));
			}
			all.addAll(done);
			binder.putLocal("changedSubjects", String.join(",", all));
		}
	}

	/** Host-internal: forgets all callbacks. */
	public static void reset() {
		s_callbacks.clear();
	}

	private static void refresh(String subject) throws DataException, ServiceException {
		List<SubjectCallbackAdapter> list = s_callbacks.get(subject);
		if (list == null) {
			return;
		}
		for (SubjectCallbackAdapter callback : list) {
			callback.refresh(subject);
		}
	}
}
