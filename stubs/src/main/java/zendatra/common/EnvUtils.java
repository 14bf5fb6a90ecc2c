/* Stand-in for the host's zendatra.common.EnvUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** Where the host runs. */
public class EnvUtils {
	/** The stand-in runs stand-alone, not inside an application server. */
	public static boolean isHostedInAppServer() {
		return false;
	}
}
