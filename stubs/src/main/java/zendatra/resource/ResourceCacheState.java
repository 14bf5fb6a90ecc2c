/* Stand-in for the host's zendatra.resource.ResourceCacheState: written from the project's calls (the host itself can't be had). */
package zendatra.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A temporary in-memory cache; entries expire at their m_removalTS (0 = never). */
public class ResourceCacheState {
	private static final Map<Object, ResourceCacheInfo> s_cache = new HashMap<Object, ResourceCacheInfo>();

	/** The live entry for the key at time 'now'; an expired entry is dropped and null returned. */
	public static synchronized ResourceCacheInfo getTemporaryCache(String key, long now) {
		ResourceCacheInfo info = s_cache.get(key);
		if (info == null) {
			return null;
		}
		if (info.m_removalTS > 0 && info.m_removalTS <= now) {
			s_cache.remove(key);
			return null;
		}
		return info;
	}
	public static synchronized void addTemporaryCache(Object key, ResourceCacheInfo info) {
		if (key == null || info == null) {
			return;
		}
		long now = System.currentTimeMillis();
		Iterator<ResourceCacheInfo> it = s_cache.values().iterator();
		while (it.hasNext()) {
			ResourceCacheInfo old = it.next();
			if (old.m_removalTS > 0 && old.m_removalTS <= now) {
				it.remove();
			}
		}
		s_cache.put(key, info);
	}
}
