/* Stand-in for the host's zendatra.server.utils.ComponentListEditor: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import java.io.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.resource.*;
import zendatra.server.*;
import zendatra.shared.*;

/**
 * Reads a component's entry: name, status (from the shared table Components) and installID, kept
 * in <AppData>/components/<name>/component.hda and made up when the component is first seen.
 */
public class ComponentListEditor {
	ComponentListEditor() {
	}

	public synchronized DataBinder getComponentData(String name) throws DataException, ServiceException {
		String dir = CompInstallUtils.componentDir(name);
		DataBinder data = new DataBinder();
		boolean known = ResourceUtils.serializeDataBinder(dir, "component.hda", data, false, false);
		if (!known || data.getLocal("installID") == null) {
			data.putLocal("name", name);
			data.putLocal("installID", name + "-" + Long.toString(System.currentTimeMillis(), 36));
			if (!ResourceUtils.serializeDataBinder(dir, "component.hda", data, true, false)) {
				throw new ServiceException("Unable to write the entry of component " + name + ".");
			}
		}
		DataResultSet components = SharedObjects.getTable("Components");
		String status = components == null ? null : ResultSetUtils.findValue(components, "name", name, "status");
		data.putLocal("status", status == null ? "Disabled" : status);
		return data;
	}
}
