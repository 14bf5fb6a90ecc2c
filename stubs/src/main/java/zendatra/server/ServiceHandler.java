/* Stand-in for the host's zendatra.server.ServiceHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;

/** A set of action methods attached to a service; the service keeps the fields current before each action. */
public class ServiceHandler {
	public ServiceHandler() {
	}
	protected Service m_service;
	protected DataBinder m_binder;
	protected Workspace m_workspace;
	protected Action m_currentAction;

	public void init(Service service) throws DataException, ServiceException {
		m_service = service;
		m_binder = service.getBinder();
		m_workspace = service.getWorkspace();
		m_currentAction = service.getCurrentAction();
	}
}
