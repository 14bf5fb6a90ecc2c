/*
 * Exercises the folder component's admin services end to end against one server, booted per class
 * from a temporary data directory whose config enables query folders, true/false value checks and
 * trash settings, and points HttpServerAddress at a local web server. Each test builds a request
 * binder from IdcService plus name=value pairs, runs it in-process through
 * ServiceManager.processRequest, and checks the binder's locals or result sets, or the database
 * through SQL. call expects success and refused expects a ServiceException. All tests share the
 * booted server and its data, so saved defaults, limits and counters left by one test are seen by
 * later ones, and the uninstall test replaces m_ws by booting again.
 */
package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import collections.CollectionAdminHandler;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.host.Main;
import zendatra.server.ServiceManager;

/** Jobs 2, 14-18: uninstall, admin configuration, default folders, maintenance, web URL map, metadata. */
public class AdminServicesTest extends HostTestSupport
{
	/**
	 * Runs on a free local port and answers only requests under /projects; any other path is not
	 * found by it.
	 */
	static HttpServer s_web; // web server of mapped folders: only /projects is found

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; the chosen port is read back through getAddress
		// when the config is written.
		s_web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Replies 200 with response length -1, which means no body, then closes the exchange.
		s_web.createContext("/projects", e -> { e.sendResponseHeaders(200, -1); e.close(); });
		s_web.start();
		// The config file must be written into this directory before Main.boot reads it.
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		// Each key is one line; HttpServerAddress carries the port the local web server actually
		// got.
		Files.writeString(new File(m_dataDir, "config.cfg").toPath(), "AllowFolders_gQueryFolders=true\nBadTrueFalseValuesTest=true\n"
			+ "SetupTrashBinSettings=true\nExpireContentMovedIntoTrash=true\nHttpServerAddress=localhost:" + s_web.getAddress().getPort() + "\n");
		m_ws = Main.boot(m_dataDir);
	}

	@AfterClass
	public static void stop()
	{
		// stop(0) shuts the web server down at once, without waiting for open exchanges.
		s_web.stop(0);
	}

	/**
	 * Splits each pair at its first '=': "a=b=c" gives key a and value b=c, and
	 * "dParentCollectionID=-1" gives value -1. A pair with no '=' makes indexOf return -1, so
	 * substring throws StringIndexOutOfBoundsException.
	 */
	static DataBinder binder(String service, String... pairs)
	{
		DataBinder b = new DataBinder();
		b.putLocal("IdcService", service);
		for (String pair : pairs)
			b.putLocal(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return b;
	}

	/**
	 * The request is answered into the same binder, so its locals and result sets can be read once
	 * this returns.
	 */
	static DataBinder call(String service, String... pairs) throws Exception
	{
		DataBinder b = binder(service, pairs);
		ServiceManager.processRequest(b, m_ws);
		return b;
	}

	/** Runs a request that must fail; returns its binder (status in it). */
	static DataBinder refused(String service, String... pairs) throws Exception
	{
		// The binder is built outside the try, so it can still be returned after the service has
		// thrown.
		DataBinder b = binder(service, pairs);
		try
		{
			ServiceManager.processRequest(b, m_ws);
			// fail throws an AssertionError, which is not a ServiceException, so the catch below
			// does not swallow it; a request that succeeds fails the test.
			fail(service + " " + String.join(" ", pairs));
		}
		catch (ServiceException expected)
		{
		}
		// The returned binder holds what the failed request left in it, such as StatusCode,
		// StatusReason and StatusMessage.
		return b;
	}

	static String sql(String query) throws Exception
	{
		ResultSet rs = m_ws.createResultSetSQL(query);
		// Returns the first column of the first row, or null when the query yields no row.
		return rs.first() ? rs.getStringValue(0) : null;
	}

	/**
	 * Collects one field over every row, in order, rendered by Vector.toString: two rows give
	 * "[dDocName, dDocTitle]", and no rows give "[]".
	 */
	static String column(DataBinder b, String rsName, String field)
	{
		Vector values = new Vector();
		ResultSet rs = b.getResultSet(rsName);
		for (boolean ok = rs.first(); ok; ok = rs.next())
			values.add(rs.getStringValueByName(field));
		return values.toString();
	}

	static String folder(String name) throws Exception
	{
		// Adds a folder with parent -1 and returns the new folder's dCollectionID as a string.
		return call("COLLECTION_ADD", "dCollectionName=" + name, "dParentCollectionID=-1").getLocal("dCollectionID");
	}

	static DataBinder info(String id) throws Exception
	{
		return call("COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=" + id);
	}

	@Test
	public void uninstallHidesTheFolderFieldsAndTheNextStartInstallsAgain() throws Exception
	{
		// Counts the two folder fields that are still enabled; the marker query below counts the
		// component's install record.
		String enabled = "SELECT COUNT(*) FROM DocMetaDefinition WHERE dName IN ('xCollectionID', 'xTrashDeleter') AND dIsEnabled=1";
		String marker = "SELECT COUNT(*) FROM Config WHERE dSection='ComponentInstall' AND dName='Folders_g'";
		Main.uninstall(m_ws, "Folders_g");
		// After the uninstall, both fields are disabled and the marker is gone, giving "0 0".
		assertEquals("0 0", sql(enabled) + " " + sql(marker));
		// Booting again on the same data directory reinstalls the component and replaces m_ws for
		// every later test; "2 1" means both fields are enabled again and the marker is back.
		m_ws = Main.boot(m_dataDir);
		assertEquals("2 1", sql(enabled) + " " + sql(marker));
	}

	@Test
	public void adminConfigKeepsLimitsSystemDefaultsAndInheritedFields() throws Exception
	{
		// Both limits lie inside the accepted range, so the update is stored.
		call("COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1", "maxCollections=50", "maxContentPerCollection=40");
		DataBinder b = call("COLLECTION_GET_ADMIN_CONFIG");
		assertEquals("50/40", b.getLocal("maxCollections") + "/" + b.getLocal("maxContentPerCollection"));
		assertTrue(column(b, "metadata", "dName").contains("xRegion"));
		assertEquals("[dDocType]", column(b, "COLLECTIONS", "value"));
		assertEquals("[dDocName, dDocTitle]", column(b, "filenamemeta", "value"));

		// notAField is not a metadata field, so it is not saved and reads back as null, while
		// dDocType and xRegion are kept.
		call("COLLECTION_SAVE_STATIC_ADMIN_META_CONFIG", "dDocType=Report", "xRegion=East", "notAField=1");
		b = call("COLLECTION_LOAD_STATIC_ADMIN_META_CONFIG");
		assertEquals("Report East null", b.getLocal("dDocType") + " " + b.getLocal("xRegion") + " " + b.getLocal("notAField"));

		// Only real fields enter the inherited list, so notAField is dropped and only xRegion is
		// listed.
		call("COLLECTION_SET_INHERIT_METADATA", "xRegion=1", "notAField=1");
		assertEquals("[xRegion]", column(call("COLLECTION_GET_INHERIT_METADATA"), "INHERIT_META", "dInherit"));
	}

	@Test
	public void systemDefaultsFillWhatANewFolderAndACheckInLeaveEmpty() throws Exception
	{
		// The saved default dDocType fills the new folder, and also a check-in into it that gives
		// no type.
		call("COLLECTION_SAVE_STATIC_ADMIN_META_CONFIG", "dDocType=Report");
		String id = folder("Defaulted");
		assertEquals("Report", info(id).getLocal("dDocType"));
		File file = new File(Files.createTempDirectory("content").toFile(), "defaulted.txt");
		Files.writeString(file.toPath(), "defaulted");
		assertEquals("Report", call("CHECKIN_NEW", "primaryFile=" + file, "xCollectionID=" + id).getLocal("dDocType"));
	}

	@Test
	public void aFolderAddedOnTheInstallingStartKeepsItsFields() throws Exception
	{
		// A field given when the folder is added survives into the folder's info.
		String id = call("COLLECTION_ADD", "dCollectionName=Regional", "dParentCollectionID=-1", "xRegion=East").getLocal("dCollectionID");
		assertEquals("East", info(id).getLocal("xRegion"));
	}

	@Test
	public void limitsOutOfRangeAndNonAdminsAreRefused() throws Exception
	{
		DataBinder b = call("COLLECTION_GET_ADMIN_CONFIG");
		// Kept so that the end of the test can show the refused updates changed nothing.
		String before = b.getLocal("maxCollections");
		// Each pair is maxCollections, then maxContentPerCollection: 1 and 1001 are out of range
		// for folders, "forty" is not a number, and 1001 and 1 are out of range for content beside
		// a valid 40.
		String[][] bad = {{"1", "40"}, {"1001", "40"}, {"forty", "40"}, {"40", "1001"}, {"40", "1"}};
		for (String[] v : bad)
		{
			b = refused("COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1", "maxCollections=" + v[0], "maxContentPerCollection=" + v[1]);
			// A first value of "40" selects the content limit reason; "forty" leaves StatusReason
			// null; any other value selects the folder limit reason. For example, {"1001","40"}
			// expects csCollectionMaxCollectionsLimit.
			assertEquals(v[0].equals("40") ? "csCollectionMaxContentPerCollectionLimit" : v[0].equals("forty") ? null
				: "csCollectionMaxCollectionsLimit", b.getLocal("StatusReason"));
		}
		assertEquals(before, call("COLLECTION_GET_ADMIN_CONFIG").getLocal("maxCollections"));
		// user1 is not an admin, so reading the config is refused with status code -20.
		assertEquals("-20", refused("COLLECTION_GET_ADMIN_CONFIG", "dUser=user1").getLocal("StatusCode"));
		// The counter reset is refused for a non-admin even when the warning is acknowledged.
		refused("COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=3", "warningAcknowledged=1", "dUser=user1");
	}

	@Test
	public void defaultQueryFoldersAreLoadedSavedRenamedAndRemoved() throws Exception
	{
		// Names are matched regardless of case: "document" finds Document, and "reports" below
		// finds the saved Reports.
		assertEquals("Document", call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=document").getLocal("comparedDocType"));
		call("COLLECTION_SAVE_DEFAULT_COLLECTION", "collection=Reports", "dDocType=Report", "opdDocType=Matches", "comparedDocType=Report");
		assertEquals("Report", call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=reports").getLocal("comparedDocType"));
		// Saving with oldcollection renames Reports to Yearly; the saved file then holds Yearly
		// but neither Reports nor System.
		call("COLLECTION_SAVE_DEFAULT_COLLECTION", "collection=Yearly", "oldcollection=Reports", "dDocType=Report");
		String saved = Files.readString(new File(m_dataDir, "data/collectionconfig/collectionadminconfig.hda").toPath());
		assertTrue(saved.contains("Yearly") && !saved.contains("Reports") && !saved.contains("System"));
		// The old name no longer loads after the rename.
		refused("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Reports");
		assertEquals("Report", call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Yearly").getLocal("dDocType"));
		call("COLLECTION_REMOVE_DEFAULT_COLLECTION", "oldcollection=Yearly");
		refused("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Yearly");
		// System cannot be loaded by name, while the Document folder still loads after the other
		// removals.
		refused("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=System");
		assertEquals("Document", call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Document").getLocal("dDocType"));
	}

	@Test
	public void defaultFolderCriteriaFindTheirContent() throws Exception
	{
		File file = new File(Files.createTempDirectory("content").toFile(), "mine.txt");
		Files.writeString(file.toPath(), "mine");
		String recent = call("CHECKIN_NEW", "primaryFile=" + file, "dUser=user1").getLocal("dDocName"); // in no folder, the trash expiring what moves into it
		DataBinder old = call("CHECKIN_NEW", "primaryFile=" + file, "dUser=user1");
		// Moves the second check-in's date back three days, so only the first falls within the
		// day.
		execute("UPDATE Revisions SET dInDate=DATEADD(DAY, -3, dInDate) WHERE dID=?", old.getLocal("dID"));
		DataBinder mine = call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=My Content");
		DataBinder today = call("COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Content Released Within the Day");
		// Each loaded default folder's binder already holds its search criteria, so only the
		// service name and the user are swapped before running the search.
		for (DataBinder b : new DataBinder[] {mine, today})
		{
			b.putLocal("IdcService", "COLLECTION_SEARCH_CONTENT");
			b.putLocal("dUser", "user1");
			ServiceManager.processRequest(b, m_ws);
			assertEquals("0", b.getLocal("StatusCode"));
		}
		// My Content finds both documents that user1 checked in.
		assertEquals("[user1, user1]", column(mine, "content", "dDocAuthor"));
		assertTrue(column(today, "content", "dDocName").contains(recent));
		assertFalse("released before yesterday", column(today, "content", "dDocName").contains(old.getLocal("dDocName")));
	}

	@Test
	public void folderCounterResetWarnsUntilAcknowledged() throws Exception
	{
		long first = Long.parseLong(folder("Counted"));
		// Without an acknowledgement the reset only warns: level 7 gives start id 7000001, and the
		// counter stays where it was, so the next folder still gets first + 1.
		DataBinder b = call("COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7");
		assertEquals("counterResetWarn 7000001", b.getLocal("resetCounterInfoState") + " " + b.getLocal("newFolderStartID"));
		assertTrue(Long.parseLong(b.getLocal("highestFolderID")) >= first);
		assertEquals(first + 1, Long.parseLong(folder("StillLow")));
		// Once acknowledged, the reset is applied, and the very next folder receives 7000001.
		b = call("COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7", "warningAcknowledged=1");
		assertEquals("counterResetDone 7000001", b.getLocal("resetCounterInfoState") + " " + b.getLocal("newNextFolderID"));
		assertEquals("7000001", folder("High"));
		// Asking for the same level again, now that the counter is already there, is skipped.
		assertEquals("counterResetSkip", call("COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7").getLocal("resetCounterInfoState"));
		// A value that is not a number, a negative value and an oversized value each end in
		// counterResetErr.
		for (String level : new String[] {"x", "-1", "1000000000000"})
			assertEquals("counterResetErr", call("COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=" + level).getLocal("resetCounterInfoState"));
	}

	@Test
	public void repairsFillCreatorsUpgradeTrueFalseValuesAndToggleTempRights() throws Exception
	{
		String id = folder("Legacy");
		// Breaks three things the admin config reports: a folder with no creator, xHidden stored
		// as '1' instead of a true/false value, and xReadOnly without its option list key.
		execute("UPDATE Collections SET dCollectionCreator=NULL WHERE dCollectionID=?", id);
		execute("UPDATE ColMeta SET xHidden='1' WHERE dCollectionID=?", id);
		m_ws.executeSQL("UPDATE DocMetaDefinition SET dOptionListKey='' WHERE dName='xReadOnly'");
		DataBinder b = call("COLLECTION_GET_ADMIN_CONFIG");
		// One unset creator, one bad true/false value, and xReadOnly named as a field with a bad
		// view.
		assertEquals("1 1 xReadOnly", b.getLocal("numberOfUnsetCreatorFields") + " " + b.getLocal("NumberFolderBadTrueFalseValues") + " "
			+ b.getLocal("TrueFalseFieldsWithBadView").trim());
		b = call("COLLECTION_INIT_COLLECTION_CREATOR_FIELD");
		// The repair counts one unset creator before it runs and none after.
		assertEquals("1 0", b.getLocal("NumberOfUnsetCreatorFieldsBeforeService") + " " + b.getLocal("NumberOfUnsetCreatorFieldsAfterService"));
		call("COLLECTION_UPGRADE_BAD_TRUE_FALSE_VALUES");
		b = call("COLLECTION_GET_ADMIN_CONFIG");
		assertEquals("0 ", b.getLocal("NumberFolderBadTrueFalseValues") + " " + b.getLocal("TrueFalseFieldsWithBadView"));
		b = info(id);
		// After both repairs, the folder reads xHidden as TRUE and has sysadmin as its creator.
		assertEquals("TRUE sysadmin", b.getLocal("xHidden") + " " + b.getLocal("dCollectionCreator"));

		// The flag grants the temporary folder delete right; the call below, made without the
		// flag, takes it away again.
		call("COLLECTION_SET_TEMP_FOLDER_DELETE_RIGHTS", "isGrantTmpFolderDelete=1");
		assertEquals("true", call("COLLECTION_GET_ADMIN_CONFIG").getLocal("UserHasTempFolderDeleteRights"));
		call("COLLECTION_SET_TEMP_FOLDER_DELETE_RIGHTS");
		assertEquals("false", call("COLLECTION_GET_ADMIN_CONFIG").getLocal("UserHasTempFolderDeleteRights"));
	}

	@Test
	public void webUrlMapOfFolders() throws Exception
	{
		// editUrlMapping=0 adds a new key; reusing an existing key is refused with "key old
		// already exists", while editUrlMapping=old edits that key instead.
		call("COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=projects", "editUrlMapping=0", "mdValuePath=/Projects");
		call("COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=old", "editUrlMapping=0", "mdValuePath=/Old");
		String msg = refused("COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=old", "editUrlMapping=0", "mdValuePath=/Other")
			.getLocal("StatusMessage");
		assertTrue(msg, msg.contains("key old already exists"));
		call("COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=old", "editUrlMapping=old", "mdValuePath=/Older");
		DataBinder b = call("COLLECTION_READ_WEB_URL_MAP");
		assertEquals("[/Projects, /Older]", column(b, "WebUrlMappedFolders", "wwMappedFolder"));
		// /Projects is active and /Older inactive, matching the web server, which answers only
		// /projects.
		assertEquals("[active, inactive]", column(b, "WebUrlMappedFolders", "wwFolderWebUrlActiveStatus"));
		// Editing old under the new key archive replaces its entry, and the "$1" in the path is
		// kept literally.
		call("COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=archive", "editUrlMapping=old", "mdValuePath=/Archive$1");
		call("COLLECTION_REMOVE_MAPPED_FOLDER_FROM_WEB_URL_MAP", "mdDeleteKey=projects");
		assertEquals("[/Archive$1]", column(call("COLLECTION_READ_WEB_URL_MAP"), "WebUrlMappedFolders", "wwMappedFolder"));
		// A key that has already been removed cannot be removed again.
		refused("COLLECTION_REMOVE_MAPPED_FOLDER_FROM_WEB_URL_MAP", "mdDeleteKey=projects");
		call("COLLECTION_REMOVE_MAPPED_FOLDER_FROM_WEB_URL_MAP", "mdDeleteKey=archive");

		// Writes the rules table directly; the filter keeps only COLLECTION_GET_FILE rules,
		// returns their folderPath without the trailing <!--x-->, and leaves out the search rule.
		DataResultSet rules = new DataResultSet(new String[] {"wumrKey", "wumrType", "wumrUrlPattern"});
		rules.addRowWithList(List.of("projects", "suffix", "IdcService=COLLECTION_GET_FILE&folderPath=/Projects<!--x-->"));
		rules.addRowWithList(List.of("search", "suffix", "IdcService=GET_SEARCH_RESULTS"));
		rules.addRowWithList(List.of("archive", "suffix", "IdcService=COLLECTION_GET_FILE&folderPath=/Archive"));
		b = new DataBinder();
		b.addResultSet("WebUrlMapRules", rules);
		CollectionAdminHandler.saveWebUrlMap(b);
		assertEquals("[/Projects, /Archive]", column(call("COLLECTION_FILTER_MAPPED_FOLDERS"), "WebUrlMappedFolders", "wwMappedFolder"));
	}

	@Test
	public void newDocumentFieldReachesTheFolderTableAndTheFolders() throws Exception
	{
		// A new document field has to appear as a ColMeta column, in the folder metadata list and
		// in the admin config, and then be stored on a folder.
		call("UPDATE_META_FIELD", "dName=xProject", "dType=Text", "dCaption=Project");
		Vector names = new Vector();
		for (FieldInfo fi : m_ws.getColumnList("ColMeta"))
			names.add(fi.m_name);
		assertTrue(names.contains("xProject"));
		DataBinder b = call("COLLECTION_GET_META");
		assertTrue(column(b, "metadata", "dName").contains("xProject"));
		assertTrue(column(b, "METAMAPPING", "name").contains("xHidden"));
		assertTrue(column(call("COLLECTION_GET_ADMIN_CONFIG"), "metadata", "dName").contains("xProject"));
		String id = folder("Apollo");
		call("COLLECTION_UPDATE", "hasCollectionID=true", "dCollectionID=" + id, "xProject=Moon");
		assertEquals("Moon", info(id).getLocal("xProject"));
		// Changing an existing field's type is refused, and so is a field name containing ';'.
		refused("UPDATE_META_FIELD", "dName=xProject", "dType=Int");
		refused("UPDATE_META_FIELD", "dName=xBad;DROP");
	}

	@Test
	public void optionValuesAreRenamedAndOnlyUnusedOnesRemoved() throws Exception
	{
		// Renames option North to Nord; in dOrder order, the renamed value comes last.
		call("COLLECTION_ALTER_OPTION_LIST", "toggle=xRegion", "xRegion=North", "toxRegion=Nord");
		String list = "SELECT LISTAGG(dOption, ',') WITHIN GROUP (ORDER BY dOrder) FROM OptionsList WHERE dKey='RegionList'";
		assertEquals("South,East,West,Nord", sql(list));
		File file = new File(Files.createTempDirectory("content").toFile(), "east.txt");
		Files.writeString(file.toPath(), "east");
		call("CHECKIN_NEW", "primaryFile=" + file, "xCollectionID=" + folder("Regions"), "xRegion=East");
		// East is used by a checked-in document, so removing it is refused with a message about
		// the removal, while unused South is removed.
		assertTrue(refused("COLLECTION_REMOVE_OPTION", "toggle=xRegion", "xRegion=East").getLocal("StatusMessage").contains("remove"));
		call("COLLECTION_REMOVE_OPTION", "toggle=xRegion", "xRegion=South");
		assertEquals("East,West,Nord", sql(list));
	}
}
