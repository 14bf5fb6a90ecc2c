/* Stand-in for the host's zendatra.resource.ResourceCacheInfo: written from the project's calls (the host itself can't be had). */
package zendatra.resource;

/** One entry of the temporary cache: its key, the cached object, its expiry time and size. */
public class ResourceCacheInfo {
	public ResourceCacheInfo(String key) {
		m_lookupKey = key;
	}
	public Object m_lookupKey;
	public Object m_resourceObj;
	public long m_removalTS;
	public long m_size;
}
