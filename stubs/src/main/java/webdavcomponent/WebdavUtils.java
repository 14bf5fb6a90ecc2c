/* Stand-in for webdavcomponent.WebdavUtils of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;

/** Paths of the WebDAV front end: its root on the web server and the request's destination. */
public class WebdavUtils {
	/** Host-internal: the web path the front end serves the folders under: the CGI URL + "/webdav". */
	public static String getPrePath() throws DataException {
		return DirectoryLocator.getCgiWebUrl(false) + "/webdav";
	}

	/**
	 * The path below the WebDAV root named by the request's Destination header (environment
	 * DESTINATION: a URL or an absolute web path, URL-encoded); null without one or when it lies
	 * outside the root.
	 */
	public static String getDestRef(DataBinder data) throws DataException, ServiceException {
		String dest = data.getEnvironmentValue("DESTINATION");
		if (dest == null || dest.trim().length() == 0) {
			return null;
		}
		dest = dest.trim();
		int scheme = dest.indexOf("://");
		if (scheme >= 0) {
			int slash = dest.indexOf('/', scheme + 3);
			dest = slash < 0 ? "/" : dest.substring(slash);
		}
		dest = URLDecoder.decode(dest.replace("+", "%2B"), StandardCharsets.UTF_8);
		String root = getPrePath();
		if (!dest.startsWith(root) || (dest.length() > root.length() && dest.charAt(root.length()) != '/')) {
			return null;
		}
		return normalize(dest.substring(root.length()));
	}

	/** Host-internal: the path's non-empty names joined by "/" after a leading "/" ("/" for none). */
	public static String normalize(String path) {
		return "/" + String.join("/", PathUtils.makeStringArrayFromPath(path));
	}

	/** Host-internal: the path with each name URL-encoded and its slashes kept. */
	public static String encodePath(String path) {
		String[] parts = path.split("/", -1);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			out.append(i > 0 ? "/" : "").append(URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return out.toString();
	}
}
