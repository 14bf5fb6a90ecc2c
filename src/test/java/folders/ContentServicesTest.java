/*
 * Boots the host once and makes three top-level folders whose IDs every test shares: Projects,
 * Archive, and Secure, which has its own security group and forced folder security. Each test
 * drives the host's services through request() and checks what comes back. Some tests also read
 * database rows through query() or look for files on disk. Each test checks in files under its own
 * names, so counts filtered by name don't depend on what other tests added. Environment switches
 * set through SharedObjects are put back in finally blocks so the other tests still see the
 * defaults.
 */
package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.SharedObjects;

/** Jobs 9 to 13: content in folders through the host's content services and the component's. */
public class ContentServicesTest extends HostTestSupport
{
	/**
	 * Set once in start(); every test reads them but none changes them.
	 */
	static String s_projects, s_archive, s_secure;

	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		s_projects = folder("Projects", "-1");
		s_archive = folder("Archive", "-1");
		// Secure takes its own security group and the force flag, which the forced-security and
		// placement tests rely on.
		s_secure = request("IdcService=COLLECTION_ADD", "dCollectionName=Secure", "dParentCollectionID=-1", "dSecurityGroup=Secure",
			"xForceFolderSecurity=TRUE").getLocal("dCollectionID");
	}

	/**
	 * The parent is a folder ID, "-1" for the top level; the new folder's ID comes back as a local
	 * of the response.
	 */
	static String folder(String name, String parent) throws Exception
	{
		return request("IdcService=COLLECTION_ADD", "dCollectionName=" + name, "dParentCollectionID=" + parent).getLocal("dCollectionID");
	}

	/** Checks in a new file of that name into the folder; returns the response. */
	static DataBinder checkin(String name, String folder, String... more) throws Exception
	{
		// Each call gets a new temporary directory, so the same name can be checked in again
		// without clashing with an earlier file; the file's content is its own name.
		File file = new File(Files.createTempDirectory("content").toFile(), name);
		Files.write(file.toPath(), name.getBytes());
		// The caller's pairs go after these and request() puts pairs in order, so a repeated key
		// in more replaces the one here, as the revision check-in with
		// IdcService=CHECKIN_UNIVERSAL does.
		String[] pairs = {"IdcService=CHECKIN_NEW", "primaryFile=" + file, "xCollectionID=" + folder};
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return request(all);
	}

	/** The number of rows of the result set whose field has the value (any value when null). */
	static int rows(DataBinder b, String name, String field, String value)
	{
		// Counts rows by field value, e.g. rows a, b, a in dDocName with value "a" give 2, and
		// value null gives 3.
		ResultSet rs = b.getResultSet(name);
		int n = 0;
		for (boolean ok = rs.first(); ok; ok = rs.next())
		{
			n += value == null || value.equals(rs.getStringValueByName(field)) ? 1 : 0;
		}
		// Rewinds so the caller can still read the set from its first row.
		rs.first();
		return n;
	}

	@Test
	public void checkInFilesTheItemAndShowsItsPath() throws Exception
	{
		String id = checkin("plan.txt", s_projects).getLocal("dID");
		DataBinder info = request("IdcService=DOC_INFO", "dID=" + id, "hasCollectionPath=1");
		assertEquals("/Projects/plan.txt", info.getLocal("path"));
		assertEquals("/Projects/", info.getResultSetValue(info.getResultSet("DOC_INFO"), "folderPath"));
		// The checked-in file lands in the data folder's vault, under a directory named by its
		// dID.
		assertTrue(new File(m_dataDir, "data/vault/" + id + "/plan.txt").isFile());
		// An empty folder ID checks the item in outside any folder, so its path is empty.
		id = checkin("loose.txt", "").getLocal("dID");
		assertEquals("in no folder", "", request("IdcService=DOC_INFO", "dID=" + id, "hasCollectionPath=1").getLocal("path"));
	}

	@Test
	public void newRevisionInAnotherFolderTakesTheEarlierRevisionsAlong() throws Exception
	{
		String docName = checkin("moving.txt", s_projects).getLocal("dDocName");
		File file = new File(Files.createTempDirectory("content").toFile(), "moving.txt");
		Files.write(file.toPath(), "rev 2".getBytes());
		// The second revision names Archive while the first revision was filed in Projects.
		request("IdcService=CHECKIN_UNIVERSAL", "dDocName=" + docName, "primaryFile=" + file, "xCollectionID=" + s_archive);
		// DISTINCT over all revisions of the item gives one row per folder; a single row holding
		// Archive shows the first revision moved along too.
		ResultSet rs = query("SELECT DISTINCT xCollectionID FROM DocMeta, Revisions WHERE DocMeta.dID=Revisions.dID AND dDocName=?", docName);
		assertTrue(rs.first());
		assertEquals(s_archive, rs.getStringValue(0));
		assertFalse(rs.next());
	}

	@Test
	public void deletingTheLastRevisionDropsTheLinksToTheItem() throws Exception
	{
		DataBinder item = checkin("linked.txt", s_projects);
		// createLink=1 makes Archive hold a link to the item instead of a copy; the link is keyed
		// by the item's dRevClassID, which the count below uses.
		request("IdcService=COLLECTION_COPY_ITEM", "dDocName=" + item.getLocal("dDocName"), "tohasCollectionID=1", "todCollectionID=" + s_archive,
			"createLink=1");
		String links = "SELECT COUNT(*) FROM Links WHERE dLinkItemID=?";
		ResultSet rs = query(links, item.getLocal("dRevClassID"));
		rs.first();
		assertEquals("1", rs.getStringValue(0));
		// The item has only this one revision, so deleting it removes the item and, as the second
		// count checks, its link.
		request("IdcService=DELETE_BYREV_REVISION", "dID=" + item.getLocal("dID"));
		rs = query(links, item.getLocal("dRevClassID"));
		rs.first();
		assertEquals("0", rs.getStringValue(0));
	}

	@Test
	public void folderCopyNeedsCopyEnabledAndCarriesItemsAsNewItemsAndLinksAsLinks() throws Exception
	{
		String from = folder("CopyFrom", "-1");
		String docName = checkin("carried.txt", from).getLocal("dDocName");
		String linked = checkin("linkedin.txt", s_archive).getLocal("dDocName");
		request("IdcService=COLLECTION_COPY_ITEM", "dDocName=" + linked, "tohasCollectionID=1", "todCollectionID=" + from, "createLink=1");
		// Built once so both attempts use the same request; folder("CopyTo") runs here only once,
		// so both target the same destination.
		String[] copy = {"IdcService=COLLECTION_COPY_COLLECTION", "hasCollectionID=true", "dCollectionID=" + from, "tohasCollectionID=true",
			"todCollectionID=" + folder("CopyTo", "-1")};
		try
		{
			request(copy);
			fail("copying folders is off by default");
		}
		catch (ServiceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("csCollectionUnableToCopyCollection"));
		}
		// The finally block below turns the switch back off even if an assertion fails.
		SharedObjects.putEnvironmentValue("CollectionCopyEnabled", "true");
		try
		{
			String id = request(copy).getLocal("dCollectionID");
			DataBinder b = request("IdcService=COLLECTION_GET_CONTENTS", "hasCollectionID=true", "dCollectionID=" + id);
			// The carried item shows up by its original file name, yet the next check finds no row
			// with its old dDocName, so it was copied as a new item.
			assertEquals(1, rows(b, "CONTENTS", "dOriginalName", "carried.txt"));
			assertEquals(0, rows(b, "CONTENTS", "dDocName", docName));
			// The linked item keeps its own dDocName because the copy carries the link, not a new
			// item.
			assertEquals(1, rows(b, "CONTENTS", "dDocName", linked));
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionCopyEnabled", "false");
		}
	}

	@Test
	public void listsContentAndLinks() throws Exception
	{
		String docName = checkin("list.txt", s_projects).getLocal("dDocName");
		request("IdcService=COLLECTION_COPY_ITEM", "dDocName=" + docName, "tohasCollectionID=1", "todCollectionID=" + s_archive, "createLink=1");
		DataBinder links = request("IdcService=COLLECTION_GET_LINKS", "hasCollectionID=1", "dCollectionID=" + s_archive);
		assertEquals(1, rows(links, "LINKS", "dLinkName", "list.txt"));
		// Resolves the path through Archive's link to the item filed in Projects and gives its
		// vault file.
		DataBinder file = request("IdcService=COLLECTION_GET_FILE", "folderPath=/Archive/list.txt");
		assertEquals(docName, file.getLocal("dDocName"));
		assertTrue(new File(file.getLocal("FilePath")).isFile());
		DataBinder list = request("IdcService=COLLECTION_GET_CONTENTS", "hasCollectionID=1", "dCollectionID=" + s_projects);
		assertEquals(1, rows(list, "CONTENTS", "dOriginalName", "list.txt"));
	}

	@Test
	public void movesCopiesAndDeletesItems() throws Exception
	{
		String moved = checkin("move.txt", s_projects).getLocal("dDocName");
		// Moves by destination path instead of folder ID.
		request("IdcService=COLLECTION_MOVE_ITEM", "dDocName=" + moved, "tohasCollectionPath=1", "todCollectionPath=/Archive");
		assertEquals(1, rows(request("IdcService=COLLECTION_SEARCH_CONTENT", "xCollectionID=" + s_archive, "dDocName=" + moved), "content", null, null));
		// Copying without createLink makes a new item with its own dDocName in Projects.
		String copy = request("IdcService=COLLECTION_COPY_ITEM", "dDocName=" + moved, "tohasCollectionID=1", "todCollectionID=" + s_projects)
			.getLocal("dDocName");
		assertNotEquals(moved, copy);
		assertEquals(1, rows(request("IdcService=COLLECTION_SEARCH_CONTENT", "xCollectionID=" + s_projects, "dDocName=" + copy), "content", null, null));
		request("IdcService=COLLECTION_DELETE_ITEM", "dDocName=" + moved);
		// No folder filter here, so zero rows means the moved item is gone everywhere; its copy
		// stays.
		assertEquals(0, rows(request("IdcService=COLLECTION_SEARCH_CONTENT", "dDocName=" + moved), "content", null, null));
	}

	@Test
	public void currentSearchKeepsTheOperatorsOfTheRequest() throws Exception
	{
		String folder = folder("Current", "-1");
		checkin("current.txt", folder, "dDocTitle=Plan A");
		String draft = checkin("draft.txt", folder, "dDocTitle=Plan draft").getLocal("dDocName");
		// Same file name, but the IdcService pair replaces CHECKIN_NEW, so this checks in a second
		// revision of draft with a new title.
		checkin("draft.txt", folder, "IdcService=CHECKIN_UNIVERSAL", "dDocName=" + draft, "dDocTitle=Final draft");
		// beginsWith Plan with current=true matches "Plan A" only: the draft's current title is
		// "Final draft", and its "Plan draft" revision is not current.
		DataBinder b = request("IdcService=COLLECTION_SEARCH_CONTENT", "xCollectionID=" + folder, "dDocTitle=Plan", "opdDocTitle=beginsWith",
			"current=true");
		assertEquals(1, rows(b, "content", "dDocTitle", "Plan A"));
		assertEquals("an earlier revision is not current", 1, rows(b, "content", null, null));
		// Grouping by xRegion gives one row per value, so the empty value of all items shows as
		// one row.
		b = request("IdcService=COLLECTION_SEARCH_CONTENT", "groupby=true", "field=xRegion");
		assertEquals("a field left empty is stored alike in every revision", 1, rows(b, "content", "xRegion", ""));
		// With collection=true the grouping lists the field's option list, so West appears even
		// though no item uses it.
		b = request("IdcService=COLLECTION_SEARCH_CONTENT", "groupby=true", "field=xRegion", "collection=true");
		assertEquals("the field's option list, used or not", 1, rows(b, "content", "xRegion", "West"));
	}

	@Test
	public void searchesWithinAFolderWithPathsAndWebUrls() throws Exception
	{
		String sub = folder("Reports", s_projects);
		String id = checkin("q1.txt", sub).getLocal("dID");
		DataResultSet mapped = new DataResultSet(new String[] {"wwMappedFolder", "wwFolderWebUrl"});
		mapped.addRow(new java.util.Vector(java.util.Arrays.asList("/Projects/", "http://web/p/")));
		SharedObjects.putTable("WebUrlMappedFolders", mapped);
		SharedObjects.putEnvironmentValue("WebUrlMappedFoldersEnabled", "true");
		try
		{
			// folderChildren=1 widens the search of Projects to its subfolders, where q1.txt sits
			// in Reports.
			DataBinder b = request("IdcService=GET_SEARCH_RESULTS", "QueryText=xCollectionID = " + s_projects + " AND dOriginalName = 'q1.txt'",
				"folderChildren=1", "FolderPathInSearchResults=1");
			assertEquals(1, rows(b, "SearchResults", "folderPath", "/Projects/Reports/"));
			assertEquals(1, rows(b, "SearchResults", "mappedFolderURL", "http://web/p/Reports/q1.txt"));
			assertEquals("http://web/p/Reports/q1.txt", request("IdcService=DOC_INFO", "dID=" + id).getLocal("MappedFolderDocUrl"));
		}
		finally
		{
			// Only the switch is reset; the mapping table stays in place.
			SharedObjects.putEnvironmentValue("WebUrlMappedFoldersEnabled", "false");
		}
	}

	@Test
	public void forcedFolderSecurityAndDefaults() throws Exception
	{
		SharedObjects.putEnvironmentValue("CollectionForceFolderSecurityEnabled", "true");
		try
		{
			// The request asks for Public, but the forced folder hands the item Secure.
			assertEquals("Secure", checkin("forced.txt", s_secure, "dSecurityGroup=Public").getLocal("dSecurityGroup"));
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionForceFolderSecurityEnabled", "false");
		}
		request("IdcService=COLLECTION_UPDATE", "hasCollectionID=1", "dCollectionID=" + s_archive, "xRegion=North");
		// A value set on the folder becomes the default of the new check-in form for that folder.
		assertEquals("North", request("IdcService=CHECKIN_NEW_FORM", "xCollectionID=" + s_archive).getLocal("xRegion"));
	}

	@Test
	public void placementRulesAreEnforced() throws Exception
	{
		// Makes dup.txt exist in Projects so the second refusal hits a duplicate.
		checkin("dup.txt", s_projects);
		// Each row holds folder ID, an extra pair or "", and the message key expected: a folder
		// that doesn't exist, a name already in the folder, and user1 placing into Secure.
		String[][] refused = {{"99999", "", "csCollectionDoesNotExist"}, {s_projects, "", "csCollectionContentAlreadyExists"},
			{s_secure, "dUser=user1", "csCollectionUnableToPlaceInCollection"}};
		for (String[] r : refused)
		{
			try
			{
				// An empty string can't be passed as a pair: "".indexOf('=') is -1, so request()
				// would throw on substring(0, -1).
				checkin("dup.txt", r[0], r[1].length() > 0 ? new String[] {r[1]} : new String[0]);
				// fail throws an AssertionError, which the catch below doesn't take, so it ends
				// the test.
				fail(r[2]);
			}
			catch (ServiceException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains(r[2]));
			}
		}
	}
}
