/* Stand-in for the host's zendatra.server.DataUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

public class DataUtils {
	/** Puts dActionDate (ODBC text) and dActionMillis for now plus the offset in milliseconds. */
	public static void computeActionDates(DataBinder binder, long offset) throws DataException, ServiceException {
		long millis = System.currentTimeMillis() + offset;
		binder.putLocal("dActionDate", LocaleUtils.formatODBC(new Date(millis)));
		binder.putLocal("dActionMillis", String.valueOf(millis));
	}

	private static final Map<Workspace, Set<String>> s_defined = Collections.synchronizedMap(new WeakHashMap<>());

	/** Adds a named query of the host's own to the workspace once. */
	static void defineQuery(Workspace ws, String name, String sql, String parameters) throws DataException {
		Set<String> names = s_defined.computeIfAbsent(ws, k -> Collections.synchronizedSet(new HashSet<>()));
		if (names.contains(name)) {
			return;
		}
		DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
		QueryUtils.addQueryDef(defs, name, sql, parameters);
		ws.addQueryDefs(defs);
		names.add(name);
	}

	/** The query parameter type for a field type (1 boolean, 3 int, 5 date, else varchar). */
	static String paramType(int fieldType) {
		switch (fieldType) {
		case 1:
			return "boolean";
		case 3:
			return "int";
		case 5:
			return "date";
		default:
			return "varchar";
		}
	}
}
