/* Stand-in for the host's zendatra.server.utils.CompInstallUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;
import zendatra.shared.*;

/** Helpers of component installation: install IDs, settings files, indexes, services run by an installer. */
public class CompInstallUtils {
	/** The component's install ID (see ComponentListEditor). */
	public static String getInstallID(String component) throws DataException, ServiceException {
		return ComponentListManager.getEditor().getComponentData(component).getLocal("installID");
	}

	/** The directory of the component's settings files: <AppData>/components/<component>/ (created when missing). */
	public static String getInstallConfPath(String installID, String component) throws DataException, ServiceException {
		return componentDir(component);
	}

	static String componentDir(String component) {
		String dir = DirectoryLocator.getAppDataDirectory() + "components/" + component.replaceAll("[^A-Za-z0-9_.-]", "_") + "/";
		new File(dir).mkdirs();
		return dir;
	}

	/** Writes the values as KEY=VALUE lines (sorted, escaped as java.util.Properties reads them) to the file. */
	public static void setFileProperty(Properties values, String path) throws DataException, ServiceException {
		File f = new File(path);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			for (String key : new TreeSet<>(values.stringPropertyNames())) {
				w.write(escape(key, true) + "=" + escape(values.getProperty(key), false) + "\n");
			}
		} catch (IOException e) {
			throw new ServiceException("Unable to write " + path + ": " + e.getMessage(), e);
		}
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if ((isKey && (c == '=' || c == ':' || c == ' ')) || (i == 0 && (c == ' ' || c == '#' || c == '!'))) {
				sb.append('\\').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Creates the index <table>_<column> on table(column) unless it exists. */
	public static void addIndex(Workspace ws, String table, String column) throws ServiceException, DataException {
		String name = (table + "_" + column).replaceAll("[^A-Za-z0-9_]", "_");
		try {
			ws.executeSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column + ")");
		} catch (RuntimeException e) {
			throw new ServiceException("Unable to create the index " + name + ": " + e.getMessage(), e);
		}
	}

	/** Runs a service outside a request, as the system administrator (sysadmin), on the binder. */
	public static void executeService(Workspace ws, String name, DataBinder binder) throws DataException, ServiceException {
		ServiceData sd = ServiceManager.getService(name);
		if (sd == null) {
			throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
		}
		Service service = ServiceManager.createService(sd.m_classID, ws, null, binder, sd);
		service.setSendFlags(true, true);
		service.initDelegatedObjects();
		UserData admin = Users.loadUser(ws, "sysadmin");
		if (admin != null) {
			UserProfileEditor.loadStoredTopics(admin);
			service.setUserData(admin);
		}
		service.doRequest();
	}
}
