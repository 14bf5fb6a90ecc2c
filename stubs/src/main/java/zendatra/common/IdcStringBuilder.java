/* Stand-in for the host's zendatra.common.IdcStringBuilder: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** A growing text buffer. */
public class IdcStringBuilder {
	private final StringBuilder m_buf = new StringBuilder();

	public IdcStringBuilder() {
	}
	public IdcStringBuilder append(String s) {
		m_buf.append(s);
		return this;
	}
	public String toString() {
		return m_buf.toString();
	}
}
