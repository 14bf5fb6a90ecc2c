/* Stand-in for the host's zendatra.common.NumberUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** Number parsing with a default for null, empty or non-numeric text. */
public class NumberUtils {
	public static int parseInteger(String value, int dflt) {
		if (value == null) {
			return dflt;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
	public static long parseLong(String value, long dflt) {
		if (value == null) {
			return dflt;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
