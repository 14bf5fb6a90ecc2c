/* Stand-in for the host's zendatra.server.ServiceRequestImplementor: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;

/**
 * Per-request state shared by a service and its subservices: the nesting count, the binder
 * preservation settings and the transaction count. Transactions nest in the workspace, for each
 * thread: the database transaction begins with the first begin and is committed by the matching
 * last commit; a rollback undoes it whole.
 */
public class ServiceRequestImplementor {
	public int m_nestingServiceCount;
	private int m_tranCounter;
	private boolean m_rollbackFailed;
	private BinderPreservation m_preservation;
	private BinderPreservation m_preservationDefaults;

	int getTranCounter() {
		return m_tranCounter;
	}

	/** The settings set last, else the defaults, else "preserve everything" (empty sets). */
	public BinderPreservation getBinderPreservation() throws ServiceException {
		if (m_preservation != null) {
			return m_preservation;
		}
		return m_preservationDefaults != null ? m_preservationDefaults : new BinderPreservation();
	}

	public void setBinderPreservation(BinderPreservation bp) throws ServiceException {
		m_preservation = bp;
	}

	public void setBinderPreservationDefaults(BinderPreservation bp) throws DataException, ServiceException {
		m_preservationDefaults = bp;
	}

	public void beginTransaction(int flags, Service service) throws DataException, ServiceException {
		Workspace ws = service.getWorkspace();
		if (ws != null) {
			ws.beginTran();
		}
		m_tranCounter++;
	}

	public void commitTransaction(int flags, Service service) throws DataException, ServiceException {
		if (m_tranCounter == 0) {
			Report.trace("services", "commit without a transaction in " + name(service), null);
			return;
		}
		m_tranCounter--;
		Workspace ws = service.getWorkspace();
		if (ws != null) {
			ws.commitTran();
		}
	}

	public void rollbackTransaction(int flags, Service service) throws ServiceException {
		if (m_tranCounter == 0) {
			return;
		}
		m_tranCounter = 0;
		Workspace ws = service.getWorkspace();
		if (ws != null) {
			try {
				ws.rollbackTran();
			} catch (RuntimeException e) {
				m_rollbackFailed = true;
				throw new ServiceException("Rollback failed in " + name(service) + ": " + e.getMessage(), e);
			}
		}
	}

	public void closeTransactionListener(int flags, Service service) throws ServiceException {
		if ((flags & 8) != 0 || m_rollbackFailed) {
			Report.trace("services", "transaction of " + name(service) + " closed after a failed rollback", null);
		}
		m_rollbackFailed = false;
	}

	private static String name(Service service) {
		ServiceData sd = service.getServiceData();
		return sd == null ? "?" : sd.m_name;
	}
}
