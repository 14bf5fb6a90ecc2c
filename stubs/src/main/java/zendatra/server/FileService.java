/* Stand-in for the host's zendatra.server.FileService: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.data.*;

/** The host's file-delivering services: whether a file is sent and under which download name. */
public class FileService extends zendatra.server.Service {
	public FileService() {
	}
	private boolean m_sendFile = true;
	private String m_downloadName;

	public void setSendFile(boolean sendFile) throws DataException {
		m_sendFile = sendFile;
	}

	public void setDownloadName(String name) throws DataException {
		m_downloadName = name;
		if (m_binder != null && name != null) {
			m_binder.putLocal("DownloadName", name);
		}
	}
}
