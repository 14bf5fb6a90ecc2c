/* Stand-in for the host's zendatra.provider.Provider: written from the project's calls (the host itself can't be had). */
package zendatra.provider;

import zendatra.data.DataBinder;

/** A named resource of the host (e.g. the system database, a Workspace) with its configuration data. */
public class Provider {
	private final Object m_provider;
	private final DataBinder m_providerData = new DataBinder();
	public Provider(Object provider) {
		m_provider = provider;
	}
	public Object getProvider() {
		return m_provider;
	}
	public DataBinder getProviderData() {
		return m_providerData;
	}
}
