/* Stand-in for the host's zendatra.server.utils.ComponentFeatures: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import zendatra.common.*;
import zendatra.data.*;

/** The features of the installed components. */
public class ComponentFeatures extends zendatra.server.utils.ComponentInstaller {
	public ComponentFeatures() throws DataException, ServiceException {
	}
}
