/* Stand-in for the host's zendatra.provider.Providers: written from the project's calls (the host itself can't be had). */
package zendatra.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import zendatra.jdbc.JdbcWorkspace;

/** The host's providers by name; the system database is "SystemDatabase". */
public class Providers {
	private static final Map<String, Provider> s_providers = new LinkedHashMap<String, Provider>();

	public static synchronized void addProvider(String name, Provider provider) {
		if (name == null) {
			return;
		}
		if (provider == null) {
			s_providers.remove(name);
		} else {
			s_providers.put(name, provider);
		}
	}
	public static synchronized Provider getProvider(String name) {
		return name == null ? null : s_providers.get(name);
	}
	/** Lets each database provider give back the calling thread's connection. */
	public static void releaseConnections() {
		List<Provider> list;
		synchronized (Providers.class) {
			list = new ArrayList<Provider>(s_providers.values());
		}
		for (Provider p : list) {
			if (p.getProvider() instanceof JdbcWorkspace) {
				((JdbcWorkspace) p.getProvider()).releaseConnection();
			}
		}
	}
	public static synchronized void reset() {
		s_providers.clear();
	}
}
