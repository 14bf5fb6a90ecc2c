/* Stand-in for the host's zendatra.server.utils.ComponentPreferenceData: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** A component's own settings files: 1 = install.cfg, 2 = config.cfg (KEY=VALUE lines) in its install directory. */
public class ComponentPreferenceData {
	/** The file's values; empty when it does not exist yet. */
	public static Properties getComponentData(String component, String installID, int which) throws DataException, ServiceException {
		String path = CompInstallUtils.getInstallConfPath(installID, component) + (which == 1 ? "install.cfg" : "config.cfg");
		Properties p = new Properties();
		File f = new File(path);
		if (!f.exists()) {
			return p;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new ServiceException("Unable to read " + path + ": " + e.getMessage(), e);
		}
		return p;
	}
}
