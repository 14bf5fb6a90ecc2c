/* Stand-in for webdavcomponent.WebdavLock of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

/** A lock taken by a user on an item or path, kept by WebdavLocksManager under its id. */
public class WebdavLock {
	private final String m_id;
	private final String m_owner;

	/** Host-internal. */
	public WebdavLock(String id, String owner) {
		m_id = id;
		m_owner = owner;
	}

	/** The id the lock is kept under: the content ID of a locked item, else the locked path. */
	public String getId() {
		return m_id;
	}

	/** Host-internal: the user who holds the lock. */
	public String getOwner() {
		return m_owner;
	}
}
