package folders;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Main;

/** Job 1: install on an empty data folder, start again without redoing it, answer requests. */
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

		m_ws = Main.boot(m_dataDir);
		rs = m_ws.createResultSetSQL("SELECT COUNT(*) FROM Config");
		rs.first();
		assertEquals("a second start redoes nothing", recorded, Integer.parseInt(rs.getStringValue(0)));
	}

	@Test
	public void rootHasNoFoldersOnAFreshStart() throws Exception
	{
		DataBinder b = request("IdcService=COLLECTION_GET_COLLECTIONS", "hasCollectionID=true", "dCollectionID=-1");
		assertTrue(b.getResultSet("COLLECTIONS").isEmpty());
	}

	@Test
	public void unknownServiceIsRefused() throws Exception
	{
		try
		{
			request("IdcService=NO_SUCH_SERVICE");
			fail();
		}
		catch (ServiceException e)
		{
			assertTrue(e.getMessage().contains("csNoServiceDefined"));
		}
	}
}
