/*
 * Boots the host and tests folder services: create, show, update, move, copy and delete, the
 * history report, and requests that must be refused. add() and info() wrap the common requests.
 * history() reads a folder's actions from the FolderHistory table, oldest first. refused() runs a
 * request that must throw a ServiceException carrying a given message key. Switches set through
 * SharedObjects are put back in finally blocks. The last test checks ResultSetWrapper on
 * hand-built result sets and uses none of the host.
 */
package folders;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import collections.Column;
import collections.ResultSetWrapper;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

/** Jobs 3 to 8: create, show, update, move, copy and delete folders, and the folder history, through the services. */
public class FolderServicesTest extends HostTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
	}

	static String add(String name, String parentID) throws Exception
	{
		// Returns the new folder's ID from the response.
		return request("IdcService=COLLECTION_ADD", "dCollectionName=" + name, "dParentCollectionID=" + parentID).getLocal("dCollectionID");
	}

	static DataBinder info(String id) throws Exception
	{
		return request("IdcService=COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=" + id);
	}

	static String history(String id) throws Exception
	{
		// Ordered by dActionMillis, so actions read oldest first.
		DataResultSet rs = (DataResultSet) query("SELECT dAction FROM FolderHistory WHERE dCollectionID=? ORDER BY dActionMillis", id);
		StringBuilder actions = new StringBuilder();
		for (rs.first(); rs.isRowPresent(); rs.next())
		{
			actions.append(rs.getStringValue(0)).append(' ');
		}
		// The actions are joined by spaces with the trailing one trimmed, e.g. "create rename
		// update"; no rows give "".
		return actions.toString().trim();
	}

	static void refused(String key, String... pairs) throws Exception
	{
		try
		{
			request(pairs);
			// fail throws an AssertionError, not a ServiceException, so a request that succeeds
			// fails the test.
			fail("refused with " + key);
		}
		catch (ServiceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(key));
		}
	}

	@Test
	public void createByParentIdAndByPath() throws Exception
	{
		String top = add("Create", "-1");
		String sub = add("Sub", top);
		// Creates Leaf by its full path; the parent ID comes from the existing Sub folder.
		DataBinder b = request("IdcService=COLLECTION_ADD", "hasCollectionPath=true", "dCollectionPath=/Create/Sub/Leaf");
		assertEquals("/Create/Sub/Leaf/", b.getLocal("dCollectionPath"));
		assertEquals(sub, b.getLocal("dParentCollectionID"));
		assertEquals("create", history(b.getLocal("dCollectionID")));
		assertEquals("Create", info(top).getLocal("dCollectionName"));
	}

	@Test
	public void showInfoChildrenAndReference() throws Exception
	{
		String top = add("Show", "-1");
		String mid = add("Mid", top);
		add("Low", mid);
		DataBinder b = info(mid);
		assertEquals("/Show/Mid/", b.getLocal("dCollectionPath"));
		// /Show/Mid/ has two levels, so PATH has a row for Show and one for Mid.
		assertEquals(2, ((DataResultSet) b.getResultSet("PATH")).getNumRows());
		b = request("IdcService=COLLECTION_GET_COLLECTIONS", "hasCollectionID=true", "dCollectionID=" + mid);
		assertEquals("Low", ResultSetUtils.getValue(b.getResultSet("COLLECTIONS"), "dCollectionName"));
		// The levels are given in lower case; the response carries back the stored name Mid.
		b = request("IdcService=COLLECTION_GET_REFERENCE", "level0=show", "level1=mid", "contentid=mid");
		assertEquals("true", b.getLocal("isCollection"));
		assertEquals(mid, b.getLocal("dCollectionID"));
		assertEquals("Mid", b.getLocal("level1"));
		// With mustExist=false an unknown ID gives no error, only no path.
		b = request("IdcService=COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=9999", "mustExist=false");
		assertNull(b.getLocal("dCollectionPath"));
	}

	@Test
	public void updateRenamesAndForcesSecurityOnSubtree() throws Exception
	{
		String top = add("Update", "-1");
		String child = add("Child", top);
		SharedObjects.putEnvironmentValue("CollectionForceFolderSecurityEnabled", "true");
		try
		{
			// One request both renames and updates, which history records as two actions after
			// create.
			request("IdcService=COLLECTION_UPDATE", "hasCollectionID=true", "dCollectionID=" + top, "dCollectionName=Renamed",
				"dDocTitle=Title", "dSecurityGroup=Secure", "xForceFolderSecurity=TRUE");
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionForceFolderSecurityEnabled", "false");
		}
		DataBinder b = info(top);
		assertEquals("/Renamed/", b.getLocal("dCollectionPath"));
		assertEquals("Title", b.getLocal("dDocTitle"));
		// Forcing the security group on the top folder also sets it on the child.
		assertEquals("Secure", info(child).getLocal("dSecurityGroup"));
		assertEquals("create rename update", history(top));
	}

	@Test
	public void moveAndCopy() throws Exception
	{
		String from = add("MoveFrom", "-1");
		String to = add("MoveTo", "-1");
		String moved = add("Moved", from);
		add("Inner", moved);
		// Moving to a path with a new last name moves and renames in one step.
		DataBinder b = request("IdcService=COLLECTION_MOVE_COLLECTION", "fromhasCollectionPath=true", "fromdCollectionPath=/MoveFrom/Moved",
			"tohasCollectionPath=true", "todCollectionPath=/MoveTo/Now");
		assertEquals("/MoveTo/Now/", b.getLocal("dCollectionPath"));
		SharedObjects.putEnvironmentValue("CollectionCopyEnabled", "true");
		try
		{
			// The moved folder keeps its ID, so the copy takes it from /MoveTo/Now into MoveFrom
			// under the name Now, with Inner inside.
			b = request("IdcService=COLLECTION_COPY_COLLECTION", "hasCollectionID=true", "dCollectionID=" + moved, "tohasCollectionID=true",
				"todCollectionID=" + from);
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionCopyEnabled", "false");
		}
		assertEquals("/MoveFrom/Now/", b.getLocal("dCollectionPath"));
		b = request("IdcService=COLLECTION_GET_COLLECTIONS", "hasCollectionPath=true", "dCollectionPath=/MoveFrom/Now");
		assertEquals("Inner", ResultSetUtils.getValue(b.getResultSet("COLLECTIONS"), "dCollectionName"));
		// The copy adds nothing to the source folder's history: only create, the rename and the
		// move are listed.
		assertEquals("create rename move", history(moved));
	}

	@Test
	public void deleteTakesTheSubtree() throws Exception
	{
		String top = add("Delete", "-1");
		String child = add("Child", top);
		// Deletes the parent by path; the child goes with it and both histories end in delete.
		request("IdcService=COLLECTION_DELETE", "hasCollectionPath=true", "dCollectionPath=/Delete");
		for (String id : new String[] { top, child })
		{
			DataBinder b = request("IdcService=COLLECTION_GET_INFO", "hasCollectionID=true", "dCollectionID=" + id, "mustExist=false");
			assertNull(b.getLocal("dCollectionPath"));
			assertEquals("create delete", history(id));
		}
	}

	@Test
	public void historyReportForAdminsOnly() throws Exception
	{
		String id = add("History", "-1");
		DataBinder b = request("IdcService=COLLECTION_GET_FOLDER_HISTORY_REPORT", "actionDateGreaterThan=2000-01-01 00:00:00");
		assertEquals("create", ResultSetUtils.findValue((DataResultSet) b.getResultSet("HistoryReport"), "dCollectionID", id, "dAction"));
		// A guest asking for the report is refused for lack of privilege.
		refused("csInsufficientPrivilege", "IdcService=COLLECTION_GET_FOLDER_HISTORY_REPORT", "dUser=guest");
	}

	@Test
	public void refusedNamesParentsAndDeletes() throws Exception
	{
		String top = add("Faults", "-1");
		String child = add("Dup", top);
		// "dup" collides with the existing "Dup", so names are compared without case.
		refused("csCollectionAlreadyExists", "IdcService=COLLECTION_ADD", "dCollectionName=dup", "dParentCollectionID=" + top);
		String other = add("Other", "-1");
		add("Dup", other);
		refused("csCollectionAlreadyExists", "IdcService=COLLECTION_MOVE_COLLECTION", "hasCollectionPath=true", "dCollectionPath=/Other/Dup",
			"tohasCollectionID=true", "todCollectionID=" + top);
		refused("csCollectionInvalidCharacter", "IdcService=COLLECTION_ADD", "dCollectionName=a:b", "dParentCollectionID=" + top);
		refused("csCollectionFolderHasNoName", "IdcService=COLLECTION_ADD", "dCollectionName=", "dParentCollectionID=" + top);
		refused("csCollectionDoesNotExist", "IdcService=COLLECTION_ADD", "dCollectionName=x", "dParentCollectionPath=/Faults/None");
		refused("csCollectionDestIsChild", "IdcService=COLLECTION_MOVE_COLLECTION", "hasCollectionID=true", "dCollectionID=" + top,
			"tohasCollectionID=true", "todCollectionID=" + child);
		// "-1" is the top level, which can't be deleted.
		refused("csCollectionUnableDeleteChild", "IdcService=COLLECTION_DELETE", "hasCollectionID=true", "dCollectionID=-1");
		// With nested delete off, a folder with a child can't be deleted; the finally block puts
		// the switch back.
		SharedObjects.putEnvironmentValue("CollectionNestedDelete", "false");
		try
		{
			refused("csCollectionUnableToDeleteNested", "IdcService=COLLECTION_DELETE", "hasCollectionID=true", "dCollectionID=" + top);
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionNestedDelete", "true");
		}
		// None of the refused requests changed the child.
		assertEquals("Dup", info(child).getLocal("dCollectionName"));
	}

	/**
	 * Each value becomes one row repeated across every column, e.g. fields {a, b} and values x, y
	 * give rows [x, x] and [y, y]; no values give a set with columns only.
	 */
	static DataResultSet rows(String[] fields, String... values)
	{
		DataResultSet drs = new DataResultSet(fields);
		for (String value : values)
		{
			Vector<String> row = new Vector<String>();
			for (String f : fields)
			{
				row.add(value);
			}
			drs.addRow(row);
		}
		return drs;
	}

	/** The wrapper that joins folder listings: an empty first set, renamed and overridden columns, sets lacking a column. */
	@Test
	public void wrappedListingsKeepTheirRowsAndColumns() throws Exception
	{
		// Starts from an empty set, so the appended rows must still be reached from first().
		ResultSetWrapper rsw = new ResultSetWrapper(rows(new String[] {"dCollectionName"}));
		rsw.appendResultSet(rows(new String[] {"dCollectionName"}, "a", "b"));
		// One row at most, so next() stops after "a" although "b" follows.
		rsw.setMaxRows(1);
		assertTrue(rsw.first());
		assertEquals("a", rsw.getStringValue(0));
		assertFalse(rsw.next());

		rsw = new ResultSetWrapper(rows(new String[] {"dCollectionName", "dCreateDate"}, "x"));
		// The override sets this column's value to "over", and the value still reads "over" after
		// the column is renamed.
		rsw.addColumnOverride("dCollectionName", new Column("dCollectionName", "over"));
		rsw.replaceColumnName("dCollectionName", "title");
		assertEquals("over", rsw.getStringValue(0));
		// The appended set lacks dCreateDate, so on its row that column reads as a null date.
		rsw.appendResultSet(rows(new String[] {"dCollectionName"}, "y"));
		assertTrue(rsw.next());
		assertNull(rsw.getDateValue(1));
	}
}
