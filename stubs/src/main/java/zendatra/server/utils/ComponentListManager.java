/* Stand-in for the host's zendatra.server.utils.ComponentListManager: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import zendatra.common.*;
import zendatra.data.*;

/** The list of components of this server. */
public class ComponentListManager {
	public static ComponentListEditor getEditor() throws DataException, ServiceException {
		return new ComponentListEditor();
	}
}
