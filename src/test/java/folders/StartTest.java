/*
 * Boots the host once on an empty data folder. It checks that the first start creates the tables,
 * records its install steps in Config, defines the three folder fields with their option lists,
 * and adds matching DocMeta columns and an index. A second boot on the same folder must leave the
 * Config row count unchanged.
 */
package folders;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.host.Main;

/** Job 1: install on an empty data folder (its tables and folder fields), start again without redoing it. */
public class StartTest extends HostTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
	}

	@Test
	public void firstStartInstallsTablesAndRecordsIt() throws Exception
	{
		assertNotNull(m_ws.getColumnList("Collections"));
		ResultSet rs = m_ws.createResultSetSQL("SELECT COUNT(*) FROM Config");
		rs.first();
		int recorded = Integer.parseInt(rs.getStringValue(0));
		assertTrue("install steps are recorded in Config", recorded > 0);
		rs = m_ws.createResultSetSQL("SELECT dName, dOptionListKey FROM DocMetaDefinition WHERE dComponentName='Folders_g'"
			+ " AND dName IN ('xCollectionID', 'xInhibitUpdate', 'xForceFolderSecurity') ORDER BY dOrder");
		String fields = "";
		for (boolean ok = rs.first(); ok; ok = rs.next())
		{
			// A field with an empty option-list key still adds a space, giving "xCollectionID ;".
			fields += rs.getStringValue(0) + " " + rs.getStringValue(1) + ";";
		}
		assertEquals("xCollectionID ;xInhibitUpdate view://Folders.TrueFalseView;xForceFolderSecurity view://Folders.TrueFalseView;", fields);
		String columns = "";
		for (FieldInfo fi : m_ws.getColumnList("DocMeta"))
		{
			columns += fi.m_name + " ";
		}
		assertTrue(columns, columns.contains("xCollectionID xHidden xReadOnly xInhibitUpdate xForceFolderSecurity"));
		rs = m_ws.createResultSetSQL("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE TABLE_NAME='DocMeta' AND COLUMN_NAME='xCollectionID'");
		rs.first();
		assertEquals("1", rs.getStringValue(0));

		// Boots again on the same folder and replaces m_ws with the new host.
		m_ws = Main.boot(m_dataDir);
		rs = m_ws.createResultSetSQL("SELECT COUNT(*) FROM Config");
		rs.first();
		assertEquals("a second start redoes nothing", recorded, Integer.parseInt(rs.getStringValue(0)));
	}
}
