package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.host.Main;
import zendatra.server.ServiceManager;

/** Jobs 2 and 14-18: uninstall, admin configuration, default folders, maintenance, web URL mapping, metadata. */
public class AdminServicesTest extends HostTestSupport
{
	/** The web server of the mapped folders: /projects answers, any other path is not found. */
	static HttpServer s_web;

	@BeforeClass
	public static void start() throws Exception
	{
		s_web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s_web.createContext("/projects", e -> { e.sendResponseHeaders(200, -1); e.close(); });
		s_web.start();
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		Files.writeString(new File(m_dataDir, "config.cfg").toPath(), "AllowFolders_gQueryFolders=true\nBadTrueFalseValuesTest=true\n"
			+ "HttpServerAddress=localhost:" + s_web.getAddress().getPort() + "\n");
		m_ws = Main.boot(m_dataDir);
	}

	@AfterClass
	public static void stop()
	{
		s_web.stop(0);
	}

	/** Runs a request that must fail; returns its binder (StatusCode, StatusMessage, StatusReason). */
	static DataBinder refused(String... pairs) throws Exception
	{
		DataBinder b = new DataBinder();
		for (String pair : pairs)
		{
			b.putLocal(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		try
		{
			ServiceManager.processRequest(b, m_ws);
			fail(String.join(" ", pairs));
		}
		catch (ServiceException expected)
		{
		}
		return b;
	}

	static String sql(String query) throws Exception
	{
		ResultSet rs = m_ws.createResultSetSQL(query);
		return rs.first() ? rs.getStringValue(0) : null;
	}

	static String column(DataBinder b, String rsName, String field)
	{
		Vector values = new Vector();
		ResultSet rs = b.getResultSet(rsName);
		for (boolean ok = rs.first(); ok; ok = rs.next())
		{
			values.add(rs.getStringValueByName(field));
		}
		return values.toString();
	}

	static String folder(String name) throws Exception
	{
		return request("IdcService=COLLECTION_ADD", "dCollectionName=" + name, "dParentCollectionID=-1").getLocal("dCollectionID");
	}

	@Test
	public void uninstallHidesTheFolderFieldsAndTheNextStartInstallsAgain() throws Exception
	{
		Main.uninstall(m_ws, "Folders_g");
		assertEquals("0", sql("SELECT dIsEnabled FROM DocMetaDefinition WHERE dName='xCollectionID'"));
		assertEquals("0", sql("SELECT COUNT(*) FROM Config WHERE dSection='ComponentInstall' AND dName='Folders_g'"));
		m_ws = Main.boot(m_dataDir);
		assertEquals("1", sql("SELECT dIsEnabled FROM DocMetaDefinition WHERE dName='xCollectionID'"));
		assertEquals("1", sql("SELECT COUNT(*) FROM Config WHERE dSection='ComponentInstall' AND dName='Folders_g'"));
	}

	@Test
	public void adminConfigKeepsLimitsSystemDefaultsAndInheritedFields() throws Exception
	{
		request("IdcService=COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1", "maxCollections=50", "maxContentPerCollection=40");
		DataBinder b = request("IdcService=COLLECTION_GET_ADMIN_CONFIG");
		assertEquals("50/40", b.getLocal("maxCollections") + "/" + b.getLocal("maxContentPerCollection"));
		assertTrue(column(b, "metadata", "dName").contains("xRegion"));
		assertEquals("[dDocType]", column(b, "COLLECTIONS", "value"));
		assertEquals("[dDocName, dDocTitle]", column(b, "filenamemeta", "value"));

		request("IdcService=COLLECTION_SAVE_STATIC_ADMIN_META_CONFIG", "dDocType=Report", "xRegion=East", "notAField=1");
		b = request("IdcService=COLLECTION_LOAD_STATIC_ADMIN_META_CONFIG");
		assertEquals("Report East null", b.getLocal("dDocType") + " " + b.getLocal("xRegion") + " " + b.getLocal("notAField"));

		request("IdcService=COLLECTION_SET_INHERIT_METADATA", "xRegion=1", "notAField=1");
		assertEquals("[xRegion]", column(request("IdcService=COLLECTION_GET_INHERIT_METADATA"), "INHERIT_META", "dInherit"));
	}

	@Test
	public void limitsOutOfRangeAndNonAdminsAreRefused() throws Exception
	{
		String before = request("IdcService=COLLECTION_GET_ADMIN_CONFIG").getLocal("maxCollections");
		assertEquals("csCollectionMaxCollectionsLimit", refused("IdcService=COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1",
			"maxCollections=1", "maxContentPerCollection=40").getLocal("StatusReason"));
		refused("IdcService=COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1", "maxCollections=1001", "maxContentPerCollection=40");
		assertEquals("csCollectionMaxContentPerCollectionLimit", refused("IdcService=COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1",
			"maxCollections=40", "maxContentPerCollection=1001").getLocal("StatusReason"));
		refused("IdcService=COLLECTION_UPDATE_ADMIN_CONFIG", "setsetting=1", "maxCollections=forty", "maxContentPerCollection=40");
		assertEquals(before, request("IdcService=COLLECTION_GET_ADMIN_CONFIG").getLocal("maxCollections"));
		assertEquals("-20", refused("IdcService=COLLECTION_GET_ADMIN_CONFIG", "dUser=user1").getLocal("StatusCode"));
		refused("IdcService=COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=3", "warningAcknowledged=1", "dUser=user1");
	}

	@Test
	public void defaultQueryFoldersAreLoadedSavedRenamedAndRemoved() throws Exception
	{
		assertEquals("Document", request("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=document").getLocal("comparedDocType"));
		request("IdcService=COLLECTION_SAVE_DEFAULT_COLLECTION", "collection=Reports", "dDocType=Report", "opdDocType=Matches", "comparedDocType=Report");
		assertEquals("Report", request("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=reports").getLocal("comparedDocType"));
		request("IdcService=COLLECTION_SAVE_DEFAULT_COLLECTION", "collection=Yearly", "oldcollection=Reports", "dDocType=Report");
		assertTrue(refused("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Reports").getLocal("StatusMessage").contains("Reports does not exist"));
		assertEquals("Report", request("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Yearly").getLocal("dDocType"));
		request("IdcService=COLLECTION_REMOVE_DEFAULT_COLLECTION", "oldcollection=Yearly");
		refused("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Yearly");
		assertEquals("Document", request("IdcService=COLLECTION_LOAD_DEFAULT_COLLECTION", "collection=Document").getLocal("dDocType"));
	}

	@Test
	public void folderCounterResetWarnsUntilAcknowledged() throws Exception
	{
		long first = Long.parseLong(folder("Counted"));
		DataBinder b = request("IdcService=COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7");
		assertEquals("counterResetWarn 7000001", b.getLocal("resetCounterInfoState") + " " + b.getLocal("newFolderStartID"));
		assertTrue(Long.parseLong(b.getLocal("highestFolderID")) >= first);
		assertEquals(first + 1, Long.parseLong(folder("StillLow")));
		b = request("IdcService=COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7", "warningAcknowledged=1");
		assertEquals("counterResetDone 7000001", b.getLocal("resetCounterInfoState") + " " + b.getLocal("newNextFolderID"));
		assertEquals("7000001", folder("High"));
		assertEquals("counterResetSkip", request("IdcService=COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=7").getLocal("resetCounterInfoState"));
		for (String level : new String[] {"x", "-1", "1000000000000"})
		{
			assertEquals("counterResetErr", request("IdcService=COLLECTION_RESET_FOLDERS_COUNTER", "newFolderID=" + level).getLocal("resetCounterInfoState"));
		}
	}

	@Test
	public void repairsFillCreatorsUpgradeTrueFalseValuesAndTempRightsExpire() throws Exception
	{
		String id = folder("Legacy");
		m_ws.executeSQL("UPDATE Collections SET dCollectionCreator=NULL WHERE dCollectionID=" + id);
		m_ws.executeSQL("UPDATE ColMeta SET xHidden='1' WHERE dCollectionID=" + id);
		m_ws.executeSQL("UPDATE DocMetaDefinition SET dOptionListKey='' WHERE dName='xReadOnly'");
		DataBinder b = request("IdcService=COLLECTION_GET_ADMIN_CONFIG");
		assertEquals("1 1 xReadOnly", b.getLocal("numberOfUnsetCreatorFields") + " " + b.getLocal("NumberFolderBadTrueFalseValues") + " "
			+ b.getLocal("TrueFalseFieldsWithBadView").trim());
		b = request("IdcService=COLLECTION_INIT_COLLECTION_CREATOR_FIELD");
		assertEquals("1 0", b.getLocal("NumberOfUnsetCreatorFieldsBeforeService") + " " + b.getLocal("NumberOfUnsetCreatorFieldsAfterService"));
		request("IdcService=COLLECTION_UPGRADE_BAD_TRUE_FALSE_VALUES");
		b = request("IdcService=COLLECTION_GET_ADMIN_CONFIG");
		assertEquals("0 ", b.getLocal("NumberFolderBadTrueFalseValues") + " " + b.getLocal("TrueFalseFieldsWithBadView"));
		b = request("IdcService=COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=" + id);
		assertEquals("TRUE sysadmin", b.getLocal("xHidden") + " " + b.getLocal("dCollectionCreator"));

		request("IdcService=COLLECTION_SET_TEMP_FOLDER_DELETE_RIGHTS", "isGrantTmpFolderDelete=1");
		assertEquals("true", request("IdcService=COLLECTION_GET_ADMIN_CONFIG").getLocal("UserHasTempFolderDeleteRights"));
		request("IdcService=COLLECTION_SET_TEMP_FOLDER_DELETE_RIGHTS");
		assertEquals("false", request("IdcService=COLLECTION_GET_ADMIN_CONFIG").getLocal("UserHasTempFolderDeleteRights"));
	}

	@Test
	public void webUrlMappedFoldersWithoutTheWebUrlMapComponent() throws Exception
	{
		assertTrue(refused("IdcService=COLLECTION_READ_WEB_URL_MAP").getLocal("StatusMessage").contains("not available"));
		refused("IdcService=COLLECTION_ADD_MAPPED_FOLDER_TO_WEB_URL_MAP", "mdUrlKey=projects", "editUrlMapping=0", "mdValuePath=/Projects");
		refused("IdcService=COLLECTION_REMOVE_MAPPED_FOLDER_FROM_WEB_URL_MAP", "mdDeleteKey=projects");

		DataResultSet rules = new DataResultSet(new String[] {"wumrKey", "wumrType", "wumrUrlPattern"});
		rules.addRowWithList(java.util.List.of("projects", "suffix", "IdcService=COLLECTION_GET_FILE&folderPath=/Projects<!--x-->"));
		rules.addRowWithList(java.util.List.of("old", "suffix", "IdcService=COLLECTION_GET_FILE&folderPath=/Old"));
		rules.addRowWithList(java.util.List.of("search", "suffix", "IdcService=GET_SEARCH_RESULTS"));
		DataBinder b = new DataBinder();
		b.putLocal("IdcService", "COLLECTION_FILTER_MAPPED_FOLDERS");
		b.addResultSet("WebUrlMapRules", rules);
		ServiceManager.processRequest(b, m_ws);
		assertEquals("[/Projects, /Old]", column(b, "WebUrlMappedFolders", "wwMappedFolder"));
		assertEquals("[active, inactive]", column(b, "WebUrlMappedFolders", "wwFolderWebUrlActiveStatus"));
	}

	@Test
	public void newDocumentFieldReachesTheFolderTableAndTheFolders() throws Exception
	{
		request("IdcService=UPDATE_META_FIELD", "dName=xProject", "dType=Text", "dCaption=Project");
		Vector names = new Vector();
		for (FieldInfo fi : m_ws.getColumnList("ColMeta"))
		{
			names.add(fi.m_name);
		}
		assertTrue(names.toString(), names.contains("xProject"));
		DataBinder b = request("IdcService=COLLECTION_GET_META");
		assertTrue(column(b, "metadata", "dName").contains("xProject"));
		assertTrue(column(b, "METAMAPPING", "name").contains("xHidden"));
		assertTrue(column(request("IdcService=COLLECTION_GET_ADMIN_CONFIG"), "metadata", "dName").contains("xProject"));
		String id = folder("Apollo");
		request("IdcService=COLLECTION_UPDATE", "hasCollectionID=true", "dCollectionID=" + id, "xProject=Moon");
		assertEquals("Moon", request("IdcService=COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=" + id).getLocal("xProject"));
		refused("IdcService=UPDATE_META_FIELD", "dName=xProject", "dType=Int");
		refused("IdcService=UPDATE_META_FIELD", "dName=xBad;DROP");
	}

	@Test
	public void optionValuesAreRenamedAndOnlyUnusedOnesRemoved() throws Exception
	{
		request("IdcService=COLLECTION_ALTER_OPTION_LIST", "toggle=xRegion", "xRegion=North", "toxRegion=Nord");
		String list = "SELECT LISTAGG(dOption, ',') WITHIN GROUP (ORDER BY dOrder) FROM OptionsList WHERE dKey='RegionList'";
		assertEquals("South,East,West,Nord", sql(list));
		File file = new File(Files.createTempDirectory("content").toFile(), "east.txt");
		Files.writeString(file.toPath(), "east");
		request("IdcService=CHECKIN_NEW", "primaryFile=" + file, "xCollectionID=" + folder("Regions"), "xRegion=East");
		assertTrue(refused("IdcService=COLLECTION_REMOVE_OPTION", "toggle=xRegion", "xRegion=East").getLocal("StatusMessage").contains("remove"));
		request("IdcService=COLLECTION_REMOVE_OPTION", "toggle=xRegion", "xRegion=South");
		assertEquals("East,West,Nord", sql(list));
	}
}
