/* Stand-in for the host's zendatra.data.DataBinderUtils: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.Locale;

/** Reading flags from a binder: 1/true/yes/t/y and 0/false/no/f/n; anything else gives the default. */
public class DataBinderUtils {
	public static boolean getBoolean(DataBinder binder, String key, boolean dflt) {
		return toBool(binder == null ? null : binder.getAllowMissing(key), dflt);
	}
	public static boolean getLocalBoolean(DataBinder binder, String key, boolean dflt) {
		return toBool(binder == null ? null : binder.getLocal(key), dflt);
	}
	private static boolean toBool(String value, boolean dflt) {
		if (value == null) {
			return dflt;
		}
		String v = value.trim().toLowerCase(Locale.ROOT);
		if (v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("t") || v.equals("y")) {
			return true;
		}
		if (v.equals("0") || v.equals("false") || v.equals("no") || v.equals("f") || v.equals("n")) {
			return false;
		}
		return dflt;
	}
}
