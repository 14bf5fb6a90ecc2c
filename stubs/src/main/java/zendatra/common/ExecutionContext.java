/* Stand-in for the host's zendatra.common.ExecutionContext: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** What code runs in (a service, a filter call): named cached objects such as "UserData" or "filterParameter". */
public interface ExecutionContext {
	Object getCachedObject(String key);
	void setCachedObject(String key, Object value);
}
