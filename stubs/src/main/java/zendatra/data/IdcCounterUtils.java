/* Stand-in for the host's zendatra.data.IdcCounterUtils: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named counters kept in the host table Counters(dCounterName varchar(50) primary key,
 * dNextIndex bigint), created when missing. dNextIndex is the value the next nextValue call
 * hands out; registerCounter sets it. The row lock (SELECT ... FOR UPDATE) orders the threads that
 * take the same counter; no Java lock is held while waiting for it.
 */
public class IdcCounterUtils {
	private static final Map<Workspace, Boolean> s_prepared = new WeakHashMap<Workspace, Boolean>();
	private static final Map<String, Long> s_steps = new ConcurrentHashMap<String, Long>();

	/** Sets the counter so that the next value handed out is 'start', advancing by 'step'. */
	public static void registerCounter(Workspace ws, String name, long start, int step) throws DataException {
		prepare(ws);
		s_steps.put(name, Long.valueOf(step <= 0 ? 1 : step));
		Properties p = params(name, start);
		if (read(ws, name) == null) {
			ws.execute("IhostCounter", new PropParameters(p));
		} else {
			ws.execute("UhostCounter", new PropParameters(p));
		}
	}
	/** The counter's next value (a Long), null when the counter is not registered. */
	public static Object getCounter(Workspace ws, String name) throws DataException {
		prepare(ws);
		return read(ws, name);
	}
	/**
	 * Hands out the counter's next value and advances it (in its own transaction unless one is
	 * open); an unknown counter starts at 1.
	 */
	public static long nextValue(Workspace ws, String name) throws DataException {
		prepare(ws);
		Long step = s_steps.get(name);
		long inc = step == null ? 1 : step.longValue();
		Map state = new HashMap();
		ws.getConnectionState(state);
		boolean own = !Boolean.TRUE.equals(state.get("isInTransaction"));
		if (own) {
			ws.beginTran();
		}
		boolean done = false;
		try {
			Long cur = read(ws, name);
			long value = cur == null ? 1 : cur.longValue();
			Properties p = params(name, value + inc);
			ws.execute(cur == null ? "IhostCounter" : "UhostCounter", new PropParameters(p));
			if (own) {
				ws.commitTran();
			}
			done = true;
			return value;
		} finally {
			if (own && !done) {
				ws.rollbackTran();
			}
		}
	}

	private static Long read(Workspace ws, String name) throws DataException {
		Properties p = new Properties();
		p.put("dCounterName", name);
		ResultSet rs = ws.createResultSet("QhostCounter", new PropParameters(p));
		if (rs == null || !rs.first()) {
			return null;
		}
		String value = rs.getStringValue(0);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new DataException("The counter " + name + " holds no number: " + value);
		}
	}

	private static Properties params(String name, long value) {
		Properties p = new Properties();
		p.put("dCounterName", name);
		p.put("dNextIndex", Long.toString(value));
		return p;
	}

	private static synchronized void prepare(Workspace ws) throws DataException {
		if (ws == null) {
			throw new DataException("No database for the counters.");
		}
		if (s_prepared.containsKey(ws)) {
			return;
		}
		if (!WorkspaceUtils.doesTableExist(ws, "Counters", null)) {
			FieldInfo name = new FieldInfo();
			name.m_name = "dCounterName";
			name.m_type = 6;
			name.m_maxLen = 50;
			FieldInfo next = new FieldInfo();
			next.m_name = "dNextIndex";
			next.m_type = 3;
			ws.createTable("Counters", new FieldInfo[] { name, next }, new String[] { "dCounterName" });
		}
		DataResultSet defs = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		QueryUtils.addQueryDef(defs, "QhostCounter", "SELECT dNextIndex FROM Counters WHERE dCounterName=? FOR UPDATE", "dCounterName varchar");
		QueryUtils.addQueryDef(defs, "IhostCounter", "INSERT INTO Counters (dCounterName, dNextIndex) VALUES (?, ?)", "dCounterName varchar\ndNextIndex int");
		QueryUtils.addQueryDef(defs, "UhostCounter", "UPDATE Counters SET dNextIndex=? WHERE dCounterName=?", "dNextIndex int\ndCounterName varchar");
		ws.addQueryDefs(defs);
		s_prepared.put(ws, Boolean.TRUE);
	}
}
