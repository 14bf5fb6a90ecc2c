/* Stand-in for the host's zendatra.common.SystemUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;
import zendatra.shared.SharedObjects;

/**
 * Trace sections, version comparison and the server-stop signal.
 * A section is active when added with addAsActiveTrace, or when the environment value TraceToStderr is
 * true and TraceSectionsList (comma separated) is unset or names the section. Traces go to stderr.
 */
public class SystemUtils {
	public static boolean m_verbose;
	public static boolean m_isServerStopped;

	private static final Set<String> s_activeTraces = Collections.synchronizedSet(new HashSet<String>());
	private static final List<Object> s_stopListeners = new ArrayList<Object>();
	private static final Object s_sleepLock = new Object();

	public static void addAsActiveTrace(String section) {
		if (section != null) {
			s_activeTraces.add(section);
		}
	}
	public static void removeAsActiveTrace(String section) {
		s_activeTraces.remove(section);
	}
	public static boolean isActiveTrace(String section) {
		if (section != null && s_activeTraces.contains(section)) {
			return true;
		}
		if (!SharedObjects.getEnvValueAsBoolean("TraceToStderr", false)) {
			return false;
		}
		String list = SharedObjects.getEnvironmentValue("TraceSectionsList");
		if (list == null || list.trim().length() == 0) {
			return true;
		}
		for (String s : list.split(",")) {
			if (s.trim().equals(section)) {
				return true;
			}
		}
		return false;
	}

	/** True when version a is older than version b (dot-separated numbers, missing parts count as 0). */
	public static boolean isOlderVersion(String a, String b) {
		int[] va = versionParts(a);
		int[] vb = versionParts(b);
		for (int i = 0; i < Math.max(va.length, vb.length); i++) {
			int x = i < va.length ? va[i] : 0;
			int y = i < vb.length ? vb[i] : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private static int[] versionParts(String v) {
		if (v == null) {
			return new int[0];
		}
		String[] parts = v.trim().split("\\.");
		int[] nums = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			int end = 0;
			while (end < p.length() && end < 9 && Character.isDigit(p.charAt(end))) {
				end++;
			}
			nums[i] = end == 0 ? 0 : Integer.parseInt(p.substring(0, end));
		}
		return nums;
	}

	/** The object is notified (notifyAll) when the server stops. */
	public static void registerSynchronizationObjectToNotifyOnStop(Object obj) {
		synchronized (s_stopListeners) {
			s_stopListeners.add(obj);
		}
	}

	/** Sleeps the given milliseconds; returns early when the server stops or the thread is interrupted. */
	public static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (s_sleepLock) {
			long left;
			while (!m_isServerStopped && (left = end - System.currentTimeMillis()) > 0) {
				try {
					s_sleepLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public static void trace(String section, String msg) {
		if (isActiveTrace(section)) {
			Report.print("trace/" + section, msg, null, m_verbose);
		}
	}
	public static void traceDumpException(String section, String msg, Throwable t) {
		if (isActiveTrace(section)) {
			Report.print("trace/" + section, msg, t, true);
		}
	}
}
