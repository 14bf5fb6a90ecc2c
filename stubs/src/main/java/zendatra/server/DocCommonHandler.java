/* Stand-in for the host's zendatra.server.DocCommonHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;

/** Document lookups shared by the host's document services. */
public class DocCommonHandler {
	public DocCommonHandler() throws DataException, ServiceException {
	}
	private Service m_service;
	private Action m_currentAction;

	public void init(Service service) throws DataException, ServiceException {
		m_service = service;
	}

	public void setCurrentAction(Action action) throws DataException, ServiceException {
		m_currentAction = action;
	}

	/**
	 * The latest revision of dDocName that is not deleted: its row goes into the result set named
	 * by the action's first parameter (default LATEST_REVISION), and latestID / latestRevisionID
	 * into the local data. Fails when the document has no revision.
	 */
	public void getLatestIDRevInfo() throws DataException, ServiceException {
		DataBinder binder = m_service.getBinder();
		Workspace ws = m_service.getWorkspace();
		String docName = binder.getLocal("dDocName");
		if (docName == null || docName.length() == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "dDocName"));
		}
		DataUtils.defineQuery(ws, "QhostLatestIDRevInfo",
			"SELECT * FROM Revisions WHERE dDocName=? AND dStatus<>'DELETED' ORDER BY dRevisionID DESC", "dDocName varchar");
		ResultSet rs = ws.createResultSet("QhostLatestIDRevInfo", binder);
		DataResultSet drs = new DataResultSet();
		if (rs != null) {
			drs.copy(rs, 1);
		}
		if (!drs.first()) {
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csDocumentDoesNotExist", null, docName), -16);
		}
		String name = m_currentAction != null && m_currentAction.getNumParams() > 0 ? m_currentAction.getParamAt(0) : "";
		binder.addResultSet(name.length() > 0 ? name : "LATEST_REVISION", drs);
		String id = drs.getStringValueByName("dID");
		String rev = drs.getStringValueByName("dRevisionID");
		binder.putLocal("latestID", id == null ? "" : id);
		binder.putLocal("latestRevisionID", rev == null ? "" : rev);
	}
}
