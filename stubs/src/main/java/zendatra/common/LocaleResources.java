/* Stand-in for the host's zendatra.common.LocaleResources: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message strings (key -> text with {1}, {2}... for arguments) and the host's date formats.
 * There is one language. A key without a string shows as the key itself (with its arguments).
 */
public class LocaleResources {
	/** Formats as {ts 'yyyy-MM-dd HH:mm:ss.SSS'} and parses that and the plain forms. */
	public static IdcDateFormat m_odbcFormat = newFormat(IdcDateFormat.ODBC);

	private static final IdcLocale s_systemLocale = new IdcLocale(newFormat(IdcDateFormat.SYSTEM_PATTERN));
	private static final Map<String, String> s_strings = new ConcurrentHashMap<String, String>();

	/** Host-internal: sets (or, with null, removes) the text of a message key. */
	public static void putString(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			s_strings.remove(key);
		} else {
			s_strings.put(key, value);
		}
	}

	/** Host-internal: forgets all strings (the boot calls it). */
	public static void reset() {
		s_strings.clear();
	}

	public static String getString(String key, ExecutionContext cxt) {
		return getString(key, cxt, new Object[0]);
	}

	/** The text of the key with {n} replaced by the n-th argument; the key (and its arguments) when unknown. */
	public static String getString(String key, ExecutionContext cxt, Object... args) {
		if (key == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		if (args != null) {
			for (Object arg : args) {
				list.add(argText(arg));
			}
		}
		return lookup(key, list, cxt);
	}

	public static IdcLocale getSystemLocale() {
		return s_systemLocale;
	}

	/** Turns an encoded message (see LocaleUtils) into text; a text without items comes back as it is. */
	public static String localizeMessage(String msg, ExecutionContext cxt) {
		if (msg == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int n = msg.length();
		int i = 0;
		boolean afterItem = false;
		while (i < n) {
			char c = msg.charAt(i);
			if (c != '!' || !startsItem(msg, i)) {
				out.append(c);
				afterItem = false;
				i++;
				continue;
			}
			int j = i + 1;
			while (j < n && isKeyChar(msg.charAt(j))) {
				j++;
			}
			String key = msg.substring(i + 1, j);
			List<String> args = new ArrayList<String>();
			while (j < n && msg.charAt(j) == ',') {
				j++;
				StringBuilder arg = new StringBuilder();
				while (j < n) {
					char a = msg.charAt(j);
					if (a == '\\' && j + 1 < n) {
						char e = msg.charAt(j + 1);
						arg.append(e == 'n' ? '\n' : e);
						j += 2;
						continue;
					}
					if (a == ',' || a == '\n' || (a == '!' && startsItem(msg, j))) {
						break;
					}
					arg.append(a);
					j++;
				}
				args.add(arg.toString());
			}
			if (afterItem && out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
				out.append(' ');
			}
			out.append(lookup(key, args, cxt));
			afterItem = true;
			i = j;
		}
		return out.toString();
	}

	/** Parses a date as the context's user date format ("UserDateFormat") or the system format takes it; null for empty. */
	public static Date parseDate(String text, ExecutionContext cxt) throws ServiceException {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		IdcDateFormat format = s_systemLocale.m_dateFormat;
		Object user = cxt == null ? null : cxt.getCachedObject("UserDateFormat");
		if (user instanceof IdcDateFormat) {
			format = (IdcDateFormat) user;
		}
		try {
			return format.parseDate(text);
		} catch (ParseStringException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csDateParseError", null, text), e);
		}
	}

	static String argText(Object arg) {
		if (arg == null) {
			return "";
		}
		if (arg instanceof Date) {
			return s_systemLocale.m_dateFormat.format((Date) arg);
		}
		return arg.toString();
	}

	private static String lookup(String key, List<String> args, ExecutionContext cxt) {
		String text = s_strings.get(key);
		if (text == null) {
			if (args.isEmpty()) {
				return key;
			}
			StringBuilder sb = new StringBuilder(key).append('(');
			for (int i = 0; i < args.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(localizeArg(args.get(i), cxt));
			}
			return sb.append(')').toString();
		}
		StringBuilder sb = new StringBuilder();
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			int close = c == '{' ? text.indexOf('}', i) : -1;
			if (close > i + 1) {
				String inner = text.substring(i + 1, close);
				int digits = 0;
				while (digits < inner.length() && Character.isDigit(inner.charAt(digits))) {
					digits++;
				}
				if (digits > 0 && inner.substring(digits).chars().allMatch(Character::isLetter)) {
					int index = Integer.parseInt(inner.substring(0, digits)) - 1;
					if (index >= 0 && index < args.size()) {
						sb.append(localizeArg(args.get(index), cxt));
					}
					i = close;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** An argument that is itself an encoded message, or exactly a message key, is shown as its text. */
	private static String localizeArg(String arg, ExecutionContext cxt) {
		if (arg.length() > 1 && startsItem(arg, 0)) {
			return localizeMessage(arg, cxt);
		}
		String text = s_strings.get(arg);
		return text != null && arg.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_') ? text : arg;
	}

	private static boolean startsItem(String s, int i) {
		return s.charAt(i) == '!' && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1));
	}

	private static boolean isKeyChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static IdcDateFormat newFormat(String pattern) {
		IdcDateFormat f = new IdcDateFormat();
		try {
			f.init(pattern);
		} catch (ParseStringException e) {
			throw new IllegalStateException(e);
		}
		return f;
	}
}
