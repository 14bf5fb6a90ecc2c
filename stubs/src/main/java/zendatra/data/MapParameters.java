/* Stand-in for the host's zendatra.data.MapParameters: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.Map;

/** Parameters read from a Map (values turned into text); a missing name gives null. */
public class MapParameters implements zendatra.data.Parameters {
	private final Map m_map;
	public MapParameters(Map map) {
		m_map = map;
	}
	public String get(String name) {
		if (m_map == null || name == null) {
			return null;
		}
		Object value = m_map.get(name);
		return value == null ? null : value.toString();
	}
	public String getSystem(String name) {
		return get(name);
	}
}
