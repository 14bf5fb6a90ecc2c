/* Stand-in for the host's zendatra.server.DirectoryLocator: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import zendatra.data.*;
import zendatra.shared.*;

/** Where the host keeps its files and where its web entry point is. */
public class DirectoryLocator {
	/** Environment DataDir + "/data/" (created when missing), with a trailing slash. */
	public static String getAppDataDirectory() {
		String base = SharedObjects.getEnvironmentValue("DataDir");
		if (base == null || base.length() == 0) {
			base = System.getProperty("user.dir");
		}
		String dir = base.replace('\\', '/');
		dir = dir + (dir.endsWith("/") ? "" : "/") + "data/";
		new File(dir).mkdirs();
		return dir;
	}

	/** The web path of the CGI directory: HttpRelativeCgiRoot, else HttpRelativeWebRoot, else "/"; with slashes at both ends. */
	public static String getRelativeCgiRoot() {
		String root = SharedObjects.getEnvironmentValue("HttpRelativeCgiRoot");
		if (root == null || root.length() == 0) {
			root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		}
		if (root == null || root.length() == 0) {
			root = "/";
		}
		if (!root.startsWith("/")) {
			root = "/" + root;
		}
		return root.endsWith("/") ? root : root + "/";
	}

	/** The URL of the CGI entry point (CgiFileName, default service); absolute with protocol and HttpServerAddress when asked. */
	public static String getCgiWebUrl(boolean absolute) throws DataException {
		String cgi = SharedObjects.getEnvironmentValue("CgiFileName");
		String url = getRelativeCgiRoot() + (cgi == null || cgi.length() == 0 ? "service" : cgi);
		if (!absolute) {
			return url;
		}
		String server = SharedObjects.getEnvironmentValue("HttpServerAddress");
		if (server == null || server.length() == 0) {
			server = "localhost";
		}
		String protocol = SharedObjects.getEnvValueAsBoolean("UseSSL", false) ? "https://" : "http://";
		return protocol + server + url;
	}
}
