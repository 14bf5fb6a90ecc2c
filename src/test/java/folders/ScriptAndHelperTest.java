/*
 * Runs the folder scripting functions and the helper-service engine against one host booted on a
 * temporary data folder. Each test registers its own service definitions through define, sends
 * them through request or failure, and checks the binder, published files or database rows. The
 * tests share m_ws and m_dataDir, set once in start. hold lets a second thread keep rows locked
 * inside a transaction, which shows how transactions, background services and the folder-id
 * counter behave while blocked.
 */
package folders;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import daldatra.HelperUtils;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.host.Main;
import zendatra.server.Action;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

/** Jobs 19 and 20: script functions and variables; scripted services and helper actions. */
public class ScriptAndHelperTest extends HostTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		// folder ids from 5000000001 on: larger than an int
		m_dataDir = Files.createTempDirectory("folders-test").toFile();
		// Written before Main.boot so the first start of this data folder reads it.
		Files.writeString(new File(m_dataDir, "config.cfg").toPath(), "InitialFolderID=5000\n");
		m_ws = Main.boot(m_dataDir);
	}

	/** A user's service definition; an action is "type|function|params|flags|errorMsg". */
	static void define(String name, String errorMsg, String... actions) throws Exception
	{
		// Each definition runs through daldatra.HelperService; its actions run in the order given.
		ServiceData sd = new ServiceData();
		sd.m_name = name;
		sd.m_classID = "daldatra.HelperService";
		sd.m_subjects = new Vector();
		sd.m_errorMsg = errorMsg;
		for (String row : actions)
		{
			// The padding makes every row split into at least five fields. For example "3|endloop"
			// becomes "3|endloop||||", which splits to ["3","endloop","","",""], so f[2] to f[4]
			// are empty strings and never out of bounds. Fields past the fifth are ignored.
			String[] f = (row + "||||").split("\\|", -1);
			Action a = new Action();
			// A type that is not a number throws NumberFormatException here, before the service is
			// registered.
			a.init(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4]);
			sd.getActionList().add(a);
		}
		ServiceManager.registerService(sd);
	}

	/** Runs a request that must fail; returns its status message. */
	static String failure(String... pairs) throws Exception
	{
		DataBinder b = new DataBinder();
		for (String pair : pairs)
		{
			// Only the first '=' splits a pair, so values such as "script=<$result = 1$>" keep
			// their own '='.
			int eq = pair.indexOf('=');
			b.putLocal(pair.substring(0, eq), pair.substring(eq + 1));
		}
		try
		{
			ServiceManager.processRequest(b, m_ws);
			// fail throws an AssertionError, which is not a ServiceException, so it passes this
			// catch and ends the test.
			fail("the request should fail");
		}
		catch (ServiceException e)
		{
		}
		// The failed request leaves its status message in the same binder it was given.
		return b.getLocal("StatusMessage");
	}

	static String add(String name, String parent, String mark) throws Exception
	{
		return request("IdcService=COLLECTION_ADD", "dCollectionName=" + name, "dParentCollectionID=" + parent, "dCollectionMark=" + mark).getLocal("dCollectionID");
	}

	static String evaluate(String script) throws Exception
	{
		// For example evaluate("qt(\"x\")") sends script=<$result = qt("x")$> and returns whatever
		// the script left in result.
		return request("IdcService=EVALUATE_SCRIPT", "script=<$result = " + script + "$>").getLocal("result");
	}

	// ---- job 19: script functions and variables

	@Test
	public void scriptFunctionsAndVariablesInAServiceDefinition() throws Exception
	{
		String top = add("Scripts", "-1", "");
		String sub = add("Inner", top, "");
		// Every function runs in one script of one request, and each result lands in its own
		// local.
		DataBinder b = request("IdcService=EVALUATE_SCRIPT", "script=<$path = getCollectionPathFromID(" + sub + ")$>"
			+ "<$parent = getParentCollectionIDFromID(" + sub + ")$><$size = formatHumanReadableSize(2500000)$>"
			+ "<$text = qt(\"a<b\")$><$guid = generateGUID()$><$version = SignificantProductVersion$>");
		assertEquals("/Scripts/Inner/", b.getLocal("path"));
		assertEquals(top, b.getLocal("parent"));
		assertEquals("2 MB", b.getLocal("size"));
		assertEquals("a&lt;b", b.getLocal("text"));
		assertTrue(b.getLocal("guid").matches("[0-9A-F-]{36}"));
		assertTrue(b.getLocal("version").matches("[0-9]+"));
	}

	@Test
	public void folderFunctionsAnswerForMarksAndMissingFolders() throws Exception
	{
		String marked = add("Marked", "-1", "MARK");
		String child = add("Child", marked, "");
		assertEquals("1", evaluate("isCollectionIDInMarkedAncestor(\"MARK\", " + child + ")"));
		assertEquals("-1", evaluate("getParentCollectionIDFromID(" + marked + ")"));
		// 4999999999 does not fit in an int and lies below the first folder id in start, so no
		// folder has it. The expected answers are "0" for the parent and "" for the path.
		assertEquals("0", evaluate("getParentCollectionIDFromID(4999999999)"));
		assertEquals("", evaluate("getCollectionPathFromID(4999999999)"));
		ResultSet rs = request("IdcService=EVALUATE_SCRIPT", "script=<$loadCollectionByID(" + marked + ")$>").getResultSet("COLLECTIONS_IN_COLLECTION");
		// child is the only folder under marked, so it must be the first row.
		assertTrue(rs.first() && child.equals(rs.getStringValueByName("dCollectionID")));
	}

	@Test
	public void badScriptCallsFail() throws Exception
	{
		String msg = failure("IdcService=EVALUATE_SCRIPT", "script=<$x = qt(\"a\", \"b\")$>");
		assertEquals(LocaleResources.localizeMessage("!csScriptEvalNotEnoughArgs,qt,1", null), msg);
	}

	/** Another connection selects rows FOR UPDATE in its transaction and holds them until release. */
	static Thread hold(CountDownLatch release, String sql, String value) throws Exception
	{
		// The caller waits on held until the rows are locked, so later steps surely meet the lock.
		CountDownLatch held = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			try
			{
				m_ws.beginTran();
				query(sql, value);
				held.countDown();
				release.await();
				// Rolling back ends the transaction and frees the locked rows.
				m_ws.rollbackTran();
			}
			catch (Exception e)
			{
				// This surfaces only in the holder thread. If the lock is never taken, held is
				// never counted down, and the wait below fails after ten seconds.
				throw new RuntimeException(e);
			}
		});
		holder.start();
		assertTrue(held.await(10, TimeUnit.SECONDS));
		return holder;
	}

	// ---- job 20: scripted services

	@Test
	public void scriptedServiceLoopsJumpsAndScopes() throws Exception
	{
		define("HELPER_TEST_PAGE", null, "3|evaluate|<$page = names$>");
		// Names are gathered in the loop, greeting and count exist only between pushScope and
		// popScope, and the jump to the "done" label skips the error action.
		define("HELPER_TEST_FLOW", null,
			"3|createResultSet|SELECT dName FROM Users ORDER BY dName,USERS",
			"3|loop|USERS",
			"3|evaluate|<$names = names & dName & \";\"$>",
			"3|endloop",
			"3|pushScope|greeting,hello,,count,3,int",
			"3|evaluate|<$scoped = greeting & count$>",
			"3|popScope",
			"3|gotoAction|done",
			"3|error|!csNotReached",
			"10|done",
			"3|evaluate|<$afterScope = greeting$>",
			"3|publishAdd|<$out$>,HELPER_TEST_PAGE|0x400");
		File out = new File(m_dataDir, "published/page.hda");
		DataBinder b = request("IdcService=HELPER_TEST_FLOW", "out=" + out);
		// The published page holds the names gathered in the loop, in ORDER BY dName order.
		assertTrue(Files.readString(out.toPath()).contains("\npage=guest;sysadmin;user1;\n"));
		assertEquals("hello3", b.getLocal("scoped"));
		// greeting was set only in the popped scope, so it is empty afterwards.
		assertEquals("", b.getLocal("afterScope"));
	}

	@Test
	public void transactionOfAnActionIsRolledBackOnLaterFailureAndKeptOnCommit() throws Exception
	{
		define("HELPER_TEST_TRAN_FAIL", null, "2|IhostConfigValue||4", "3|error|!csHelperTestFailure");
		define("HELPER_TEST_TRAN_COMMIT", null, "2|IhostConfigValue||4", "3|evaluate|<$done=1$>|8");
		define("HELPER_TEST_MUST", "!csHelperTestNothingFound", "5|QhostConfigValue|CFG|2");
		// The row this request inserts must be undone when the later error action fails.
		failure("IdcService=HELPER_TEST_TRAN_FAIL", "dSection=HelperTest", "dVersion=1", "dValue=x", "dName=failed");
		// The query finds no "failed" row, so the service fails with its own error message.
		String msg = failure("IdcService=HELPER_TEST_MUST", "dSection=HelperTest", "dVersion=1", "dName=failed");
		assertTrue("rolled back; the service's message", msg.contains("csHelperTestNothingFound"));
		request("IdcService=HELPER_TEST_TRAN_COMMIT", "dSection=HelperTest", "dVersion=1", "dValue=x", "dName=kept");
		request("IdcService=HELPER_TEST_MUST", "dSection=HelperTest", "dVersion=1", "dName=kept");

		// a background service waits inside its transaction for a row that another connection holds,
		// while a request beside it fails: each rolls back or commits its own transaction
		define("HELPER_TEST_TRAN_WAIT", null, "2|IhostConfigValue||4",
			"3|createResultSet|SELECT dName FROM Config WHERE dName='kept' FOR UPDATE,HELD", "3|evaluate|<$done=1$>|8");
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = hold(release, "SELECT dName FROM Config WHERE dName=? FOR UPDATE", "kept");
		String id = request("IdcService=DO_SERVICE_IN_BACKGROUND", "backgroundService=HELPER_TEST_TRAN_WAIT",
			"dSection=HelperTest", "dVersion=1", "dValue=x", "dName=background").getLocal("threadID");
		// Gives the background service time to reach the locked row and block there.
		Thread.sleep(300);
		// This request fails while the background transaction is still open. Only its own insert
		// may be undone.
		failure("IdcService=HELPER_TEST_TRAN_FAIL", "dSection=HelperTest", "dVersion=1", "dValue=x", "dName=beside");
		release.countDown();
		holder.join();
		// Waits for the background service to end, which it can do only after the lock is
		// released.
		joinThread(id);
		failure("IdcService=HELPER_TEST_MUST", "dSection=HelperTest", "dVersion=1", "dName=beside");
		request("IdcService=HELPER_TEST_MUST", "dSection=HelperTest", "dVersion=1", "dName=background");
	}

	@Test
	public void quietAndIgnoreFlagsAndBinderPushPop() throws Exception
	{
		define("HELPER_TEST_QUIET", null, "5|QhostConfigValue|CFG|0x42|!csHelperTestNothingFound", "3|evaluate|<$after=1$>");
		DataBinder b = request("IdcService=HELPER_TEST_QUIET", "dSection=HelperTest", "dName=none", "dVersion=1");
		// The request does not throw. StatusCode shows the empty query, and "after" stays unset
		// because the following action never ran.
		assertEquals("-64", b.getLocal("StatusCode"));
		assertNull(b.getLocal("after"));

		define("HELPER_TEST_CONTINUE", null,
			"3|error|!csHelperTestFailure|0x800",
			"3|evaluate|<$scratch=1$>|0x300",
			"3|evaluate|<$after = \"ran\" & scratch$>");
		b = request("IdcService=HELPER_TEST_CONTINUE");
		// The error was passed over, and scratch was dropped with its binder, so after is "ran"
		// followed by nothing.
		assertEquals("ignored error, popped binder", "ran", b.getLocal("after"));
	}

	@Test
	public void unknownJumpTargetsAndMissingRolesFail() throws Exception
	{
		define("HELPER_TEST_GOTO", null, "10|known", "3|gotoAction|nowhere");
		String msg = failure("IdcService=HELPER_TEST_GOTO");
		// The message must name both the missing target and the known label.
		assertTrue(msg, msg.contains("nowhere") && msg.contains("known"));
		define("HELPER_TEST_PUBLISH", null, "3|publishAdd|<$out$>,HELPER_TEST_GOTO|0x400");
		msg = failure("IdcService=HELPER_TEST_PUBLISH", "out=" + new File(m_dataDir, "published/goto.hda"));
		// The failure of the service run by publishAdd carries its message up to the outer
		// request.
		assertTrue(msg, msg.contains("nowhere"));

		define("HELPER_TEST_ROLE", null, "3|verifyUserIsOfRole|admin", "3|evaluate|<$after=1$>");
		assertEquals(LocaleResources.localizeMessage("!csSystemInsufficientRights", null), failure("IdcService=HELPER_TEST_ROLE", "dUser=user1"));
	}

	@Test
	public void publishedFileIsClosedWhetherItsServiceSucceedsOrFails() throws Exception
	{
		define("HELPER_TEST_CLOSE_PAGE", null, "3|evaluate|<$page = 1$>");
		define("HELPER_TEST_CLOSE_FAIL", null, "3|error|!csHelperTestFailure");
		define("HELPER_TEST_CLOSE", null, "3|publishAdd|<$out$>,<$sub$>|0x400");
		File out = new File(m_dataDir, "published/closed.hda");
		request("IdcService=HELPER_TEST_CLOSE", "out=" + out, "sub=HELPER_TEST_CLOSE_PAGE");
		failure("IdcService=HELPER_TEST_CLOSE", "out=" + out, "sub=HELPER_TEST_CLOSE_FAIL");
		String path = out.getCanonicalPath();
		// On Linux each entry of /proc/self/fd links to a file this process holds open. After both
		// the successful and the failing publish, none may resolve to the published file.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals("an open handle on the published file", path, fd.getCanonicalPath());
		}
	}

	/**
	 * The timeout bounds a service that would otherwise never finish on an empty parameter table.
	 */
	@Test(timeout = 10000)
	public void multiParamWithAnEmptyParameterTableGivesAnEmptyResultSet() throws Exception
	{
		define("HELPER_TEST_MULTI", null, "3|evaluate|<$after=1$>");
		SharedObjects.putTable("HelperTestNoParams", new DataResultSet(new String[] {"name"}));
		// The row ties HELPER_TEST_MULTI to the parameter table HelperTestNoParams and to the
		// result set name NO_PARAMS.
		SharedObjects.getTable("MultiParam").addRow(new Vector(java.util.List.of("HELPER_TEST_MULTI", "HelperTestNoParams", "NO_PARAMS")));
		DataBinder b = request("IdcService=HELPER_TEST_MULTI");
		assertTrue(b.getResultSet("NO_PARAMS").isEmpty());
	}

	@Test
	public void loadableTableEvaluatesWithoutAPageMergerAndSortsOnAnIntegerColumn() throws Exception
	{
		FieldInfo label = new FieldInfo();
		label.m_name = "label";
		FieldInfo rank = new FieldInfo();
		rank.m_name = "rank";
		rank.m_type = 3;
		DataResultSet table = new DataResultSet();
		table.mergeFieldsWithFlags(java.util.List.of(label, rank), 0);
		table.addRow(new Vector(java.util.List.of("<$\"ten\"$>", "10")));
		table.addRow(new Vector(java.util.List.of("<$\"nine\"$>", "9")));
		SharedObjects.putTable("HelperTestRanks", table);
		DataResultSet loadable = new DataResultSet(new String[] {"table", "condition", "evaluate", "sort", "repeat"});
		loadable.addRow(new Vector(java.util.List.of("HelperTestRanks", "", "label", "rank", "")));
		SharedObjects.putTable("Loadable", loadable);
		// Loads the table through the Loadable row, using a bare execution context with no page
		// merger.
		ResultSet rs = HelperUtils.rsLoad(new ExecutionContextAdaptor(), "HelperTestRanks", true);
		assertTrue(rs.first());
		// Sorted as text, "10" comes before "9" and "ten" would be first. Sorted as numbers, 9
		// comes before 10, so "nine" is first.
		assertEquals("nine", rs.getStringValueByName("label"));
	}

	@Test
	public void emptyQueryWithoutAnErrorMessageFailsAsTheService() throws Exception
	{
		define("HELPER_TEST_NO_MSG", null, "5|QhostConfigValue|CFG|2");
		String msg = failure("IdcService=HELPER_TEST_NO_MSG", "dSection=HelperTest", "dVersion=1", "dName=none");
		// With no error message on the action, the failure must still carry the generic
		// unknown-error message.
		assertEquals("the service's error, not a null pointer", LocaleResources.localizeMessage("!csUnknownError", null), msg);
	}

	@Test
	public void helperFilterParametersRunScriptAndServicesAtTheirEvent() throws Exception
	{
		define("HELPER_TEST_SUB", null, "3|evaluate|<$sub = \"by \" & IdcService$>");
		define("HELPER_TEST_FILTERED", null, "3|evaluate|<$subName=\"HELPER_TEST_SUB\"$>", "3|filter|helperTestEvent");
		// At priority 10, this filter runs the service named in subName, which is HELPER_TEST_SUB.
		PluginFilters.registerFilter("helperTestEvent", "daldatra.HelperFilters", "evaluatefilter service <$subName$>", 10);
		PluginFilters.registerFilter("helperTestEvent", "daldatra.HelperFilters", "script <$filtered = sub & \"!\"$>", 20);
		DataBinder b = request("IdcService=HELPER_TEST_FILTERED");
		assertEquals("by HELPER_TEST_FILTERED", b.getLocal("sub"));
		// The script filter at 20 can read sub only because the service filter at 10 ran first.
		// Inside the called service, IdcService is still the outer service's name.
		assertEquals("by HELPER_TEST_FILTERED!", b.getLocal("filtered"));
	}

	@Test
	public void redirectToTheNextServiceKeepsValuesWhole() throws Exception
	{
		define("HELPER_TEST_REDIRECT", null, "3|prepareRedirectNextService");
		String params = request("IdcService=HELPER_TEST_REDIRECT", "IdcServiceNext=GET_DOC_PAGE", "q=a&b=c").getLocal("RedirectParams");
		// The value "a&b=c" must reach the redirect as one encoded value, with & as %26 and = as
		// %3D. Uppercasing ignores the case of the hex digits and of the key.
		assertTrue(params, params.toUpperCase().contains("&Q=A%26B%3DC"));
	}

	@Test
	public void folderIdCounterThatCannotBeReadFailsTheAdd() throws Exception
	{
		// This first add ensures a ColID counter row exists for the holder to lock.
		add("Counted", "-1", "");
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = hold(release, "SELECT dNextIndex FROM Counters WHERE dCounterName=? FOR UPDATE", "ColID");
		try
		{
			// Adding a folder needs the locked counter row, so this add must fail.
			failure("IdcService=COLLECTION_ADD", "dCollectionName=Blocked", "dParentCollectionID=-1");
		}
		finally
		{
			// Releasing in finally lets the holder roll back and end even when the assertion
			// fails.
			release.countDown();
			holder.join();
		}
	}
}
