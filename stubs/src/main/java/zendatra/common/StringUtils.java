/* Stand-in for the host's zendatra.common.StringUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.util.*;

/** Text helpers: booleans, SQL quoting, URL / XML / JavaScript encoding, list parsing. */
public class StringUtils {
	private static final String HEX = "0123456789abcdef";

	/** true for 1/true/t/yes/y, false for 0/false/f/no/n (any case), else the default. */
	public static boolean convertToBool(String value, boolean dflt) {
		if (value == null) {
			return dflt;
		}
		String v = value.trim().toLowerCase();
		if (v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y")) {
			return true;
		}
		if (v.equals("0") || v.equals("false") || v.equals("f") || v.equals("no") || v.equals("n")) {
			return false;
		}
		return dflt;
	}

	/** The text for use between single quotes in SQL: ' doubled; null gives "". */
	public static String createQuotableString(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/** Decodes %xx sequences (UTF-8); a bad sequence throws CharConversionException. */
	public static String decodeHttpHeaderStyle(String value) throws CharConversionException {
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int n = value.length();
		for (int i = 0; i < n; i++) {
			char c = value.charAt(i);
			if (c == '%') {
				if (i + 2 >= n) {
					throw new CharConversionException("Incomplete escape at " + i + " in '" + value + "'");
				}
				int hi = Character.digit(value.charAt(i + 1), 16);
				int lo = Character.digit(value.charAt(i + 2), 16);
				if (hi < 0 || lo < 0) {
					throw new CharConversionException("Bad escape at " + i + " in '" + value + "'");
				}
				bytes.write(hi * 16 + lo);
				i += 2;
				continue;
			}
			flushBytes(bytes, out);
			out.append(c);
		}
		flushBytes(bytes, out);
		return out.toString();
	}

	private static void flushBytes(ByteArrayOutputStream bytes, StringBuilder out) throws CharConversionException {
		if (bytes.size() == 0) {
			return;
		}
		try {
			out.append(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes.toByteArray())));
		} catch (CharacterCodingException e) {
			throw new CharConversionException("Not UTF-8: " + e.getMessage());
		}
		bytes.reset();
	}

	/** Decodes &amp; &lt; &gt; &quot; &apos; and &#n; / &#xh; in chars[start, end). */
	public static String decodeXmlEscapeSequence(char[] chars, int start, int end) {
		StringBuilder out = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = chars[i];
			int semi = -1;
			if (c == '&') {
				for (int j = i + 1; j < end && j < i + 12; j++) {
					if (chars[j] == ';') {
						semi = j;
						break;
					}
				}
			}
			if (semi < 0) {
				out.append(c);
				continue;
			}
			String name = new String(chars, i + 1, semi - i - 1);
			String rep = null;
			if (name.equals("amp")) {
				rep = "&";
			} else if (name.equals("lt")) {
				rep = "<";
			} else if (name.equals("gt")) {
				rep = ">";
			} else if (name.equals("quot")) {
				rep = "\"";
			} else if (name.equals("apos")) {
				rep = "'";
			} else if (name.startsWith("#")) {
				try {
					int code = name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					rep = new String(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					rep = null;
				}
			}
			if (rep == null) {
				out.append(c);
			} else {
				out.append(rep);
				i = semi;
			}
		}
		return out.toString();
	}

	/** Escapes the text for a JavaScript string literal (quotes, backslash, control characters, < and >). */
	public static String encodeJavascriptString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\'"); break;
			case '"': out.append("\\\""); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			case '<': out.append("\\u003c"); break;
			case '>': out.append("\\u003e"); break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/** Escapes & < > " ' as XML entities. */
	public static String encodeXmlEscapeSequence(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/** The index of the string in the array, -1 when absent. */
	public static int findStringIndex(String[] list, String value) {
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.length; i++) {
			if (value == null ? list[i] == null : value.equals(list[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits the text at the separator, trimming each element. When the escape character differs from
	 * the separator it makes the next character literal; when both are the same the text is simply
	 * split. Null or empty text gives an empty Vector.
	 */
	public static Vector parseArray(String text, char sep, char esc) {
		Vector v = new Vector();
		if (text == null || text.length() == 0) {
			return v;
		}
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (esc != sep && c == esc && i + 1 < text.length()) {
				cur.append(text.charAt(++i));
			} else if (c == sep) {
				v.addElement(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		v.addElement(cur.toString().trim());
		return v;
	}

	/** Replaces every occurrence of the old text at or after the start index. */
	public static String replaceString(String value, String oldText, String newText, int start) {
		if (value == null || oldText == null || oldText.length() == 0) {
			return value;
		}
		int from = Math.max(0, start);
		if (from >= value.length()) {
			return value;
		}
		return value.substring(0, from) + value.substring(from).replace(oldText, newText == null ? "" : newText);
	}

	/** %xx-encodes (lower-case hex, UTF-8) everything but letters, digits and - _ . ~ */
	public static String urlEncode(String value) {
		return encodeUrl(value, false, StandardCharsets.UTF_8);
	}

	/** As urlEncode; with spaceAsPlus a blank becomes '+'. */
	public static String urlEncodeEx(String value, boolean spaceAsPlus) {
		return encodeUrl(value, spaceAsPlus, StandardCharsets.UTF_8);
	}

	/** As urlEncodeEx, in the named encoding (UTF-8 when unknown); every mode ("full"...) encodes all reserved characters. */
	public static String urlEncodeEx(String value, boolean spaceAsPlus, String mode, String encoding) {
		Charset cs = StandardCharsets.UTF_8;
		try {
			if (encoding != null) {
				cs = Charset.forName(encoding);
			}
		} catch (IllegalArgumentException e) {
			cs = StandardCharsets.UTF_8;
		}
		return encodeUrl(value, spaceAsPlus, cs);
	}

	private static String encodeUrl(String value, boolean spaceAsPlus, Charset cs) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (byte b : value.getBytes(cs)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				out.append((char) c);
			} else if (c == ' ' && spaceAsPlus) {
				out.append('+');
			} else {
				out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return out.toString();
	}
}
