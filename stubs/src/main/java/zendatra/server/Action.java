/* Stand-in for the host's zendatra.server.Action: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.data.*;

/**
 * One step of a service: a type (1/5 query into a result set, 2 execute a query, 3 Java method,
 * 10 label), a function (query or method name), comma-separated parameters, control flags and an
 * error message (null when the definition gives none, so the service's message applies).
 */
public class Action {
	public Action() {
	}

	/** Control flag names to their bit codes; subclasses add their own names. */
	public static Map m_codeMap = new HashMap();
	static {
		putDefaultCodes();
	}

	public int m_type;
	public String m_function;
	public Vector m_params = new Vector();
	public int m_controlFlag;
	public String m_errorMsg;

	private static void putDefaultCodes() {
		m_codeMap.putIfAbsent("mustExist", Integer.valueOf(2));
		m_codeMap.putIfAbsent("beginTran", Integer.valueOf(4));
		m_codeMap.putIfAbsent("commitTran", Integer.valueOf(8));
		m_codeMap.putIfAbsent("mustNotExist", Integer.valueOf(0x10));
		m_codeMap.putIfAbsent("quietError", Integer.valueOf(0x40));
		m_codeMap.putIfAbsent("beginTranNested", Integer.valueOf(0x80));
	}

	public void init(int type, String function, String params, String controlFlags, String errorMsg) throws DataException {
		initMaps();
		m_type = type;
		m_function = function == null ? "" : function.trim();
		m_params = parseParams(params);
		m_controlFlag = parseControlFlags(controlFlags);
		m_errorMsg = errorMsg == null || errorMsg.length() == 0 ? null : errorMsg;
	}

	public void initMaps() {
		putDefaultCodes();
	}

	public Vector getParams() {
		return m_params;
	}

	public int getNumParams() {
		return m_params == null ? 0 : m_params.size();
	}

	public String getParamAt(int index) throws DataException {
		if (index < 0 || index >= getNumParams()) {
			throw new DataException("Action " + m_function + " has no parameter " + (index + 1) + " (it has " + getNumParams() + ").");
		}
		Object value = m_params.elementAt(index);
		return value == null ? null : value.toString();
	}

	public Action shallowClone() {
		Action a = new Action();
		a.m_type = m_type;
		a.m_function = m_function;
		a.m_params = m_params;
		a.m_controlFlag = m_controlFlag;
		a.m_errorMsg = m_errorMsg;
		return a;
	}

	/** Splits at commas, except inside <$ … $> script and after a backslash (\, is a literal comma). */
	static Vector parseParams(String params) {
		Vector v = new Vector();
		if (params == null || params.trim().length() == 0) {
			return v;
		}
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < params.length(); i++) {
			char c = params.charAt(i);
			if (c == '\\' && i + 1 < params.length() && params.charAt(i + 1) == ',') {
				cur.append(',');
				i++;
			} else if (params.startsWith("<$", i)) {
				depth++;
				cur.append("<$");
				i++;
			} else if (depth > 0 && params.startsWith("$>", i)) {
				depth--;
				cur.append("$>");
				i++;
			} else if (c == ',' && depth == 0) {
				v.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		v.add(cur.toString().trim());
		return v;
	}

	/** Flags are numbers (decimal or 0x hex) or names from m_codeMap, separated by commas, blanks, | or +. */
	static int parseControlFlags(String flags) throws DataException {
		int result = 0;
		if (flags == null) {
			return 0;
		}
		for (String token : flags.split("[,\\s|+]+")) {
			if (token.length() == 0) {
				continue;
			}
			Object code = m_codeMap.get(token);
			if (code instanceof Integer) {
				result |= ((Integer) code).intValue();
				continue;
			}
			try {
				if (token.startsWith("0x") || token.startsWith("0X")) {
					result |= Integer.parseInt(token.substring(2), 16);
				} else {
					result |= Integer.parseInt(token);
				}
			} catch (NumberFormatException e) {
				throw new DataException("Unknown action control flag '" + token + "'.");
			}
		}
		return result;
	}
}
