package folders;

import java.io.File;
import java.nio.file.Files;

import java.util.Properties;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.host.Main;
import zendatra.server.ServiceManager;

/** Boots the stand-in host with the component on a new data folder and runs requests as ./run does. */
public class HostTestSupport
{
	/**
	 * Static, so each class's boot() replaces the host for all its tests.
	 */
	public static File m_dataDir;
	public static Workspace m_ws;

	public static void boot() throws Exception
	{
		// A new data folder on each boot, so every test class starts with an empty store.
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		m_ws = Main.boot(m_dataDir);
	}

	/** Runs one request given as KEY=VALUE pairs and returns its binder; a failed request throws. */
	public static DataBinder request(String... pairs) throws Exception
	{
		DataBinder binder = new DataBinder();
		for (String pair : pairs)
		{
			// Splits at the first '=', so a value may hold more '=' signs, as QueryText does. A
			// pair without '=' throws StringIndexOutOfBoundsException.
			int eq = pair.indexOf('=');
			binder.putLocal(pair.substring(0, eq), pair.substring(eq + 1));
		}
		ServiceManager.processRequest(binder, m_ws);
		return binder;
	}

	/** Waits (at most 5 seconds) for the thread of that name, such as a background service's, to end. */
	public static void joinThread(String name) throws InterruptedException
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals(name))
			{
				// Waits at most 5000 ms for each thread with that name, and does not fail if it is
				// still running.
				t.join(5000);
			}
		}
	}

	/** Runs SQL whose ? marks take the values in order, as a named query of the workspace. */
	public static ResultSet query(String sql, String... values) throws Exception
	{
		return m_ws.createResultSet(defineQuery(sql, values), new PropParameters(bind(values)));
	}

	/** Executes SQL whose ? marks take the values in order. */
	public static void execute(String sql, String... values) throws Exception
	{
		m_ws.execute(defineQuery(sql, values), new PropParameters(bind(values)));
	}

	static String defineQuery(String sql, String... values) throws Exception
	{
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			// Parameters are named p0, p1, … in the order of values, matching bind().
			params.append("p").append(i).append(" varchar\n");
		}
		DataResultSet def = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
		// Every call defines the query under the same name Qtest, and it is run right after.
		QueryUtils.addQueryDef(def, "Qtest", sql, params.toString());
		m_ws.addQueryDefs(def);
		return "Qtest";
	}

	static Properties bind(String... values)
	{
		Properties p = new Properties();
		for (int i = 0; i < values.length; i++)
		{
			p.put("p" + i, values[i]);
		}
		return p;
	}
}
