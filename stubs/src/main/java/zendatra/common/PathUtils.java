/* Stand-in for the host's zendatra.common.PathUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;

/** Path segments, and the marks around a content ID inside a file name ("[[DOC01]]name.txt"). */
public class PathUtils {
	public static String PRE_CONTENT_ID_STRING = "[[";
	public static String POST_CONTENT_ID_STRING = "]]";

	/** The non-empty segments of a '/'-separated path: "/a/b/" gives {"a", "b"}; null gives none. */
	public static String[] makeStringArrayFromPath(String path) {
		List<String> parts = new ArrayList<String>();
		if (path != null) {
			for (String s : path.split("/")) {
				if (s.length() > 0) {
					parts.add(s);
				}
			}
		}
		return parts.toArray(new String[0]);
	}
}
