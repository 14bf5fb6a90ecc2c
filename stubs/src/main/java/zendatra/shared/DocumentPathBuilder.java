/* Stand-in for the host's zendatra.shared.DocumentPathBuilder: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

/** Web addresses of the server. */
public class DocumentPathBuilder {
	/** The server's absolute web root without a trailing slash: http(s)://HttpServerAddress (UseSSL picks https). */
	public static String getBaseAbsoluteRoot() {
		String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
		return (SharedObjects.getEnvValueAsBoolean("UseSSL", false) ? "https://" : "http://") + (address == null ? "localhost" : address);
	}
}
