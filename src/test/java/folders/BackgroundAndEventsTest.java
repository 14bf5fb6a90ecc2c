/*
 * Tests the background thread status service and the file-based event exchange between server
 * processes, on a server booted with folder caching on and a one-second background status timeout.
 * Background tests start threads through services and poll GET_BACKGROUND_THREAD_STATUS until
 * isFinished appears. Event tests write the files another process would leave under
 * data/events/<name>, such as listener markers, the events log and the id file, and then run a
 * poll round by hand or wait for the poller. They check that a cached folder path changes only
 * when a new event arrives. Tests that swap shared tables in SharedObjects restore them in
 * finally.
 */
package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import collections.CollectionMetaHandler;
import collections.Event;
import collections.EventCallback;
import collections.EventManager;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Main;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

/** Jobs 21 and 22: background services and their status; cache refresh across server processes. */
public class BackgroundAndEventsTest extends HostTestSupport
{
	/**
	 * The Refresh event's directory, which holds its listener files, events log and id file.
	 */
	static File m_events;

	@BeforeClass
	public static void start() throws Exception
	{
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		// With caching on, a rename written straight to the database stays unseen until a Refresh
		// event arrives.
		Files.writeString(new File(m_dataDir, "config.cfg").toPath(), "CollectionUseCache=true\nBackgroundThreadStatusTimeoutInSeconds=1\n");
		m_ws = Main.boot(m_dataDir);
		m_events = new File(m_dataDir, "data/events/Refresh");
	}

	@AfterClass
	public static void stop()
	{
		// Drops the Refresh listeners so they do not outlive this class.
		EventManager.removeAllListeners("Refresh");
	}

	static DataBinder status(String id) throws Exception
	{
		return request("IdcService=GET_BACKGROUND_THREAD_STATUS", "threadID=" + id);
	}

	static String statusFailure(String id) throws Exception
	{
		try
		{
			status(id);
			fail(id);
		}
		catch (ServiceException e)
		{
			// Returns the message of the ServiceException thrown by the status request; a request
			// that succeeds reaches fail instead.
			return e.getMessage();
		}
		return null;
	}

	static DataBinder waitUntilFinished(String id) throws Exception
	{
		DataBinder b = status(id);
		// Polls at most 40 times, 100 ms apart, about four seconds, until isFinished is present,
		// and then requires it to be "1".
		for (int i = 0; i < 40 && b.getLocal("isFinished") == null; i++)
		{
			Thread.sleep(100);
			b = status(id);
		}
		assertEquals("1", b.getLocal("isFinished"));
		return b;
	}

	// ---- job 21: background services

	@Test
	public void backgroundThreadReportsItsStepsUntilFinished() throws Exception
	{
		// One step with a pause: the first status shows the thread unfinished, at "Step 0", with
		// one row in STEPS.
		String id = request("IdcService=START_TEST_THREAD", "steps=1", "pause=1").getLocal("threadID");
		DataBinder b = status(id);
		assertNull(b.getLocal("isFinished"));
		assertEquals("Step 0", b.getLocal("currentStep"));
		assertEquals(1, ((DataResultSet) b.getResultSet("STEPS")).getNumRows());
		waitUntilFinished(id);
	}

	@Test
	public void failedBackgroundServiceReportsItsErrorOnce() throws Exception
	{
		String id = request("IdcService=DO_SERVICE_IN_BACKGROUND", "backgroundService=EVALUATE_SCRIPT",
			"script=<$x=noSuchFunction()$>").getLocal("threadID");
		joinThread(id);
		// After the thread has ended, the first status request reports the script's error and the
		// second finds no thread, so the error is given only once.
		assertTrue(statusFailure(id).contains("noSuchFunction"));
		assertTrue(statusFailure(id).contains("csBackgroundThreadNoThread"));
	}

	@Test
	public void threadPublishingAStatusTableIsFoundThroughIt() throws Exception
	{
		request("IdcService=START_TEST_THREAD2", "steps=1", "pause=1");
		// START_TEST_THREAD2 runs as MyThread and is found through the status table it publishes;
		// clearing MyThreadTest below makes MyThread unknown.
		DataBinder b = status("MyThread");
		assertEquals("MyThreadResultSet", b.getLocal("ResultSet"));
		assertEquals(1, ((DataResultSet) b.getResultSet("STEPS")).getNumRows());
		assertEquals("Step 1", waitUntilFinished("MyThread").getLocal("CurrentStep"));
		request("IdcService=CLEAR_BACKGROUND_THREAD_STATUS", "statusTable=MyThreadTest");
		assertTrue(statusFailure("MyThread").contains("csBackgroundThreadNoThread"));
	}

	@Test
	public void threadInALaterStatusTableIsFoundWithoutWaitingOnTheEarlierOnes() throws Exception
	{
		// Lists three status tables, with MyThreadTest last; with a one-second timeout, waiting on
		// StatusA and StatusB first would take at least 1000 ms.
		DataResultSet given = SharedObjects.getTable("BackgroundThreadResultSets");
		DataResultSet tables = new DataResultSet(new String[] {"Name"});
		for (String name : List.of("StatusA", "StatusB", "MyThreadTest"))
		{
			tables.addRow(new Vector(List.of(name)));
		}
		SharedObjects.putTable("BackgroundThreadResultSets", tables);
		try
		{
			request("IdcService=START_TEST_THREAD2", "steps=0", "pause=0");
			long start = System.currentTimeMillis();
			assertEquals("MyThreadResultSet", status("MyThread").getLocal("ResultSet"));
			assertTrue(System.currentTimeMillis() - start < 1000);
		}
		finally
		{
			SharedObjects.putTable("BackgroundThreadResultSets", given);
		}
	}

	/**
	 * The shared metadata definitions, where the first step of a walk starts a second walk on another
	 * thread and goes on once that one has ended or waits for the table.
	 */
	static class DefinitionsWalkedTwice extends MetaFieldData
	{
		/**
		 * Started on the first next(); m_walked receives the second walk's field list.
		 */
		Thread m_walker;
		Vector m_walked;

		public boolean next()
		{
			// Only the first call starts the second walk; every later call goes straight to
			// super.next().
			if (m_walker == null)
			{
				m_walker = new Thread(() -> {
					try
					{
						m_walked = CollectionMetaHandler.getAllMeta(null);
					}
					catch (Exception e)
					{
					}
				});
				m_walker.start();
				ThreadInfo walker;
				// Spins until the walker has ended (getThreadInfo returns null for a thread that
				// is no longer alive) or is blocked on, or waiting for, a lock whose identity hash
				// is this table's, meaning the second walk is held up on this table.
				do
				{
					Thread.onSpinWait();
					walker = ManagementFactory.getThreadMXBean().getThreadInfo(m_walker.getId());
				}
				while (walker != null && (walker.getLockInfo() == null
					|| walker.getLockInfo().getIdentityHashCode() != System.identityHashCode(this)));
			}
			return super.next();
		}
	}

	@Test
	public void twoFolderAddsAtOnceEachReadAllTheMetadataFields() throws Exception
	{
		DataResultSet given = SharedObjects.getTable("DocMetaDefinition");
		// Counted on the original table, before the table that starts a concurrent walk is
		// installed; both walks must return this count.
		int fields = CollectionMetaHandler.getAllMeta(null).size();
		DefinitionsWalkedTwice defs = new DefinitionsWalkedTwice();
		defs.copy(given);
		SharedObjects.putTable("DocMetaDefinition", defs);
		try
		{
			assertEquals(fields, CollectionMetaHandler.getAllMeta(null).size());
			// Joining first makes the walker's m_walked visible here, and complete, before it is
			// read.
			defs.m_walker.join();
			assertEquals(fields, defs.m_walked.size());
		}
		finally
		{
			SharedObjects.putTable("DocMetaDefinition", given);
		}
	}

	// ---- job 22: events between server processes, kept in <data>/data/events/<name>/

	static String folderPath(String id) throws Exception
	{
		return request("IdcService=COLLECTION_GET_INFO", "dCollectionID=" + id, "hasCollectionID=true").getLocal("dCollectionPath");
	}

	/** Another server process renames the folder in the shared database. */
	static void renameElsewhere(String id, String name) throws Exception
	{
		// Writes the new name through the UcollectionName query itself, so no event is sent and
		// the cache keeps the old path.
		DataBinder p = new DataBinder();
		p.putLocal("dCollectionID", id);
		p.putLocal("dCollectionName", name);
		p.putLocal("dCollectionModifier", "sysadmin");
		p.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
		m_ws.execute("UcollectionName", p);
	}

	/** What the poller thread does every 30 seconds, now. */
	static void pollerRound()
	{
		// Runs one round of the Refresh listeners synchronously on this thread.
		EventManager.execute(EventManager.processList("Refresh"), null);
	}

	@Test
	public void eventFromAnotherProcessRefreshesTheCachedFolderOnce() throws Exception
	{
		String id = request("IdcService=COLLECTION_ADD", "dCollectionName=Alpha", "dParentCollectionID=-1").getLocal("dCollectionID");
		assertEquals("/Alpha/", folderPath(id));

		// another server process renames the folder and records the event
		Files.writeString(new File(m_events, "listener9").toPath(), "0");
		renameElsewhere(id, "Beta");
		assertEquals("still cached here", "/Alpha/", folderPath(id));
		// An event row is id,millis,type,folder id; the id is one past the current one, and the
		// garbled line before it must be passed over without blocking the valid row.
		long next = EventManager.getCurID("Refresh") + 1;
		String row = next + "," + System.currentTimeMillis() + ",RefreshSingle," + id + "\n";
		Files.writeString(new File(m_events, "events").toPath(), "garbled,row\n" + row);
		// Raising the id file to the new id is what the poll reads as a new event.
		Files.writeString(new File(m_events, "id").toPath(), String.valueOf(next));
		pollerRound();
		assertEquals("/Beta/", folderPath(id));

		// The same row, under the same id and with a later modification time, must not be
		// delivered again, so the cache keeps /Beta/.
		renameElsewhere(id, "Gamma");
		File events = new File(m_events, "events");
		Files.writeString(events.toPath(), row);
		events.setLastModified(System.currentTimeMillis() + 2000);
		pollerRound();
		assertEquals("read events are not delivered again", "/Beta/", folderPath(id));
		new File(m_events, "listener9").delete();
	}

	@Test
	public void folderChangeIsWrittenForTheOtherListeners() throws Exception
	{
		String id = request("IdcService=COLLECTION_ADD", "dCollectionName=Delta", "dParentCollectionID=-1").getLocal("dCollectionID");
		File other = new File(m_events, "listener8");
		Files.writeString(other.toPath(), "0");
		// listener8 has read up to the current id, so the update's event has to be appended for
		// it.
		Files.writeString(new File(m_events, "readupto8").toPath(), String.valueOf(EventManager.getCurID("Refresh")));
		request("IdcService=COLLECTION_UPDATE", "dCollectionID=" + id, "hasCollectionID=true", "dCollectionName=Epsilon");
		String events = Files.readString(new File(m_events, "events").toPath());
		other.delete();
		assertTrue(events, events.contains(",RefreshSingle," + id + "\n"));
	}

	static File eventDir(String name)
	{
		File dir = new File(m_dataDir, "data/events/" + name);
		dir.mkdirs();
		return dir;
	}

	@Test
	public void eventsOfEveryNameReachTheirListenersAtThePoll() throws Exception
	{
		Vector<String> got = new Vector<String>();
		for (String name : new String[] {"TestA", "TestB"})
		{
			EventManager.addListener(name, new EventCallback() {
				public void onEvent(Event e)
				{
					got.add(name);
				}
			});
			// Each name gets a row whose id is one past its own current id.
			String row = (EventManager.getCurID(name) + 1) + "," + System.currentTimeMillis() + ",x\n";
			Files.writeString(new File(eventDir(name), "events").toPath(), row);
		}
		// Waits up to 350 × 100 ms = 35 s for the background poller to deliver both events.
		for (int i = 0; i < 350 && got.size() < 2; i++)
		{
			Thread.sleep(100);
		}
		EventManager.removeAllListeners("TestA");
		EventManager.removeAllListeners("TestB");
		assertEquals(2, got.size());
	}

	@Test
	public void eventOfANameWithNoListenerHereIsWrittenForTheOthers() throws Exception
	{
		File dir = eventDir("TestC");
		Files.writeString(new File(dir, "listener9").toPath(), "0");
		// TestC has no listener in this process, but listener9 exists, so the event still has to
		// be written to its events log.
		EventManager.sendEvent("TestC", new Event(new String[] {"RefreshSingle", "1"}, null));
		assertTrue(Files.readString(new File(dir, "events").toPath()).contains(",RefreshSingle,1\n"));
	}

	@Test
	public void idFileBeingRewrittenIsReadOnceWritten() throws Exception
	{
		File id = new File(eventDir("TestD"), "id");
		// The id file starts empty and receives 7 after 300 ms; getCurID must return 7, not fail
		// on the empty content.
		Files.writeString(id.toPath(), "");
		new Thread(() -> {
			try
			{
				Thread.sleep(300);
				Files.writeString(id.toPath(), "7");
			}
			catch (Exception e)
			{
			}
		}).start();
		assertEquals(7, EventManager.getCurID("TestD"));
	}
}
