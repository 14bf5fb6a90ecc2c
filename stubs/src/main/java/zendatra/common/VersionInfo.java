/* Stand-in for the host's zendatra.common.VersionInfo: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** The host's version. */
public class VersionInfo {
	static final String VERSION = "11.0.0";
	static final String VERSION_INFO = "11.0.0.1";

	/** The product version, e.g. "11.0.0". */
	public static String getProductVersion() {
		return VERSION;
	}
	/** The full version with build number, dot-separated numbers (compared by SystemUtils.isOlderVersion). */
	public static String getProductVersionInfo() {
		return VERSION_INFO;
	}
}
