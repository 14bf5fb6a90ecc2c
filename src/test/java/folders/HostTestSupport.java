package folders;

import java.io.File;
import java.nio.file.Files;

import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.host.Main;
import zendatra.server.ServiceManager;

/** Boots the stand-in host with the component on a new data folder and runs requests as ./run does. */
public class HostTestSupport
{
	public static File m_dataDir;
	public static Workspace m_ws;

	public static void boot() throws Exception
	{
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		m_ws = Main.boot(m_dataDir);
	}

	/** Runs one request given as KEY=VALUE pairs and returns its binder; a failed request throws. */
	public static DataBinder request(String... pairs) throws Exception
	{
		DataBinder binder = new DataBinder();
		for (String pair : pairs)
		{
			int eq = pair.indexOf('=');
			binder.putLocal(pair.substring(0, eq), pair.substring(eq + 1));
		}
		ServiceManager.processRequest(binder, m_ws);
		return binder;
	}
}
