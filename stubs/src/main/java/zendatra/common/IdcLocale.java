/* Stand-in for the host's zendatra.common.IdcLocale: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** A locale of the host; the project reads only its date format. */
public class IdcLocale {
	public IdcDateFormat m_dateFormat;

	public IdcLocale() {
		m_dateFormat = new IdcDateFormat();
	}
	public IdcLocale(IdcDateFormat dateFormat) {
		m_dateFormat = dateFormat;
	}
}
