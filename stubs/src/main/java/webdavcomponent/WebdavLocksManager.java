/* Stand-in for webdavcomponent.WebdavLocksManager of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;

/** The WebDAV locks (id = owner), kept in the data folder's webdav/locks.cfg so they outlast a request. */
public class WebdavLocksManager {
	/** Moves the lock kept under id1 to id2, as when a locked name becomes a stored item; no lock under id1 is no error. */
	public static synchronized void updateLockId(String id1, String id2) throws DataException, ServiceException {
		Properties locks = load();
		String owner = id1 == null ? null : locks.getProperty(id1);
		if (owner == null || id2 == null || id2.length() == 0) {
			return;
		}
		locks.remove(id1);
		locks.put(id2, owner);
		save(locks);
	}

	/** Host-internal: the lock kept under the id, or null. */
	public static synchronized WebdavLock getLock(String id) {
		String owner = id == null ? null : load().getProperty(id);
		return owner == null ? null : new WebdavLock(id, owner);
	}

	/** Host-internal: locks the id for the user and returns the lock; null when another user holds it. */
	public static synchronized WebdavLock lock(String id, String owner) throws DataException {
		Properties locks = load();
		String holder = locks.getProperty(id);
		if (holder != null && !holder.equalsIgnoreCase(owner)) {
			return null;
		}
		locks.put(id, owner);
		save(locks);
		return new WebdavLock(id, owner);
	}

	/** Host-internal: removes the lock kept under the id. */
	public static synchronized void unlock(String id) throws DataException {
		Properties locks = load();
		locks.remove(id);
		save(locks);
	}

	private static File file() {
		return new File(DirectoryLocator.getAppDataDirectory(), "webdav/locks.cfg");
	}

	private static Properties load() {
		Properties locks = new Properties();
		File f = file();
		if (f.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				locks.load(r);
			} catch (IOException e) {
				Report.trace("webdav", "Unable to read the locks " + f, e);
			}
		}
		return locks;
	}

	private static void save(Properties locks) throws DataException {
		File f = file();
		f.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			locks.store(w, "WebDAV locks: id=owner");
		} catch (IOException e) {
			throw new DataException("Unable to write the locks " + f + ": " + e.getMessage());
		}
	}
}
