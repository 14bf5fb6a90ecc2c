/* Stand-in for the host's zendatra.common.Report: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import zendatra.util.IdcMessage;

/**
 * Log lines on stderr: "[level] message: cause". Messages may be encoded (see LocaleUtils) and are
 * shown localized. Traces appear only for active sections (see SystemUtils.isActiveTrace), with the
 * stack trace of a cause; errors show the stack trace of their cause when tracing is on (TraceToStderr).
 */
public class Report {
	public static void trace(String section, String msg, Throwable t) {
		if (SystemUtils.isActiveTrace(section)) {
			print("trace/" + section, msg, t, true);
		}
	}
	public static void trace(String section, Throwable t, IdcMessage msg) {
		if (SystemUtils.isActiveTrace(section)) {
			print("trace/" + section, LocaleUtils.encodeMessage(msg), t, true);
		}
	}
	public static void info(String section, String msg, Throwable t) {
		print("info", msg, t, false);
	}
	public static void warning(String section, String msg, Throwable t) {
		print("warning", msg, t, false);
	}
	public static void warning(String section, Throwable t, IdcMessage msg) {
		print("warning", LocaleUtils.encodeMessage(msg), t, false);
	}
	public static void warning(String section, Throwable t, String key, Object... args) {
		print("warning", keyedText(key, args), t, false);
	}
	public static void error(String section, String msg, Throwable t) {
		print("error", msg, t, false);
	}
	public static void error(String section, Throwable t, String key, Object... args) {
		print("error", keyedText(key, args), t, false);
	}
	public static void fatal(String section, String msg, Throwable t) {
		print("fatal", msg, t, false);
	}

	/** A bare key (no blanks, not encoded) with its arguments, else a message text as it is. */
	private static String keyedText(String text, Object[] args) {
		if (text == null || text.startsWith("!") || text.matches(".*\\s.*")) {
			return text;
		}
		return LocaleResources.getString(text, null, args);
	}

	static void print(String level, String msg, Throwable t, boolean withStack) {
		StringBuilder sb = new StringBuilder("[").append(level).append("] ");
		if (msg != null) {
			sb.append(LocaleResources.localizeMessage(msg, null));
		}
		if (t != null) {
			String tm = t.getMessage();
			sb.append(msg != null ? ": " : "").append(t.getClass().getSimpleName());
			if (tm != null) {
				sb.append(": ").append(LocaleResources.localizeMessage(tm, null));
			}
		}
		synchronized (System.err) {
			System.err.println(sb);
			if (t != null && (withStack || zendatra.shared.SharedObjects.getEnvValueAsBoolean("TraceToStderr", false))) {
				t.printStackTrace(System.err);
			}
		}
	}
}
