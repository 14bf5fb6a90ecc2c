/*
 * Shares named events between processes through a folder per event name under the application data
 * directory. Each folder holds an "events" file of comma-separated rows (ID, send time in
 * milliseconds, then encoded values), an "id" counter, a "listener<n>" file for each process and a
 * "readupto<n>" file holding each process's read position. sendEvent takes a lock file, adds a
 * row, drops rows every other listener has read and writes the file back; processEvents turns rows
 * past this process's position into callback pairs, which execute runs after the locks are
 * released. A daemon thread started by addListener polls every event name through the same read
 * path. Static tables keyed by event name hold this process's callbacks, listener ID, read
 * position and last-seen file time.
 */
package collections;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.provider.Providers;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventManager {
	/**
	 * Root events path, filled on the first call to getEventsDir and reused after that.
	 */
	static String m_dir = null;
	/**
	 * Event name to a Vector of EventCallback registered in this process; it is also the monitor
	 * held while the shared files are read and rewritten.
	 */
	static Hashtable m_hListenEvents = new Hashtable();
	/**
	 * Event name to the Integer listener number this process claimed through getUniqueID.
	 */
	static Hashtable m_hID = new Hashtable();
	/**
	 * Event name to the Long ID of the last row delivered to this process.
	 */
	static Hashtable m_hPos = new Hashtable();
	static Runnable m_bg = null;
	/**
	 * Volatile so the polling loop sees a stop set by removeAllListeners on another thread; it
	 * starts true, so nothing polls before startMonitoring.
	 */
	static volatile boolean m_bExit = true;
	static Thread m_thread = null;

	/**
	 * Synchronized so two callers cannot both start threads. m_bExit is cleared before the
	 * liveness check, so a thread that was told to stop but is still sleeping keeps polling
	 * instead of a second thread being started.
	 */
	public static synchronized void startMonitoring() {
		m_bExit = false;
		if (m_thread != null && m_thread.isAlive()) {
			return;
		}
		m_bg = new Runnable() {
			public void run() {

				SystemUtils.registerSynchronizationObjectToNotifyOnStop(this);

				// Polls every 30 seconds. The results of all names in the loop are passed to
				// execute.
				while (!m_bExit) {
					SystemUtils.sleep(30000);
					if (SystemUtils.m_isServerStopped) {
						m_bExit = true;
						// The loop ends after this pass and the "Refresh" event's listeners are
						// dropped.
						removeAllListeners("Refresh");
					} else {
						Vector procList = new Vector();
						// The wait for m_hListenEvents is timed, and a wait over 2 seconds is
						// traced.
						long preSynchronizedTime = System.currentTimeMillis();
						synchronized (m_hListenEvents) {
							long waitForSyncTime = System.currentTimeMillis() - preSynchronizedTime;
							if (waitForSyncTime > 2000L) {
								Report.trace("folderseventmanager", "MAIN MONITOR THREAD waited on synchronized(m_hListenEvents) " + waitForSyncTime + " ms", null);
							}
							for (Enumeration e = m_hListenEvents.keys(); e.hasMoreElements();) {
								String strKey = (String) e.nextElement();

								Vector v = processList(strKey);
								if (v != null) {
									procList.addAll(v);
								}
							}
						}
						// Callbacks run after the monitor is released, so a slow callback does not
						// hold up senders or addListener.
						execute(procList, null);
					}
					// This runs on every pass, including the last one.
					Providers.releaseConnections();
				}
			}
		};
		m_thread = new Thread(m_bg);
		m_thread.setName("EventManager");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/**
	 * Returns null when the events file is missing, unchanged since the last check, or has no
	 * rows. changed() records the new timestamp, so a second call for the same change also returns
	 * null.
	 */
	public static Vector processList(String strEventName) {
		Vector procList = null;
		if (changed(strEventName)) {
			Vector list = getEvents(strEventName);
			if (list != null && list.size() > 0) {
				procList = processEvents(strEventName, list);
			}
		}
		return procList;
	}

	/**
	 * Delivers pending events for one name on the caller's thread. Events with no user handler get
	 * cuh, which must not be null because the trace calls it.
	 */
	public static void update(String strEventName, CollectionUserHandler cuh) {
		if (!useEventManager()) {
			Report.trace("folderseventmanager", "EventManager.update is a NO-OP because EventManager is disabled. Enable with CollectionDisableEventManager=0 in config.cfg", null);
			return;
		}
		Report.trace("folderseventmanager", "update+IN strEventName=" + strEventName + " cuh=" + cuh.toStringSimple(), null);
		Vector procList = null;
		synchronized (m_hListenEvents) {
			Report.trace("folderseventmanager", "update ... past synchronized(m_hListenEvents)", null);
			procList = processList(strEventName);
		}
		execute(procList, cuh);
		Report.trace("folderseventmanager", "update-OUT ", null);
	}

	/**
	 * Event name to the events file's last-modified time as last seen by changed().
	 */
	static Hashtable m_hLastModified = new Hashtable();

	/**
	 * Returns the ID in the "id" file, or, when that file is missing, this process's position or
	 * 0. For example, a file holding " 41\n" gives 41. If the read fails with an IOException, -1
	 * is returned.
	 */
	public static long getCurID(String strEventName) {
		Report.trace("folderseventmanager", "getCurID+IN strEventName=" + strEventName, null);
		File file = new File(getEventDir(strEventName) + "/id");
		long currentID = -1L;
		// A number format error is retried once after a second, for a file being rewritten; if
		// the file still holds no number, nfe is thrown.
		NumberFormatException nfe = null;
		if (!file.exists()) {
			Long L = (Long) m_hPos.get(strEventName);
			currentID = L != null ? L.longValue() : 0L;
		} else {
			String strFileContent = null;
			FileReader reader = null;
			FileReader retryReader = null;
			try {
				reader = new FileReader(file);
				strFileContent = getString(reader).trim();
				currentID = Long.valueOf(strFileContent);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {

				System.out.println("Read in " + strFileContent);
				Report.trace("folderseventmanager", "getCurID ... Read in " + strFileContent + "    nfe=" + e, null);
				try {
					Thread.sleep(1000L);
				} catch (Exception ex) {}
				try {
					// The first reader is closed before the file is opened again.
					FileUtils.closeObject(reader);
					retryReader = new FileReader(file);
					strFileContent = getString(retryReader).trim();
					System.out.println("After wait " + strFileContent);
					Report.trace("folderseventmanager", "getCurID ... After wait " + strFileContent, null);
					currentID = Long.valueOf(strFileContent);
				} catch (Exception ex) {
					nfe = e;
				}
			} finally {
				FileUtils.closeObject(reader);
			}
		}

		Report.trace("folderseventmanager", "getCurID-OUT", null);
		if (nfe != null) {
			throw nfe;
		}
		return currentID;
	}

	/**
	 * Reads the current ID, writes it plus one back and returns it: "41" becomes "42" and 42 is
	 * returned. The read and the write are separate steps, so sendEvent calls this while it holds
	 * the lock file.
	 */
	public static long getNextID(String strEventName) {
		Report.trace("folderseventmanager", "getNextID+IN strEventName=" + strEventName, null);
		long id = getCurID(strEventName) + 1L;
		File file = new File(getEventDir(strEventName) + "/id");
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			fw.write(String.valueOf(id));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeObject(fw);
		}
		Report.trace("folderseventmanager", "getNextID-OUT", null);
		return id;
	}

	/**
	 * Set once the shared files are cleared because no other listener exists, so later sends skip
	 * the delete until rows are written again.
	 */
	static boolean m_eventsRemoved = false;

	public static void sendEvent(String strEventName, Event ev) {
		sendEvent(strEventName, ev, true);
	}

	/**
	 * Serializes sendEvent within the process. Locks are taken in the order m_sendEventSync, then
	 * the lock file, then m_hListenEvents.
	 */
	protected static int[] m_sendEventSync = new int[] { 0 };

	/**
	 * When bNotify is true, the new row joins the list before processEvents, so this process's own
	 * callbacks receive it. When false, the position is moved to the row's ID first, so only other
	 * processes see it.
	 */
	public static void sendEvent(String strEventName, Event ev, boolean bNotify) {
		if (!useEventManager()) {
			Report.trace("folderseventmanager", "EventManager.sendEvent is a NO-OP because EventManager is disabled. Enable with CollectionDisableEventManager=0 in config.cfg", null);
			return;
		}
		Report.trace("folderseventmanager", "sendEvent+IN strEventName=" + strEventName + " ev=" + ev + "  bNotify=" + bNotify, null);
		synchronized (m_sendEventSync) {
			Report.trace("folderseventmanager", "sendEvent ... past synchronized(m_sendEventSync)", null);
			Vector procList = null;
			lockFile(strEventName);
			synchronized (m_hListenEvents) {
				Report.trace("folderseventmanager", "sendEvent ... past synchronized(m_hListenEvents)", null);
				try {
					// Counts listener files other than this process's own.
					int numclients = getNumberOfClientsExceptSelf(strEventName);

					long nextID = -1L;
					// With no other listener, no ID is used up and the row keeps -1, which
					// processEvents delivers whatever the position.
					if (numclients != 0) {
						nextID = getNextID(strEventName);
					}

					Vector newRow = new Vector();
					newRow.addElement(new Long(nextID));
					newRow.addElement(new Long(System.currentTimeMillis()));

					for (int i = 0; i < ev.size(); i++) {
						String strValue = (String) ev.elementAt(i);
						newRow.addElement(strValue);
					}

					long readupto = -1L;
					if (numclients != 0) {
						readupto = getClientsReadUpToExceptSelf(strEventName);
					}
					// Read after the lock is taken, so the rows from any send another process has
					// just finished are included.
					Vector list = getEvents(strEventName);

					// Past 100 rows, listeners that have fallen too far behind lose their listener
					// files. numclients was counted before this pruning.
					if (list.size() > 100) {
						verifyListeners(strEventName, list);
					}

					// The list size shrinks as rows are removed, so the index steps back after
					// each removal.
					for (int i = 0; i < list.size(); i++) {
						Vector row = (Vector) list.elementAt(i);
						// This removes rows whose ID is below the slowest other client's read
						// position; a readupto of -1 means no other client has a position, and
						// then every row is dropped.
						if (((Long) row.elementAt(0)).longValue() < readupto || readupto == -1L) {

							list.removeElement(row);
							i--;
						}
					}

					if (bNotify) {
						list.addElement(newRow);
					}
					procList = processEvents(strEventName, list);
					if (!bNotify) {
						// With no other listener the ID is -1, which setCurrentPosition ignores,
						// so the position stays where it was.
						setCurrentPosition(strEventName, (Long) newRow.elementAt(0));

						list.addElement(newRow);
					}
					if (numclients != 0) {
						// The whole trimmed list, now including the new row, replaces the events
						// file.
						setEvents(strEventName, list);
						m_eventsRemoved = false;
					} else if (!m_eventsRemoved) {
						// no other listeners: clear the shared event and id files
						File file = new File(getEventDir(strEventName) + "/events");
						if (file.exists()) {
							boolean bSuc = file.delete();
							// If the delete fails, the file is truncated instead so no stale rows
							// remain.
							if (!bSuc) {
								FileWriter fw = null;
								try {
									fw = new FileWriter(file);
									fw.write("");
								} finally {
									FileUtils.closeObject(fw);
								}
							}
						}
						file = new File(getEventDir(strEventName) + "/id");
						if (file.exists()) {
							boolean bSuc = file.delete();
							// If the delete fails, the counter is written back as "0", so getCurID
							// then returns 0.
							if (!bSuc) {
								FileWriter fw = null;
								try {
									fw = new FileWriter(file);
									fw.write("0");
								} finally {
									FileUtils.closeObject(fw);
								}
							}
						}
						m_eventsRemoved = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally, so the lock file is deleted even when a step above throws.
					unlockFile(strEventName);
				}
			}

			// Run outside every lock except m_sendEventSync; ev.m_userHandler fills events that
			// have no handler.
			execute(procList, ev.m_userHandler);
		}
		Report.trace("folderseventmanager", "sendEvent-OUT", null);
	}

	/**
	 * Linear search on column 0, the row ID; returns null when no row has that ID.
	 */
	public static Vector getRowAt(Vector v, long count) {
		for (int i = 0; i < v.size(); i++) {
			Vector row = (Vector) v.elementAt(i);
			if (((Long) row.elementAt(0)).longValue() == count) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Writes this process's listener file again if another process's verifyListeners deleted it,
	 * so this process is counted as a client again.
	 */
	public static void verifyListening(String strEventName) {
		int id = getUniqueID(strEventName);
		File listen = new File(getEventDir(strEventName) + "/listener" + id);

		if (!listen.exists()) {
			createListenerFile(strEventName, id);
		}
	}

	/**
	 * Compares the send time of the row each other client last read with the send time of the
	 * newest row (column 1 of the last row). For example, newest 1,000,000 ms and the client's row
	 * 600,000 ms gives 400,000, which is over 300,000, so that listener file is deleted. A read
	 * position with no matching row also removes the listener.
	 */
	public static void verifyListeners(String strEventName, Vector list) {
		Vector lastrow = (Vector) list.elementAt(list.size() - 1);
		long nNewest = ((Long) lastrow.elementAt(1)).longValue();

		Vector v = getActiveClientsExceptSelf(strEventName);
		for (int i = 0; i < v.size(); i++) {
			int id = ((Integer) v.elementAt(i)).intValue();
			File file = new File(getEventDir(strEventName) + "/readupto" + id);
			long count = 0L;
			if (file.exists()) {
				FileReader fr = null;
				try {
					fr = new FileReader(file);
					String strCount = getString(fr).trim();
					// Content that is not a number leaves count at 0.
					count = Long.valueOf(strCount).longValue();
				} catch (NumberFormatException nfe) {
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtils.closeObject(fr);
				}
			}

			Vector vec = getRowAt(list, count);
			long dif = 0L;
			if (vec != null) {
				long lasttime = ((Long) vec.elementAt(1)).longValue();
				dif = nNewest - lasttime;
			}
			// drop listeners that have fallen more than five minutes behind
			if ((dif > 300000L) || (vec == null)) {
				System.out.println("Stalled " + dif / 1000L);

				File listen = new File(getEventDir(strEventName) + "/listener" + id);
				listen.delete();
			}
		}
	}

	/**
	 * Registers ec and makes the event folder on first use. It then writes the current ID as this
	 * process's readupto, so senders may trim rows up to it. The in-memory position stays unset
	 * until the first setCurrentPosition.
	 */
	public static void addListener(String strEventName, EventCallback ec) {
		if (!useEventManager()) {
			Report.trace("folderseventmanager", "EventManager.addListener is a NO-OP because EventManager is disabled. Enable with CollectionDisableEventManager=0 in config.cfg", null);
			return;
		}
		synchronized (m_hListenEvents) {
			Vector v = (Vector) m_hListenEvents.get(strEventName);
			if (v == null) {
				v = new Vector();
				m_hListenEvents.put(strEventName, v);
			}
			v.addElement(ec);

			File file = new File(getEventDir(strEventName));
			if (!file.exists()) {
				file.mkdir();
			}
			int id = getUniqueID(strEventName);
			File fileread = new File(getEventDir(strEventName) + "/readupto" + id);
			try {
				FileWriter fw = new FileWriter(fileread);
				fw.write(String.valueOf(getCurID(strEventName)));
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Starts the polling thread, or keeps a running one going.
		startMonitoring();
	}

	/**
	 * Drops every callback for the name, deletes this process's listener file and forgets its ID
	 * and position. It expects getUniqueID to have run for the name. When no names remain, the
	 * polling loop stops after its current pass.
	 */
	public static void removeAllListeners(String strEventName) {
		synchronized (m_hListenEvents) {
			Vector v = (Vector) m_hListenEvents.get(strEventName);
			if (v != null) {
				v.clear();
			}
			m_hListenEvents.remove(strEventName);

			Integer I = (Integer) m_hID.get(strEventName);
			int i = I.intValue();
			releaseID(strEventName, i);

			m_hID.remove(strEventName);
			m_hPos.remove(strEventName);

			if (m_hListenEvents.size() == 0) {
				m_bExit = true;
			}
		}
	}

	/**
	 * Returns 0 when no position is held. A stored position above the current ID is lowered and
	 * saved: position 42 with the counter reset to 0 gives 0.
	 */
	public static long getCurrentPosition(String strEventName) {
		Long L = (Long) m_hPos.get(strEventName);
		if (L == null) {
			return 0L;
		}
		long cur = getCurID(strEventName);
		if (cur < L.longValue()) {
			setCurrentPosition(strEventName, cur);
			return cur;
		}
		return L.longValue();
	}

	/**
	 * Serializes position updates, which write both the table and the readupto file.
	 */
	protected static int[] m_posSync = new int[] { 0 };

	/**
	 * A pos of -1 is ignored. Otherwise the position is stored and written to this process's
	 * readupto file, which other processes read to decide which rows to trim.
	 */
	public static void setCurrentPosition(String strEventName, long pos) {
		Report.trace("folderseventmanager", "setCurrentPosition+IN strEventName=" + strEventName + " pos=" + pos, null);
		synchronized (m_posSync) {
			Report.trace("folderseventmanager", "setCurrentPosition ... past synchronized(m_posSync)", null);
			if (pos != -1L) {
				m_hPos.put(strEventName, new Long(pos));

				File file = new File(getEventDir(strEventName) + "/readupto" + getUniqueID(strEventName));
				try {
					FileWriter fw = new FileWriter(file);
					fw.write(String.valueOf(pos));
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Report.trace("folderseventmanager", "setCurrentPosition-OUT", null);
	}

	/**
	 * events holds one inner Vector of CallbackEventPair per row; null means nothing to run. Pairs
	 * from one row share one Event, so the first cuh filled in applies to every callback of that
	 * row.
	 */
	public static void execute(Vector events, CollectionUserHandler cuh) {
		if (events == null) {
			return;
		}
		for (int i = 0; i < events.size(); i++) {
			Vector set = (Vector) events.elementAt(i);
			for (int j = 0; j < set.size(); j++) {
				CallbackEventPair cep = (CallbackEventPair) set.elementAt(j);
				if (cep.m_e.m_userHandler == null) {
					cep.m_e.m_userHandler = cuh;
				}
				cep.send();
			}
		}
	}

	/**
	 * Delivers rows whose ID is above the running position, or is -1, and assumes ascending IDs.
	 * For example, position 5 with rows 4, 6 and 7 delivers 6 and 7 and saves 7. The position is
	 * not saved when it did not move, or when the last row delivered had ID -1.
	 */
	public static Vector processEvents(String strEventName, Vector list) {
		Vector events = new Vector();
		long nCur = getCurrentPosition(strEventName);
		long newCur = nCur;
		for (int i = 0; i < list.size(); i++) {
			Vector row = (Vector) list.elementAt(i);
			long nPos = ((Long) row.elementAt(0)).longValue();
			if ((newCur < nPos) || (nPos == -1L)) {

				events.addElement(processEvent(strEventName, row));
				newCur = nPos;
			}
		}

		if ((nCur != newCur) && (newCur != -1L)) {
			setCurrentPosition(strEventName, newCur);
		}

		return events;
	}

	/**
	 * Binds one callback to one Event so delivery can wait until after the locks are released.
	 */
	public static class CallbackEventPair {
		EventCallback m_ec;
		Event m_e;

		public CallbackEventPair(EventCallback ec, Event e) {
			this.m_ec = ec;
			this.m_e = e;
		}

		public void send() {
			this.m_ec.onEvent(this.m_e);
		}
	}

	/**
	 * Copies values from column 2 on into a new Event and pairs it with each callback registered
	 * here; the result is empty when none are registered.
	 */
	public static Vector processEvent(String strEventName, Vector row) {
		Vector events = new Vector();
		Event e = new Event(strEventName);
		for (int i = 2; i < row.size(); i++) {
			e.addElement(row.elementAt(i));
		}
		Vector list = (Vector) m_hListenEvents.get(strEventName);

		for (int i = 0; list != null && i < list.size(); i++) {
			EventCallback ec = (EventCallback) list.elementAt(i);

			events.addElement(new CallbackEventPair(ec, e));
		}
		return events;
	}

	/**
	 * The lock is "events_lock" beside the events file in the event's folder.
	 */
	public static File getLockFile(String strEventName) {
		String strFile = getEventDir(strEventName) + "/events" + "_lock";
		return new File(strFile);
	}

	protected static int[] m_lockFileSync = new int[] { 0 };

	/**
	 * Waits in 100 ms steps while a lock file exists. If the lock's modified time changes, the
	 * 30-second window starts again; if it stays the same for 30 seconds, the lock is deleted. The
	 * lock is then written and marked for deletion at exit, so a process that dies releases it.
	 */
	public static void lockFile(String strEventName) {
		Report.trace("folderseventmanager", "lockFile+IN strEventName=" + strEventName, null);
		File file = getLockFile(strEventName);
		synchronized (m_lockFileSync) {
			Report.trace("folderseventmanager", "lockFile ... past synchronized(m_lockFileSync)", null);
			long last = file.lastModified();
			long started = System.currentTimeMillis();
			// wait for an existing lock to go away; a lock untouched for 30 seconds is treated as stale
			while (file.exists()) {
				if (System.currentTimeMillis() - started > 30000L) {
					long now = file.lastModified();
					if (now != last) {
						last = now;

						started = System.currentTimeMillis();
						Report.trace("folderseventmanager", "lockFile ... existing lock file modified during last 30 seconds, reset count and wait for it to go away", null);
					} else {
						file.delete();
						Report.trace("folderseventmanager", "lockFile ... since existing lock file  has not been modified during last 30 seconds, just delete it", null);
					}
				} else {
					try {
						m_lockFileSync.wait(100L);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		try {
			Report.trace("folderseventmanager", "lockFile ... write it to file system", null);
			FileWriter fw = new FileWriter(file);
			fw.write("0");
			fw.close();
			deleteOnExit(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Report.trace("folderseventmanager", "lockFile-OUT", null);
	}

	/**
	 * Deletes the lock whether or not this process wrote it.
	 */
	public static void unlockFile(String strEventName) {
		Report.trace("folderseventmanager", "unlockFile+IN strEventName=" + strEventName, null);
		File file = getLockFile(strEventName);
		file.delete();
		Report.trace("folderseventmanager", "unlockFile-OUT", null);
	}

	/**
	 * Rewrites the whole events file as one line per row; an empty list leaves an empty file.
	 */
	public static void setEvents(String strEventName, Vector list) {
		Report.trace("folderseventmanager", "setEvents+IN strEventName=" + strEventName, null);
		StringBuffer events = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			events.append(createRow((Vector) list.elementAt(i)));

			events.append("\n");
		}

		try {
			File file = new File(getEventDir(strEventName) + "/events");

			FileWriter fw = new FileWriter(file);
			fw.write(events.toString());
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Report.trace("folderseventmanager", "setEvents-OUT", null);
	}

	/**
	 * Returns true the first time an existing file is seen, and whenever its modified time differs
	 * from the stored one. A missing file returns false and records nothing.
	 */
	public static boolean changed(String strEventName) {
		Report.trace("folderseventmanager", "changed+IN strEventName=" + strEventName, null);
		File file = new File(getEventDir(strEventName) + "/events");

		Long L = (Long) m_hLastModified.get(strEventName);
		long lastmodified = file.lastModified();
		boolean isChanged = false;
		if (file.exists()) {
			if ((L == null) || (lastmodified != L.longValue())) {
				m_hLastModified.put(strEventName, new Long(lastmodified));
				isChanged = true;
			}
		}
		Report.trace("folderseventmanager", "changed-OUT ", null);
		return isChanged;
	}

	/**
	 * Calls verifyListening first, so every read also re-registers this process. Rows that fail to
	 * parse are skipped with a message; blank lines come back null and are dropped.
	 */
	public static Vector getEvents(String strEventName) {
		Report.trace("folderseventmanager", "getEvents+IN strEventName=" + strEventName, null);
		verifyListening(strEventName);
		Vector v = new Vector();

		File file = new File(getEventDir(strEventName) + "/events");
		if (file.exists()) {
			FileReader fr = null;
			try {
				fr = new FileReader(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// getString also closes the reader.
			String strContent = getString(fr);
			Vector rows = StringUtils.parseArray(strContent, '\n', '\n');
			for (int i = 0; i < rows.size(); i++) {
				Vector row = null;
				try {
					row = createRow((String) rows.elementAt(i));
				} catch (BadRow e) {
					System.out.println("Bad row " + i);
				} catch (Exception e) {
					System.out.println("Ignoring row " + i);
				}

				if (row != null) {
					v.addElement(row);
				}
			}
		}
		Report.trace("folderseventmanager", "getEvents-OUT ", null);
		return v;
	}

	/**
	 * Writes the ID and time as plain numbers and URL-encodes each value before joining them with
	 * the separator.
	 */
	public static String createRow(Vector row) {
		StringBuffer buff = new StringBuffer();

		buff.append(String.valueOf(row.elementAt(0)));

		buff.append(getSeparator() + String.valueOf(row.elementAt(1)));

		for (int i = 2; i < row.size(); i++) {
			buff.append(getSeparator() + StringUtils.urlEncode((String) row.elementAt(i)));
		}

		return buff.toString();
	}

	/**
	 * Raised when a line splits into a single field or its first two fields are not numbers.
	 */
	public static class BadRow extends Exception {
	}

	/**
	 * An empty line or one with no comma returns null rather than throwing. For example,
	 * "42,1000,x" gives [42L, 1000L, decode("x")]. A value that decode cannot convert is stored as
	 * null.
	 */
	public static Vector createRow(String row) throws EventManager.BadRow {
		if ((row.length() == 0) || (row.indexOf(getSeparator()) == -1)) {
			return null;
		}

		Vector v = new Vector();
		Vector eles = StringUtils.parseArray(row, getSeparator(), getSeparator());
		int i;
		if (eles.size() == 1) {
			throw new BadRow();
		}
		try {
			v.addElement(Long.valueOf((String) eles.elementAt(0)));
			v.addElement(Long.valueOf((String) eles.elementAt(1)));
			i = 2;
		} catch (Exception e) {
			throw new BadRow();
		}

		for (; i < eles.size(); i++) {
			try {
				v.addElement(decode((String) eles.elementAt(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	public static int getNumberOfClientsExceptSelf(String strEventName) {
		return getActiveClientsExceptSelf(strEventName).size();
	}

	/**
	 * Returns the lowest readupto among other listeners, or -1 when there are none or none can be
	 * read. Readings 7 and 4 give 4, and missing files are skipped.
	 */
	public static long getClientsReadUpToExceptSelf(String strEventName) {
		Report.trace("folderseventmanager", "getClientsReadUpToExceptSelf+IN strEventName=" + strEventName, null);
		long nMin = -1L;

		Vector v = getActiveClientsExceptSelf(strEventName);
		for (int i = 0; i < v.size(); i++) {
			int id = ((Integer) v.elementAt(i)).intValue();
			File file = new File(getEventDir(strEventName) + "/readupto" + id);
			if (file.exists()) {
				FileReader fr = null;
				try {
					fr = new FileReader(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					long count = Long.valueOf(getString(fr).trim()).longValue();
					if ((nMin != -1L) && (count >= nMin)) {
						continue;
					}
					nMin = count;
				} catch (NumberFormatException e) {
				}
			}
		}

		Report.trace("folderseventmanager", "getClientsReadUpToExceptSelf-OUT ", null);

		return nMin;
	}

	/**
	 * Accepts every name; the listener scan below overrides accept inline.
	 */
	public static class FileNameFilterAdaptor implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return true;
		}
	}

	/**
	 * Lists "listener<n>" files and parses n from each name, leaving out this process's own
	 * number. Calling it also claims a number through getUniqueID if none is held yet.
	 */
	public static Vector getActiveClientsExceptSelf(String strEventName) {
		int selfid = getUniqueID(strEventName);
		Vector vClients = new Vector();
		Report.trace("folderseventmanager", "getActiveClientsExceptSelf+IN strEventName=" + strEventName, null);
		File file = new File(getEventDir(strEventName));
		if (file.exists()) {
			String[] strList = file.list(new FileNameFilterAdaptor() {
				public boolean accept(File dir, String name) {
					return name.startsWith("listener");
				}
			});
			for (int i = 0; i < strList.length; i++) {
				String strListener = strList[i];

				int id = Integer.valueOf(strListener.substring("listener".length())).intValue();
				if (id != selfid) {
					vClients.addElement(new Integer(id));
				}
			}
		}
		Report.trace("folderseventmanager", "getActiveClientsExceptSelf-OUT ", null);
		return vClients;
	}

	/**
	 * Only the last directory level is made if it is missing.
	 */
	public static String getEventsDir() {
		if (m_dir != null) {
			return m_dir;
		}
		m_dir = DirectoryLocator.getAppDataDirectory() + "events/";
		File file = new File(m_dir);
		if (!file.exists()) {
			file.mkdir();
		}
		return m_dir;
	}

	/**
	 * The event name is appended straight to the root path, so it becomes a folder name.
	 */
	public static String getEventDir(String strEventName) {
		return getEventsDir() + strEventName;
	}

	/**
	 * Absolute paths already passed to deleteOnExit, so each path is registered only once per
	 * process.
	 */
	static Vector m_deletedFiles = new Vector();

	/**
	 * Calls File.deleteOnExit through reflection; any failure is ignored.
	 */
	static void deleteOnExit(File file) {
		if (m_deletedFiles.contains(file.getAbsolutePath())) {
			return;
		}
		m_deletedFiles.add(file.getAbsolutePath());
		Class[] c = new Class[0];
		try {
			Method m = file.getClass().getMethod("deleteOnExit", c);
			Object[] args = new Object[0];
			if (m != null)
				m.invoke(file, args);
		} catch (Exception e) {
		}
	}

	/**
	 * Claims the lowest free number from 1 upward by creating its listener file, then caches it.
	 * If listener1 and listener2 exist, listener3 is created and 3 is returned.
	 */
	static int getUniqueID(String strEventName) {
		Integer I = (Integer) m_hID.get(strEventName);
		if (I != null) {
			return I.intValue();
		}
		boolean bFound = false;
		int i = 0;
		do {
			i++;
			bFound = createListenerFile(strEventName, i);
		} while (!bFound);

		m_hID.put(strEventName, new Integer(i));
		return i;
	}

	/**
	 * Returns true only when the file did not exist, so an existing listener file means the ID
	 * belongs to another process. The event's folder is made first if it is missing; a write that
	 * still fails answers true too, since getUniqueID would take false as "in use" for every ID,
	 * and verifyListening writes the file again at the next read.
	 */
	static boolean createListenerFile(String strEventName, int id) {
		Report.trace("folderseventmanager", "createListenerFile+IN strEventName=" + strEventName + " id=" + id, null);
		File file = new File(getEventDir(strEventName) + "/listener" + id);
		boolean isCreated = false;
		if (!file.exists()) {
			FileWriter fw = null;
			try {
				file.getParentFile().mkdirs();
				fw = new FileWriter(file);
				fw.write("0");
				fw.close();
				deleteOnExit(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			isCreated = true;
		}
		Report.trace("folderseventmanager", "createListenerFile-OUT", null);
		return isCreated;
	}

	/**
	 * Deleting the listener file frees the number for the next getUniqueID in any process.
	 */
	static void releaseID(String strEventName, int id) {
		File file = new File(getEventDir(strEventName) + "/listener" + id);
		file.delete();
	}

	/**
	 * Reads to the end in 255-character chunks and closes the reader. An IOException returns
	 * whatever text was read before it.
	 */
	public static String getString(Reader r) {
		StringBuffer str = new StringBuffer();
		char[] buffer = new char[255];
		int i = 0;
		try {
			do {
				i = r.read(buffer);
				if (i != -1) {
					str.append(buffer, 0, i);
				}
			} while (i != -1);
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str.toString();
	}

	/**
	 * Returns null when StringUtils cannot convert the text.
	 */
	public static String decode(String str) {
		try {
			return StringUtils.decodeHttpHeaderStyle(str);
		} catch (CharConversionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Used for both writing and parsing rows, so the two always agree.
	 */
	public static char getSeparator() {
		return ',';
	}

	/**
	 * Enabled when CollectionDisableEventManager is set false; an unset key counts as true, which
	 * disables it. It is also enabled whenever CollectionAdminHandler.isCached() returns true.
	 */
	static boolean useEventManager() {
		return !SharedObjects.getEnvValueAsBoolean("CollectionDisableEventManager", true) || CollectionAdminHandler.isCached();
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 103947 $";
	}
}
