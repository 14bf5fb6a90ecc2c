/* Stand-in for the host's zendatra.common.IdcDateFormat: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.text.*;
import java.util.*;
import java.util.regex.*;

/**
 * A date format: formats with its pattern and parses its own pattern plus the forms dates travel in
 * (the ODBC form {ts 'yyyy-MM-dd HH:mm:ss.SSS'}, TIMESTAMP '...', plain yyyy-MM-dd[ HH:mm[:ss[.fff]]],
 * ISO 8601 with a T). The pattern is a java.text.SimpleDateFormat pattern or one of the names
 * "odbc" ({ts '...'} form) and "iso8601". A new format has the system pattern yyyy-MM-dd HH:mm:ss.
 */
public class IdcDateFormat implements java.lang.Cloneable {
	static final String SYSTEM_PATTERN = "yyyy-MM-dd HH:mm:ss";
	static final String ODBC = "odbc";
	static final String ISO8601 = "iso8601";
	private static final String ODBC_INNER = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private static final Pattern ODBC_FORM = Pattern.compile("\\{\\s*(?:ts|d|t)\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);
	private static final Pattern SQL_LITERAL = Pattern.compile("(?:TIMESTAMP|DATE)\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern PLAIN = Pattern.compile(
		"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	private String m_pattern = SYSTEM_PATTERN;

	public IdcDateFormat() {
	}

	/** Sets the pattern: a SimpleDateFormat pattern, "odbc" or "iso8601". */
	public void init(String pattern) throws ParseStringException {
		if (pattern == null || pattern.trim().length() == 0) {
			throw new ParseStringException("No date pattern given");
		}
		String p = pattern.trim();
		if (p.equalsIgnoreCase(ODBC)) {
			m_pattern = ODBC;
			return;
		}
		if (p.equalsIgnoreCase(ISO8601)) {
			m_pattern = ISO8601;
			return;
		}
		try {
			new SimpleDateFormat(p);
		} catch (IllegalArgumentException e) {
			throw new ParseStringException("Bad date pattern '" + pattern + "': " + e.getMessage());
		}
		m_pattern = p;
	}

	public String format(Date date) {
		if (date == null) {
			return "";
		}
		if (m_pattern.equals(ODBC)) {
			return "{ts '" + new SimpleDateFormat(ODBC_INNER).format(date) + "'}";
		}
		return new SimpleDateFormat(m_pattern.equals(ISO8601) ? ISO_PATTERN : m_pattern).format(date);
	}

	/** Formats a Date (or a Number of milliseconds); a String is returned as it is, null as "". */
	public String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return format((Date) value);
		}
		if (value instanceof Number) {
			return format(new Date(((Number) value).longValue()));
		}
		return value.toString();
	}

	/** Formats the date; the other arguments (an output buffer, a field position and flags) are not used. */
	public Object format(Object buffer, Date date, Object position, int flags) {
		return format(date);
	}

	/** Parses the pattern's own form, else the ODBC, SQL-literal, plain and ISO forms. */
	public Date parseDate(String text) throws ParseStringException {
		if (text == null || text.trim().length() == 0) {
			throw new ParseStringException("No date given");
		}
		String s = text.trim();
		if (!m_pattern.equals(ODBC) && !m_pattern.equals(ISO8601)) {
			SimpleDateFormat f = new SimpleDateFormat(m_pattern);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		Matcher m = ODBC_FORM.matcher(s);
		if (m.matches()) {
			s = m.group(1).trim();
		} else {
			m = SQL_LITERAL.matcher(s);
			if (m.matches()) {
				s = m.group(1).trim();
			}
		}
		Date d = parsePlain(s);
		if (d == null) {
			throw new ParseStringException("Not a date: '" + text + "'");
		}
		return d;
	}

	private static Date parsePlain(String s) {
		Matcher m = PLAIN.matcher(s);
		if (!m.matches()) {
			return null;
		}
		String zone = m.group(8);
		TimeZone tz = TimeZone.getDefault();
		if (zone != null) {
			tz = TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + (zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3)));
		}
		Calendar c = new GregorianCalendar(tz);
		c.setLenient(false);
		c.clear();
		c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
		c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
		if (m.group(4) != null) {
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
		}
		if (m.group(6) != null) {
			c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
		}
		if (m.group(7) != null) {
			String frac = (m.group(7) + "00").substring(0, 3);
			c.set(Calendar.MILLISECOND, Integer.parseInt(frac));
		}
		try {
			return c.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return "IdcDateFormat[" + m_pattern + "]";
	}
}
