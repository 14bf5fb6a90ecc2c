/*
 * Boots the host and makes a /Docs folder through WebDAV. Each test then works in its own
 * subfolder of /Docs. dav() turns a method, a path and extra pairs into one WEBDAV_REQUEST.
 * status() reads the HTTP code of an accepted request, and refusal() returns the code of a refused
 * one. xml() lists a path's display names via PROPFIND, and value() reads a field from the first
 * matching row. The VCR tests call their services directly with request().
 */
package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import galvorio.CoreWDUtils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;

/** Jobs 23 and 24: folders through the host's WebDAV and VCR front ends. */
public class RemoteAccessTest extends HostTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		dav("MKCOL", "/Docs");
	}

	/** A WebDAV request: method, path, then more KEY=VALUE pairs. */
	static DataBinder dav(String method, String path, String... more) throws Exception
	{
		// Three fixed pairs, the service, method and path, then the caller's pairs from slot 3 on.
		String[] pairs = new String[more.length + 3];
		pairs[0] = "IdcService=WEBDAV_REQUEST";
		pairs[1] = "webdavMethod=" + method;
		pairs[2] = "webdavPath=" + path;
		System.arraycopy(more, 0, pairs, 3, more.length);
		return request(pairs);
	}

	static int status(DataBinder b)
	{
		// A response without a status code makes parseInt throw a NumberFormatException.
		return Integer.parseInt(b.getLocal("httpStatusReturnCode"));
	}

	/** The HTTP status a refused WebDAV request fails with. */
	static int refusal(String method, String path, String... more) throws Exception
	{
		try
		{
			dav(method, path, more);
		}
		catch (ServiceException e)
		{
			// The refused request's HTTP status travels in the exception's m_protocolCode.
			return e.m_protocolCode;
		}
		// fail always throws, so the return below only meets Java's rule that the method returns a
		// value on every path.
		fail(method + " " + path + " was not refused");
		return 0;
	}

	static String xml(String path) throws Exception
	{
		return dav("PROPFIND", path, "props=displayname").getLocal("webdavResponseXml");
	}

	static File file(String name, String text) throws Exception
	{
		File f = new File(Files.createTempDirectory("dav").toFile(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * Gives the field of the first row whose key field equals key, or of the first row when key is
	 * null; null if no row matches.
	 */
	static String value(DataBinder b, String rsName, String keyField, String key, String field)
	{
		ResultSet rs = b.getResultSet(rsName);
		for (boolean ok = rs.first(); ok; ok = rs.next())
		{
			if (key == null || key.equals(rs.getStringValueByName(keyField)))
			{
				return rs.getStringValueByName(field);
			}
		}
		return null;
	}

	@Test
	public void webdavMakesListsMovesAndDeletesFolders() throws Exception
	{
		// 201 on creation; MOVE to a new name also gives 201, and DELETE gives 204.
		assertEquals(201, status(dav("MKCOL", "/Docs/Plans")));
		assertTrue(xml("/Docs").contains("/webdav/Docs/Plans/</D:href>"));
		assertEquals(201, status(dav("MOVE", "/Docs/Plans", "Destination=/Docs/Old")));
		assertTrue(xml("/Docs/Old").contains("<D:displayname>Old</D:displayname>"));
		assertFalse(xml("/Docs").contains("Plans"));
		assertEquals(204, status(dav("DELETE", "/Docs/Old")));
		assertFalse(xml("/Docs").contains("Old"));
	}

	@Test
	public void webdavMoveWithinItsFolderRenamesTheItem() throws Exception
	{
		dav("MKCOL", "/Docs/Renamed");
		dav("PUT", "/Docs/Renamed/old.txt", "webdavFile=" + file("old.txt", "kept"));
		// Same folder, new name: the item is renamed, and old.txt no longer shows in the listing.
		assertEquals(201, status(dav("MOVE", "/Docs/Renamed/old.txt", "Destination=/Docs/Renamed/new.txt")));
		String listing = xml("/Docs/Renamed");
		assertTrue(listing, listing.contains("/Docs/Renamed/new.txt</D:href>"));
		assertFalse(listing, listing.contains("old.txt"));
	}

	@Test
	public void vcrListsFolderChildrenAndContentTypes() throws Exception
	{
		dav("MKCOL", "/Docs/Vcr");
		DataBinder children = request("IdcService=VCR_GET_FOLDER_CHILDREN", "dCollectionPath=/Docs");
		assertEquals("IDC:Folder", value(children, "COLLECTIONS", "dCollectionName", "Vcr", "vcrObjectClass"));
		// The VcrNode set describes the folder asked for; hasChildren is "1" since /Docs holds
		// subfolders.
		assertEquals("/Docs/", value(children, "VcrNode", null, null, "path"));
		assertEquals("1", value(children, "VcrNode", null, null, "hasChildren"));
		DataBinder types = request("IdcService=VCR_GET_CONTENT_TYPES");
		assertNotNull(value(types, "VcrContentTypes", "name", "IDC:Folder", "name"));
		assertNotNull(value(types, "VcrContentTypes", "name", "IDC:GlobalProfile", "name"));
		DataBinder folder = request("IdcService=VCR_GET_CONTENT_TYPE", "vcrContentType=IDC:Folder");
		assertEquals("STRING", value(folder, "VcrProperties", "name", "dCollectionName", "propertyType"));
		// No dDocAccount property is listed unless accounts are in use.
		assertNull("no accounts without UseAccounts", value(folder, "VcrProperties", "name", "dDocAccount", "name"));
		assertNotNull(folder.getResultSet("VcrPropertyChoices:dCollectionType"));
	}

	@Test
	public void webdavPutFilesTheItemAndCopyNamesItByTheDestination() throws Exception
	{
		dav("MKCOL", "/Docs/Items");
		String docName = dav("PUT", "/Docs/Items/a.txt", "webdavFile=" + file("a.txt", "alpha")).getLocal("dDocName");
		assertTrue(xml("/Docs/Items").contains("/Docs/Items/a.txt</D:href>"));
		DataBinder node = request("IdcService=VCR_GET_DOCUMENT", "dDocName=" + docName);
		assertEquals("/Docs/Items/a.txt", value(node, "VcrNode", null, null, "path"));
		String found = dav("SEARCH", "/", "QueryText=dOriginalName='a.txt'").getLocal("webdavResponseXml");
		assertTrue(found.contains("/webdav/Docs/Items/a.txt</D:href>"));
		// COPY to a new name gives 201 and a new item named by the destination.
		assertEquals(201, status(dav("COPY", "/Docs/Items/a.txt", "Destination=/Docs/b.txt")));
		// The same output file is read back after each GET.
		File out = new File(m_dataDir, "b.out");
		dav("GET", "/Docs/b.txt", "webdavFile=" + out);
		assertEquals("alpha", new String(Files.readAllBytes(out.toPath())));
		dav("PUT", "/Docs/Items/c.txt", "webdavFile=" + file("c.txt", "gamma"));
		// Overwrite=F with an existing destination is refused with 412; without it the copy
		// replaces b.txt and gives 204.
		assertEquals(412, refusal("COPY", "/Docs/Items/c.txt", "Destination=/Docs/b.txt", "Overwrite=F"));
		assertEquals(204, status(dav("COPY", "/Docs/Items/c.txt", "Destination=/Docs/b.txt")));
		dav("GET", "/Docs/b.txt", "webdavFile=" + out);
		assertEquals("gamma", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void lockIdOfNoLockIsNull()
	{
		assertNull(CoreWDUtils.getLockId(null));
	}

	@Test
	public void webdavRefusesWhatCantBeDone() throws Exception
	{
		dav("MKCOL", "/Docs/Full");
		dav("PUT", "/Docs/Full/x.txt", "webdavFile=" + file("x.txt", "x"));
		// PUT onto a folder's path is refused with 409, and a guest's DELETE with 403.
		assertEquals(409, refusal("PUT", "/Docs/Full", "webdavFile=" + file("Full", "f")));
		assertEquals(403, refusal("DELETE", "/Docs/Full", "dUser=guest"));
		dav("LOCK", "/Docs/Full/x.txt", "dUser=user1");
		// user1 holds the lock, so a COPY by another user is refused with 423 until it is
		// unlocked.
		assertEquals(423, refusal("COPY", "/Docs/Full/x.txt", "Destination=/Docs/y.txt"));
		dav("UNLOCK", "/Docs/Full/x.txt", "dUser=user1");
		assertEquals(204, status(dav("DELETE", "/Docs/Full/x.txt")));
		try
		{
			// No folder is named, so the request fails with the missing-argument key.
			request("IdcService=VCR_GET_FOLDER");
			fail("a VCR folder request names its folder");
		}
		catch (ServiceException e)
		{
			assertTrue(e.getMessage().contains("csVcrFoldersFolderArgMissing"));
		}
	}
}
