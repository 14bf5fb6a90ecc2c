/* Stand-in for the host's zendatra.server.FileService: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.File;
import zendatra.common.*;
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

	/**
	 * Action: sends the stored file of the revision dID (named dOriginalName). This host answers
	 * with the binder, so the file is given by its path (FilePath), size and download name.
	 */
	public void sendStoredFile() throws DataException, ServiceException {
		String id = m_binder.getLocal("dID");
		String name = m_binder.getLocal("dOriginalName");
		File file = id == null || name == null ? null : DocServiceHandler.vaultFile(id, name);
		if (file == null || !file.isFile()) {
			createServiceExceptionEx(null, LocaleUtils.encodeMessage("csFileNotFound", null, name), -16);
		}
		if (m_sendFile) {
			m_binder.putLocal("FilePath", file.getAbsolutePath());
			m_binder.putLocal("FileSize", String.valueOf(file.length()));
			m_binder.putLocal("DownloadName", m_downloadName != null ? m_downloadName : name);
		}
	}
}
