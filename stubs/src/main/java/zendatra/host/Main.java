/* Stand-in host's start: boots the stand-in on a data folder, loads the host's and the component's
 * definitions, fires the startup events and runs the requests given, in order. Not part of the host API. */
package zendatra.host;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.jdbc.*;
import zendatra.provider.*;
import zendatra.server.*;
import zendatra.server.schema.*;
import zendatra.shared.*;
import zendatra.shared.schema.*;

public class Main
{
	/** The startup events, in the order the host raises them. */
	public static final String[] STARTUP_EVENTS = {"extraBeforeCacheLoadInit", "extraAfterConfigInit",
		"extraAfterServicesLoadInit", "initSubjects"};
	/** The event the host raises when the component is uninstalled (its uninstall filter). */
	public static final String UNINSTALL_EVENT = "FoldersComponentUninstallFilter";

	public static void main(String[] args)
	{
		// requests are separated by "--"; each gets its own request values
		List<DataBinder> requests = new ArrayList<>();
		DataBinder binder = new DataBinder();
		requests.add(binder);
		for (String arg : args)
		{
			if (arg.equals("--"))
			{
				binder = new DataBinder();
				requests.add(binder);
				continue;
			}
			int eq = arg.indexOf('=');
			if (eq <= 0)
			{
				System.err.println("Arguments are KEY=VALUE pairs, e.g. IdcService=COLLECTION_GET_COLLECTIONS; requests are separated by --");
				System.exit(2);
			}
			binder.putLocal(arg.substring(0, eq), arg.substring(eq + 1));
		}
		String dir = System.getProperty("folders.data", "data");
		Workspace ws = null;
		try
		{
			ws = boot(new File(dir));
			Writer w = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
			for (DataBinder request : requests)
			{
				binder = request;
				if (binder.getLocal("Uninstall") != null)
				{
					uninstall(ws, binder.getLocal("Uninstall"));
					System.out.println("Uninstalled Folders_g from " + new File(dir).getAbsolutePath() + "; its next start installs it again.");
				}
				else if (binder.getLocal("Wait") != null)
				{
					// a pause between requests, e.g. for the component's background threads
					Thread.sleep(1000L * Integer.parseInt(binder.getLocal("Wait")));
				}
				else if (binder.getLocal("IdcService") == null)
				{
					System.out.println("Started on " + new File(dir).getAbsolutePath() + "; no IdcService given.");
				}
				else
				{
					ServiceManager.processRequest(binder, ws);
					binder.send(w);
					w.flush();
				}
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			String status = binder.getLocal("StatusMessage");
			System.err.println("Request failed: " + (status != null ? status : LocaleResources.localizeMessage(msg == null ? e.toString() : msg, null)));
			if (System.getenv("FOLDERS_TRACE") != null)
			{
				e.printStackTrace();
			}
			System.exit(1);
		}
	}

	/** Boots the stand-in host on the data folder and returns the system workspace. */
	public static Workspace boot(File dataDir) throws Exception
	{
		dataDir.mkdirs();
		SharedObjects.reset();
		PluginFilters.reset();
		ServiceManager.reset();
		Providers.reset();
		PageMerger.reset();
		SubjectManager.reset();
		LocaleResources.reset();

		SharedObjects.putEnvironmentValue("DataDir", dataDir.getAbsolutePath());
		SharedObjects.putEnvironmentValue("ZendatraDir", dataDir.getAbsolutePath());
		JdbcWorkspace ws = new JdbcWorkspace(JdbcWorkspace.h2FileUrl(new File(dataDir, "db/folders").getAbsolutePath()), "sa", "");
		Providers.addProvider("SystemDatabase", new Provider(ws));

		load(ws, "host/");
		load(ws, "Folders_g/");
		File config = new File(dataDir, "config.cfg");
		if (!config.exists())
		{
			try (Writer w = new OutputStreamWriter(new FileOutputStream(config), StandardCharsets.UTF_8))
			{
				w.write("## Settings of this data folder: KEY=VALUE lines override the component's defaults.\n");
			}
		}
		File[] components = new File(dataDir, "data/components").listFiles();
		for (int i = 0; components != null && i < components.length; i++)
		{
			loadConfig(new File(components[i], "config.cfg"));
		}
		loadConfig(config);
		loadSharedTables(ws);

		IdcExtendedLoader loader = new IdcExtendedLoader();
		// the schema (fields and views) is loaded: components add their schema objects
		loader.setCachedObject("ServerSchemaManager", new StandardSchemaManager());
		PluginFilters.filter("createSchemaObjects", ws, new DataBinder(), loader);
		for (String event : STARTUP_EVENTS)
		{
			PluginFilters.filter(event, ws, new DataBinder(), loader);
		}
		return ws;
	}

	/** Uninstalls the component (the one the stand-in hosts, Folders_g): raises its uninstall event. */
	public static void uninstall(Workspace ws, String component) throws Exception
	{
		if (!component.equals("Folders_g"))
		{
			throw new ServiceException("The component " + component + " is not installed; Folders_g is.");
		}
		PluginFilters.filter(UNINSTALL_EVENT, ws, new DataBinder(), new IdcExtendedLoader());
	}

	/** Puts the KEY=VALUE lines of a settings file, if there is one, into the environment. */
	static void loadConfig(File file) throws IOException
	{
		if (!file.exists())
		{
			return;
		}
		Properties cfg = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			cfg.load(r);
		}
		for (String key : cfg.stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, cfg.getProperty(key));
		}
	}

	/** Reads every definition file that the folder's index lists. */
	static void load(JdbcWorkspace ws, String folder) throws Exception
	{
		for (String name : readLines(folder + "index"))
		{
			DataBinder def = new DataBinder();
			InputStream in = Main.class.getClassLoader().getResourceAsStream(folder + name);
			if (in == null)
			{
				throw new FileNotFoundException(folder + name);
			}
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				def.receive(r);
			}
			apply(ws, def);
		}
	}

	static void apply(JdbcWorkspace ws, DataBinder def) throws Exception
	{
		Properties defaults = def.getLocalData();
		for (String key : defaults.stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, defaults.getProperty(key));
		}
		Map<String, ServiceData> services = new LinkedHashMap<>();
		for (Enumeration e = def.getResultSetList(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			DataResultSet rs = (DataResultSet) def.getResultSet(name);
			if (name.startsWith("Rows."))
			{
				continue;
			}
			switch (name)
			{
			case "Tables":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					String table = ResultSetUtils.getValue(rs, "name");
					if (!WorkspaceUtils.doesTableExist(ws, table, null))
					{
						ws.executeSQL(ResultSetUtils.getValue(rs, "ddl"));
						DataResultSet rows = (DataResultSet) def.getResultSet("Rows." + table);
						if (rows != null)
						{
							insertRows(ws, table, rows);
						}
					}
				}
				break;
			case "Queries":
				ws.addQueryDefs(rs);
				break;
			case "Filters":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					PluginFilters.registerFilter(ResultSetUtils.getValue(rs, "event"), ResultSetUtils.getValue(rs, "class"),
						ResultSetUtils.getValue(rs, "parameter"), NumberUtils.parseInteger(ResultSetUtils.getValue(rs, "order"), 10));
				}
				break;
			case "ServiceHandlers":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					ServiceManager.registerHandler(ResultSetUtils.getValue(rs, "serviceClass"), ResultSetUtils.getValue(rs, "handler"),
						NumberUtils.parseInteger(ResultSetUtils.getValue(rs, "order"), 10));
				}
				break;
			case "ScriptExtensions":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					PageMerger.registerScriptExtension(ResultSetUtils.getValue(rs, "class"));
				}
				break;
			case "Strings":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					LocaleResources.putString(ResultSetUtils.getValue(rs, "key"), ResultSetUtils.getValue(rs, "value"));
				}
				break;
			case "Services":
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					ServiceData sd = new ServiceData();
					sd.m_name = ResultSetUtils.getValue(rs, "name");
					sd.m_classID = ResultSetUtils.getValue(rs, "classID");
					sd.m_accessLevel = NumberUtils.parseInteger(ResultSetUtils.getValue(rs, "accessLevel"), 0);
					sd.m_template = ResultSetUtils.getValue(rs, "template");
					sd.m_serviceType = ResultSetUtils.getValue(rs, "serviceType");
					sd.m_subjects = new Vector();
					for (String subject : ResultSetUtils.getValue(rs, "subjects").split(","))
					{
						if (!subject.isBlank())
						{
							sd.m_subjects.add(subject.trim());
						}
					}
					sd.m_errorMsg = ResultSetUtils.getValue(rs, "errorMsg");
					services.put(sd.m_name, sd);
				}
				break;
			case "SchemaViewConfig":
				SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable(name);
				if (views == null)
				{
					views = new SchemaViewConfig();
					SharedObjects.putTable(name, views);
				}
				for (rs.first(); rs.isRowPresent(); rs.next())
				{
					views.addView(ResultSetUtils.getValue(rs, "schViewName"), ResultSetUtils.getValue(rs, "schViewType"),
						ResultSetUtils.getValue(rs, "schSource"), ResultSetUtils.getValue(rs, "schInternalColumn"),
						ResultSetUtils.getValue(rs, "schLabelColumn"));
				}
				break;
			case "ServiceActions":
				break;
			default:
				SharedObjects.putTable(name, rs);
			}
		}
		DataResultSet actions = (DataResultSet) def.getResultSet("ServiceActions");
		if (actions != null)
		{
			for (actions.first(); actions.isRowPresent(); actions.next())
			{
				ServiceData sd = services.get(ResultSetUtils.getValue(actions, "service"));
				Action a = new Action();
				a.init(NumberUtils.parseInteger(ResultSetUtils.getValue(actions, "type"), 3), ResultSetUtils.getValue(actions, "function"),
					ResultSetUtils.getValue(actions, "params"), ResultSetUtils.getValue(actions, "controlFlags"),
					ResultSetUtils.getValue(actions, "errorMsg"));
				sd.getActionList().addElement(a);
			}
		}
		for (ServiceData sd : services.values())
		{
			ServiceManager.registerService(sd);
		}
	}

	static void insertRows(Workspace ws, String table, DataResultSet rows) throws DataException
	{
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (");
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < rows.getNumFields(); i++)
		{
			String f = rows.getFieldName(i);
			sql.append(i > 0 ? ", " : "").append(f);
			marks.append(i > 0 ? ", ?" : "?");
			params.append(f).append(" varchar\n");
		}
		sql.append(") VALUES (").append(marks).append(")");
		DataResultSet q = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
		QueryUtils.addQueryDef(q, "Iseed." + table, sql.toString(), params.toString());
		ws.addQueryDefs(q);
		for (rows.first(); rows.isRowPresent(); rows.next())
		{
			ws.execute("Iseed." + table, new PropParameters(ResultSetUtils.getCurrentRowProps(rows)));
		}
	}

	/** The host's shared tables that come from its database: metadata definitions, users, components. */
	static void loadSharedTables(Workspace ws) throws DataException
	{
		SharedLoader.loadHostTables(ws);
		DataResultSet components = new DataResultSet(new String[] {"name", "status"});
		Vector row = new Vector();
		row.add("Folders_g");
		row.add("Enabled");
		components.addRow(row);
		row = new Vector();
		row.add("WebUrlMapPlugin");
		row.add("Enabled");
		components.addRow(row);
		SharedObjects.putTable("Components", components);
	}

	static List<String> readLines(String resource) throws IOException
	{
		InputStream in = Main.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
		{
			throw new FileNotFoundException(resource);
		}
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			for (String l; (l = r.readLine()) != null;)
			{
				if (!l.isBlank() && !l.startsWith("##"))
				{
					lines.add(l.trim());
				}
			}
		}
		return lines;
	}
}
