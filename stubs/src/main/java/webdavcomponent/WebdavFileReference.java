/* Stand-in for webdavcomponent.WebdavFileReference of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

import zendatra.common.*;
import zendatra.data.*;

/**
 * What a WebDAV path names. The front end knows only its root; whether the path is a folder or
 * an item, and its data, are filled in by the filters at webdavGetLocationInformation.
 */
public class WebdavFileReference {
	/** What the location lookup found (the reference's values and DOC_INFO). */
	public DataBinder m_data = new DataBinder();
	public boolean m_isExistingFile;
	public boolean m_isExistingCollection;
	/** Host-internal: the requesting user, whose own locks do not bar the request. */
	public String m_user;
	/** Host-internal: set while the front end asks whether the path names an item rather than a folder. */
	public boolean m_askAsFile;
	private final String m_path;
	private final String m_prePath;

	public WebdavFileReference(String strReference, String prepath) {
		m_path = WebdavUtils.normalize(strReference);
		m_prePath = prepath;
		m_isExistingCollection = m_path.equals("/");
	}

	public boolean isExistingCollection() {
		return m_isExistingCollection;
	}

	public boolean isFile() {
		return m_isExistingFile || m_askAsFile;
	}

	/** Locked by anyone. */
	public boolean isLocked() {
		return getLock() != null;
	}

	/** Locked by another user than the requesting one. */
	public boolean isRealLocked() {
		WebdavLock lock = getLock();
		return lock != null && (m_user == null || !lock.getOwner().equalsIgnoreCase(m_user));
	}

	/** The path below the WebDAV root, "/a/b" ("/" for the root). */
	public String getPath() {
		return m_path;
	}

	/** The web path of the WebDAV root. */
	public String getPrePath() {
		return m_prePath;
	}

	public String[] getPathArray() {
		return PathUtils.makeStringArrayFromPath(m_path);
	}

	public WebdavLock getLock() {
		return WebdavLocksManager.getLock(getLockKey());
	}

	/** Host-internal: an item's locks are kept under its content ID, anything else under its path. */
	public String getLockKey() {
		String name = m_isExistingFile ? m_data.getLocal("dDocName") : null;
		return name != null && name.length() > 0 ? name : m_path;
	}
}
