/* Stand-in for the host's zendatra.common.ScriptUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.Date;

/** Conversions of script values (String, Long, Double, Boolean, Date or null). */
public class ScriptUtils {
	/** The value as text: null "", booleans "1"/"0", whole doubles without ".0", dates in the user's or the system format. */
	public static String getDisplayString(Object value, ExecutionContext cxt) {
		if (value == null) {
			return "";
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
		}
		if (value instanceof Date) {
			Object user = cxt == null ? null : cxt.getCachedObject("UserDateFormat");
			IdcDateFormat f = user instanceof IdcDateFormat ? (IdcDateFormat) user : LocaleResources.getSystemLocale().m_dateFormat;
			return f.format((Date) value);
		}
		return value.toString();
	}

	/** The value as a number: null and "" 0, booleans 1/0, dates their milliseconds; other text must be a number. */
	public static long getLongVal(Object value, ExecutionContext cxt) throws ServiceException {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String s = value.toString().trim();
		if (s.length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				throw new ServiceException(LocaleUtils.encodeMessage("csScriptValueNotNumber", null, s));
			}
		}
	}
}
