/* Stand-in for the host's zendatra.server.PageMerger: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * Evaluates script against a binder: literal text with <$ … $> tags. A tag is an expression whose
 * value is written out (<$name$>, <$fn(arg, …)$>, "text", 12), an assignment to a local value
 * (<$name = expression$>), or one of if / elseif / else / endif. Expressions: string and number
 * literals, names, function calls, ( ), & (join), + - * / %, == != < <= > >= like (with * and ?),
 * not, and, or. A name is looked up in the registered script extensions, then the binder's local
 * values, the active result sets (innermost first) and the environment (#local. #active. #env.
 * pick one). A function is looked up in the extensions, then among the few built in here.
 * <$-- … $> is a comment; <$include name$> writes nothing (this host has no include resources).
 */
public class PageMerger extends zendatra.common.DynamicHtmlMerger {
	private static final List<ScriptExtensionsAdaptor> s_extensions = new CopyOnWriteArrayList<>();

	private DataBinder m_binder;
	private ExecutionContext m_cxt;
	public boolean m_isLocked;

	public PageMerger(DataBinder binder, ExecutionContext cxt) throws DataException {
		m_binder = binder;
		m_cxt = cxt;
	}

	/** Host-internal: adds a script extension (instantiated now); extensions registered first are asked first. */
	public static void registerScriptExtension(String className) throws ServiceException {
		try {
			Object o = Class.forName(className).getDeclaredConstructor().newInstance();
			if (!(o instanceof ScriptExtensionsAdaptor)) {
				throw new ServiceException("Class " + className + " is not a script extension.");
			}
			s_extensions.add((ScriptExtensionsAdaptor) o);
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new ServiceException("Unable to create script extension " + className + ": " + e, e);
		}
	}

	/** Host-internal: forgets the registered script extensions. */
	public static void reset() {
		s_extensions.clear();
	}

	public void releaseAllTemporary() {
		super.releaseAllTemporary();
	}

	public DataBinder getDataBinder() {
		return m_binder;
	}

	public void setDataBinder(DataBinder binder) {
		m_binder = binder;
	}

	public ExecutionContext getExecutionContext() {
		return m_cxt;
	}

	public void setExecutionContext(ExecutionContext cxt) {
		m_cxt = cxt;
	}

	public String evaluateScript(String script) throws IOException {
		try {
			return run(parseScriptInternal(script));
		} catch (ServiceException | DataException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Evaluates; an error is logged and the text written up to it is returned. */
	public String evaluateScriptReportError(String script) throws DataException, ServiceException {
		StringBuilder out = new StringBuilder();
		try {
			HtmlChunk[] chunks = parseScriptInternal(script).m_htmlChunkArray;
			execBlock(chunks, 0, chunks.length, out);
		} catch (ServiceException | DataException e) {
			Report.error("system", "Script error: " + e.getMessage(), e);
		}
		return out.toString();
	}

	public DynamicHtml parseScriptInternal(String script) throws DataException, ServiceException {
		return DynamicHtml.parse(script, "memory");
	}

	/** Evaluates; when the local isReportToErrorPage is set, an error goes into the local scriptErrorReportMsg instead of being thrown. */
	public String executeDynamicHtml(DynamicHtml dh) throws DataException, ServiceException {
		try {
			return run(dh);
		} catch (ServiceException | DataException e) {
			Object report = appGetLocalVariable("isReportToErrorPage");
			if (report != null && report.toString().length() > 0) {
				appSetLocalVariable("scriptErrorReportMsg", e.getMessage() == null ? e.toString() : e.getMessage());
				return "";
			}
			throw e;
		}
	}

	/** Local values of the binder. */
	public Object appGetLocalVariable(String name) {
		return m_binder == null ? null : m_binder.getLocal(name);
	}

	public void appSetLocalVariable(String name, String value) {
		if (m_binder == null) {
			return;
		}
		if (value == null) {
			m_binder.removeLocal(name);
		} else {
			m_binder.putLocal(name, value);
		}
	}

	private String run(DynamicHtml dh) throws DataException, ServiceException {
		StringBuilder out = new StringBuilder();
		HtmlChunk[] chunks = dh == null || dh.m_htmlChunkArray == null ? new HtmlChunk[0] : dh.m_htmlChunkArray;
		execBlock(chunks, 0, chunks.length, out);
		return out.toString();
	}

	// ---- statements

	private void execBlock(HtmlChunk[] c, int from, int to, StringBuilder out) throws DataException, ServiceException {
		int i = from;
		while (i < to) {
			HtmlChunk ch = c[i];
			if (ch.m_type != HtmlChunk.SCRIPT) {
				out.append(ch.m_text == null ? "" : ch.m_text);
				i++;
				continue;
			}
			String text = ch.m_text == null ? "" : ch.m_text.trim();
			String kw = keyword(text);
			if (kw.equals("if")) {
				i = execIf(c, i, to, out);
			} else if (kw.equals("elseif") || kw.equals("else") || kw.equals("endif")) {
				throw new ServiceException("Script error: " + kw + " without if.");
			} else {
				if (!text.startsWith("--") && text.length() > 0 && !kw.equals("include")) {
					execStatement(text, out);
				}
				i++;
			}
		}
	}

	/** Runs the if block starting at c[start]; returns the index after its endif. */
	private int execIf(HtmlChunk[] c, int start, int to, StringBuilder out) throws DataException, ServiceException {
		List<Integer> heads = new ArrayList<>();
		heads.add(start);
		int depth = 0;
		int end = -1;
		for (int j = start + 1; j < to && end < 0; j++) {
			if (c[j].m_type != HtmlChunk.SCRIPT) {
				continue;
			}
			String kw = keyword(c[j].m_text.trim());
			if (kw.equals("if")) {
				depth++;
			} else if (kw.equals("endif")) {
				if (depth == 0) {
					end = j;
				} else {
					depth--;
				}
			} else if ((kw.equals("elseif") || kw.equals("else")) && depth == 0) {
				heads.add(j);
			}
		}
		if (end < 0) {
			throw new ServiceException("Script error: if without endif.");
		}
		for (int k = 0; k < heads.size(); k++) {
			int head = heads.get(k);
			int next = k + 1 < heads.size() ? heads.get(k + 1) : end;
			String text = c[head].m_text.trim();
			String kw = keyword(text);
			if (kw.equals("else") || isTrue(evaluate(text.substring(kw.length())))) {
				execBlock(c, head + 1, next, out);
				break;
			}
		}
		return end + 1;
	}

	private static String keyword(String text) {
		int n = 0;
		while (n < text.length() && Character.isLetter(text.charAt(n))) {
			n++;
		}
		String w = text.substring(0, n);
		boolean alone = n == text.length() || Character.isWhitespace(text.charAt(n)) || text.charAt(n) == '(';
		return alone && (w.equals("if") || w.equals("elseif") || w.equals("else") || w.equals("endif") || w.equals("include")) ? w : "";
	}

	private void execStatement(String text, StringBuilder out) throws DataException, ServiceException {
		Parser p = new Parser(text);
		if (p.peekIs(Tok.NAME) && p.lookIs(1, "=")) {
			String name = p.next().text;
			p.next();
			Object value = p.expression();
			p.expectEnd();
			appSetLocalVariable(name, display(value));
			return;
		}
		Object value = p.expression();
		p.expectEnd();
		out.append(display(value));
	}

	private Object evaluate(String expr) throws DataException, ServiceException {
		Parser p = new Parser(expr);
		Object v = p.expression();
		p.expectEnd();
		return v;
	}

	private String display(Object value) {
		return ScriptUtils.getDisplayString(value, m_cxt);
	}

	// ---- values

	private static boolean isTrue(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		if (s.length() == 0 || s.equalsIgnoreCase("false")) {
			return false;
		}
		Double d = number(s);
		return d == null || d.doubleValue() != 0;
	}

	private static Double number(Object v) {
		if (v instanceof Number) {
			return Double.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return Double.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		if (v == null) {
			return null;
		}
		try {
			return Double.valueOf(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Object numeric(double d) {
		return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
	}

	/** A name's value: extensions, then locals, active result sets, environment. Unknown: "". */
	private Object variable(String name) throws DataException, ServiceException {
		if (name.startsWith("#local.")) {
			return nz(m_binder == null ? null : m_binder.getLocal(name.substring(7)));
		}
		if (name.startsWith("#active.")) {
			return nz(activeValue(name.substring(8)));
		}
		if (name.startsWith("#env.")) {
			return nz(envValue(name.substring(5)));
		}
		for (ScriptExtensionsAdaptor ext : s_extensions) {
			ScriptInfo info = ext.getVariableInfo(name);
			if (info == null) {
				continue;
			}
			boolean[] b = new boolean[1];
			String[] s = new String[1];
			if (ext.evaluateValue(info, b, s, m_cxt, false)) {
				return s[0] != null ? (Object) s[0] : (Object) Boolean.valueOf(b[0]);
			}
		}
		String v = m_binder == null ? null : m_binder.getLocal(name);
		if (v == null) {
			v = activeValue(name);
		}
		if (v == null) {
			v = envValue(name);
		}
		return nz(v);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private String activeValue(String name) {
		if (m_binder == null || m_binder.m_activeResultSets == null) {
			return null;
		}
		List active = m_binder.m_activeResultSets;
		for (int i = active.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) active.get(i);
			ResultSet rs = (ResultSet) entry[1];
			if (rs != null && rs.isRowPresent()) {
				int index = rs.getFieldInfoIndex(name);
				if (index >= 0) {
					return rs.getStringValue(index);
				}
			}
		}
		return null;
	}

	private String envValue(String name) throws DataException {
		String v = m_binder == null ? null : m_binder.getEnvironmentValue(name);
		return v != null ? v : SharedObjects.getEnvironmentValue(name);
	}

	private Object call(String name, List<Object> args) throws DataException, ServiceException {
		for (ScriptExtensionsAdaptor ext : s_extensions) {
			ScriptInfo info = ext.getFunctionInfo(name);
			if (info == null) {
				continue;
			}
			Object[] a = new Object[args.size() + 1];
			for (int i = 0; i < args.size(); i++) {
				a[i] = args.get(i);
			}
			if (ext.evaluateFunction(info, a, m_cxt)) {
				return a[a.length - 1];
			}
		}
		return builtIn(name, args);
	}

	private Object builtIn(String name, List<Object> args) throws DataException, ServiceException {
		switch (name) {
		case "dateCurrent":
			long days = args.isEmpty() ? 0 : ScriptUtils.getLongVal(args.get(0), m_cxt);
			return LocaleUtils.formatODBC(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
		case "computeDocUrl": {
			// the web location of the current item's file: <web root>vault/<dID>/<original name>
			String root = nz(envValue("HttpRelativeWebRoot"));
			root = root.startsWith("/") ? root : "/" + root;
			root = root.endsWith("/") ? root : root + "/";
			return root + "vault/" + display(variable("dID")) + "/" + StringUtils.urlEncode(display(variable("dOriginalName")));
		}
		default:
			throw new ServiceException(LocaleUtils.encodeMessage("csScriptUnknownFunction", null, name));
		}
	}

	private static int compare(Object a, Object b) {
		Double x = number(a);
		Double y = number(b);
		if (x != null && y != null) {
			return Double.compare(x.doubleValue(), y.doubleValue());
		}
		return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
	}

	private static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			re.append(ch == '*' ? ".*" : ch == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(s).matches();
	}

	// ---- expressions

	private enum Tok { NAME, STRING, NUMBER, OP, END }

	private static final class Token {
		final Tok type;
		final String text;

		Token(Tok type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	private final class Parser {
		private final List<Token> m_tokens = new ArrayList<>();
		private int m_pos;

		Parser(String text) throws ServiceException {
			int i = 0;
			while (i < text.length()) {
				char ch = text.charAt(i);
				if (Character.isWhitespace(ch)) {
					i++;
				} else if (ch == '"' || ch == '\'') {
					StringBuilder sb = new StringBuilder();
					int j = i + 1;
					while (j < text.length() && text.charAt(j) != ch) {
						char d = text.charAt(j);
						if (d == '\\' && j + 1 < text.length()) {
							char e = text.charAt(++j);
							sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
						} else {
							sb.append(d);
						}
						j++;
					}
					if (j >= text.length()) {
						throw new ServiceException("Script error: unclosed string in '" + text + "'.");
					}
					m_tokens.add(new Token(Tok.STRING, sb.toString()));
					i = j + 1;
				} else if (Character.isDigit(ch)) {
					int j = i;
					while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
						j++;
					}
					m_tokens.add(new Token(Tok.NUMBER, text.substring(i, j)));
					i = j;
				} else if (Character.isLetter(ch) || ch == '_' || ch == '#') {
					int j = i + 1;
					while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.:#".indexOf(text.charAt(j)) >= 0)) {
						j++;
					}
					m_tokens.add(new Token(Tok.NAME, text.substring(i, j)));
					i = j;
				} else {
					String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
					if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("<>")) {
						m_tokens.add(new Token(Tok.OP, two.equals("<>") ? "!=" : two));
						i += 2;
					} else if ("=<>()&,+-*/%!".indexOf(ch) >= 0) {
						m_tokens.add(new Token(Tok.OP, String.valueOf(ch)));
						i++;
					} else {
						throw new ServiceException("Script error: unexpected '" + ch + "' in '" + text + "'.");
					}
				}
			}
			m_tokens.add(new Token(Tok.END, ""));
		}

		boolean peekIs(Tok type) {
			return m_tokens.get(m_pos).type == type;
		}

		boolean lookIs(int ahead, String op) {
			Token t = m_tokens.get(Math.min(m_pos + ahead, m_tokens.size() - 1));
			return t.type == Tok.OP && t.text.equals(op);
		}

		private boolean isWord(String w) {
			Token t = m_tokens.get(m_pos);
			return t.type == Tok.NAME && t.text.equals(w);
		}

		Token next() {
			return m_tokens.get(m_pos++);
		}

		void expectEnd() throws ServiceException {
			if (!peekIs(Tok.END)) {
				throw new ServiceException("Script error: unexpected '" + m_tokens.get(m_pos).text + "'.");
			}
		}

		private void expect(String op) throws ServiceException {
			if (!lookIs(0, op)) {
				throw new ServiceException("Script error: '" + op + "' expected before '" + m_tokens.get(m_pos).text + "'.");
			}
			m_pos++;
		}

		Object expression() throws DataException, ServiceException {
			Object left = and();
			while (isWord("or")) {
				m_pos++;
				Object right = and();
				left = Boolean.valueOf(isTrue(left) || isTrue(right));
			}
			return left;
		}

		private Object and() throws DataException, ServiceException {
			Object left = not();
			while (isWord("and")) {
				m_pos++;
				Object right = not();
				left = Boolean.valueOf(isTrue(left) && isTrue(right));
			}
			return left;
		}

		private Object not() throws DataException, ServiceException {
			if (isWord("not") || lookIs(0, "!")) {
				m_pos++;
				return Boolean.valueOf(!isTrue(not()));
			}
			return comparison();
		}

		private Object comparison() throws DataException, ServiceException {
			Object left = additive();
			Token t = m_tokens.get(m_pos);
			String op = t.type == Tok.OP ? t.text : t.type == Tok.NAME && t.text.equals("like") ? "like" : null;
			if (op == null || !(op.equals("==") || op.equals("!=") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">=") || op.equals("like"))) {
				return left;
			}
			m_pos++;
			Object right = additive();
			switch (op) {
			case "==":
				return Boolean.valueOf(compare(left, right) == 0);
			case "!=":
				return Boolean.valueOf(compare(left, right) != 0);
			case "<":
				return Boolean.valueOf(compare(left, right) < 0);
			case ">":
				return Boolean.valueOf(compare(left, right) > 0);
			case "<=":
				return Boolean.valueOf(compare(left, right) <= 0);
			case ">=":
				return Boolean.valueOf(compare(left, right) >= 0);
			default:
				return Boolean.valueOf(like(display(left), display(right)));
			}
		}

		private Object additive() throws DataException, ServiceException {
			Object left = multiplicative();
			while (lookIs(0, "&") || lookIs(0, "+") || lookIs(0, "-")) {
				String op = next().text;
				Object right = multiplicative();
				Double x = number(left);
				Double y = number(right);
				if (op.equals("&") || x == null || y == null) {
					left = display(left) + display(right);
				} else {
					left = numeric(op.equals("+") ? x + y : x - y);
				}
			}
			return left;
		}

		private Object multiplicative() throws DataException, ServiceException {
			Object left = unary();
			while (lookIs(0, "*") || lookIs(0, "/") || lookIs(0, "%")) {
				String op = next().text;
				Object right = unary();
				Double x = number(left);
				Double y = number(right);
				if (x == null || y == null) {
					throw new ServiceException("Script error: '" + op + "' needs numbers.");
				}
				left = numeric(op.equals("*") ? x * y : op.equals("/") ? x / y : x % y);
			}
			return left;
		}

		private Object unary() throws DataException, ServiceException {
			if (lookIs(0, "-")) {
				m_pos++;
				Double x = number(unary());
				if (x == null) {
					throw new ServiceException("Script error: '-' needs a number.");
				}
				return numeric(-x);
			}
			return primary();
		}

		private Object primary() throws DataException, ServiceException {
			Token t = next();
			switch (t.type) {
			case STRING:
				return t.text;
			case NUMBER:
				return t.text.indexOf('.') >= 0 ? (Object) Double.valueOf(t.text) : (Object) Long.valueOf(t.text);
			case NAME:
				if (lookIs(0, "(")) {
					m_pos++;
					List<Object> args = new ArrayList<>();
					if (!lookIs(0, ")")) {
						args.add(expression());
						while (lookIs(0, ",")) {
							m_pos++;
							args.add(expression());
						}
					}
					expect(")");
					return call(t.text, args);
				}
				return variable(t.text);
			case OP:
				if (t.text.equals("(")) {
					Object v = expression();
					expect(")");
					return v;
				}
				break;
			default:
				break;
			}
			throw new ServiceException("Script error: unexpected '" + t.text + "'.");
		}
	}
}
