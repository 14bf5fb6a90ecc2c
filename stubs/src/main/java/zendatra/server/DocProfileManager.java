/* Stand-in for the host's zendatra.server.DocProfileManager: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

public class DocProfileManager {
	/** The field whose value selects a document profile: DocProfileTriggerField, default dDocType. */
	public static String getTriggerField() throws DataException, ServiceException {
		String field = SharedObjects.getEnvironmentValue("DocProfileTriggerField");
		return field == null || field.length() == 0 ? "dDocType" : field;
	}
}
