/* Stand-in for the host's zendatra.server.SubjectCallbackAdapter: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;

/** Called back when a subject (a named piece of shared state) changed; refresh reloads it. */
public class SubjectCallbackAdapter {
	public SubjectCallbackAdapter() {
	}
	public Workspace m_workspace;

	public void refresh(String subject) throws DataException, ServiceException {
	}
}
