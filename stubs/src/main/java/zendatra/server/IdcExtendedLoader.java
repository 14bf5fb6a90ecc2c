/* Stand-in for the host's zendatra.server.IdcExtendedLoader: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.provider.*;

/**
 * The context of the start-up filters: the system database and the host's configuration values
 * kept in the table Config(dSection, dName, dValue, dVersion).
 */
public class IdcExtendedLoader implements zendatra.common.ExecutionContext {
	public IdcExtendedLoader() {
	}
	private final Map m_cachedData = new HashMap();

	/** The workspace of the SystemDatabase provider. */
	public Workspace getLoaderWorkspace() throws DataException, ServiceException {
		Provider p = Providers.getProvider("SystemDatabase");
		if (p == null || !(p.getProvider() instanceof Workspace)) {
			throw new DataException("The system database is not available.");
		}
		return (Workspace) p.getProvider();
	}

	/** dValue of the Config row (section, name, version), null when there is none. */
	public String getDBConfigValue(String section, String name, String version) throws DataException {
		Workspace ws = workspace();
		ResultSet rs = ws.createResultSet("QhostConfigValue", params(section, name, version, null));
		if (rs == null || !rs.first()) {
			return null;
		}
		return rs.getStringValue(0);
	}

	/** Replaces the Config row (section, name, version); a null value removes it. */
	public void setDBConfigValue(String section, String name, String version, String value) throws DataException, ServiceException {
		Workspace ws = workspace();
		Parameters p = params(section, name, version, value);
		ws.execute("DhostConfigValue", p);
		if (value != null) {
			ws.execute("IhostConfigValue", p);
		}
	}

	private Workspace workspace() throws DataException {
		Workspace ws;
		try {
			ws = getLoaderWorkspace();
		} catch (ServiceException e) {
			throw new DataException(e.getMessage());
		}
		DataUtils.defineQuery(ws, "QhostConfigValue", "SELECT dValue FROM Config WHERE dSection=? AND dName=? AND dVersion=?",
			"dSection varchar\ndName varchar\ndVersion varchar");
		DataUtils.defineQuery(ws, "DhostConfigValue", "DELETE FROM Config WHERE dSection=? AND dName=? AND dVersion=?",
			"dSection varchar\ndName varchar\ndVersion varchar");
		DataUtils.defineQuery(ws, "IhostConfigValue", "INSERT INTO Config (dSection, dName, dValue, dVersion) VALUES (?, ?, ?, ?)",
			"dSection varchar\ndName varchar\ndValue varchar\ndVersion varchar");
		return ws;
	}

	private static Parameters params(String section, String name, String version, String value) {
		Properties p = new Properties();
		p.put("dSection", section == null ? "" : section);
		p.put("dName", name == null ? "" : name);
		p.put("dVersion", version == null ? "" : version);
		if (value != null) {
			p.put("dValue", value);
		}
		return new PropParameters(p);
	}

	public Object getCachedObject(String key) {
		return m_cachedData.get(key);
	}

	public void setCachedObject(String key, Object value) {
		m_cachedData.put(key, value);
	}
}
