/* Stand-in for the host's zendatra.common.ExecutionContextAdaptor: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;

/** A plain execution context: a map of cached objects (a null value removes the key). */
public class ExecutionContextAdaptor implements zendatra.common.ExecutionContext {
	private final Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	public ExecutionContextAdaptor() {
	}
	public synchronized Object getCachedObject(String key) {
		return m_cachedObjects.get(key);
	}
	public synchronized void setCachedObject(String key, Object value) {
		if (value == null) {
			m_cachedObjects.remove(key);
		} else {
			m_cachedObjects.put(key, value);
		}
	}
}
