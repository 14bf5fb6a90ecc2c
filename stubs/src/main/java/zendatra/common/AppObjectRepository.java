/* Stand-in for the host's zendatra.common.AppObjectRepository: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;

/** Named application objects (caches) kept for the life of the server. */
public class AppObjectRepository {
	private static final Map<String, Object> s_objects = new HashMap<String, Object>();

	/** Host-internal. */
	public static synchronized Object getObject(String name) {
		return s_objects.get(name);
	}
	/** Host-internal: stores (or, with null, removes) the named object. */
	public static synchronized void putObject(String name, Object obj) {
		if (obj == null) {
			s_objects.remove(name);
		} else {
			s_objects.put(name, obj);
		}
	}
	/** Host-internal: forgets every object (a new start). */
	public static synchronized void reset() {
		s_objects.clear();
	}
	/** Drops the named object so it is built again when next needed. */
	public static synchronized void removeObject(String name) {
		s_objects.remove(name);
	}
}
