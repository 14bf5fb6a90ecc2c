/* Stand-in for the host's zendatra.data.PropParameters: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.Properties;

/** Parameters read from a Properties object; a missing name gives null. */
public class PropParameters implements zendatra.data.Parameters {
	private final Properties m_props;
	public PropParameters(Properties props) {
		m_props = props == null ? new Properties() : props;
	}
	public String get(String name) {
		if (name == null) {
			return null;
		}
		Object value = m_props.get(name);
		return value == null ? null : value.toString();
	}
	public String getSystem(String name) {
		return get(name);
	}
}
