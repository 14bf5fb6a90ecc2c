/* Stand-in for the host's zendatra.util.IdcMessage: written from the project's calls (the host itself can't be had). */
package zendatra.util;

/**
 * A message key with its arguments. The project only passes these objects around; the
 * host-internal members below let the host build and render them.
 */
public class IdcMessage {
	public String m_msgKey;
	public Object[] m_args;
	public IdcMessage(String key, Object... args) {
		m_msgKey = key;
		m_args = args == null ? new Object[0] : args;
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_msgKey);
		for (Object arg : m_args) {
			sb.append(',').append(arg);
		}
		return sb.toString();
	}
}
