/* Stand-in for the host's zendatra.server.utils.DeletesTableUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server.utils;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/**
 * Records deleted rows for those who copy the database elsewhere: host table DeletedRows(dTableName,
 * dPrimaryKeyValues, dPrimaryKeyNames, dPrimaryKeyTypes, dDeleteDate), created when missing.
 */
public class DeletesTableUtils {
	private static final Map<Workspace, Boolean> s_prepared = Collections.synchronizedMap(new WeakHashMap<>());

	public static void insertEntry(Workspace ws, String table, String keyValues, String keyNames, String keyTypes) throws DataException, ServiceException {
		prepare(ws);
		Properties p = new Properties();
		p.put("dTableName", table);
		p.put("dPrimaryKeyValues", keyValues == null ? "" : keyValues);
		p.put("dPrimaryKeyNames", keyNames == null ? "" : keyNames);
		p.put("dPrimaryKeyTypes", keyTypes == null ? "" : keyTypes);
		p.put("dDeleteDate", LocaleUtils.formatODBC(new Date()));
		ws.execute("IhostDeletedRow", new PropParameters(p));
	}

	private static void prepare(Workspace ws) throws DataException {
		if (s_prepared.containsKey(ws)) {
			return;
		}
		if (!WorkspaceUtils.doesTableExist(ws, "DeletedRows", null)) {
			String[] names = {"dTableName", "dPrimaryKeyValues", "dPrimaryKeyNames", "dPrimaryKeyTypes", "dDeleteDate"};
			FieldInfo[] cols = new FieldInfo[names.length];
			for (int i = 0; i < names.length; i++) {
				cols[i] = new FieldInfo();
				cols[i].m_name = names[i];
				cols[i].m_type = i == 4 ? 5 : 6;
				cols[i].m_maxLen = i == 0 ? 100 : 255;
			}
			ws.createTable("DeletedRows", cols, new String[0]);
		}
		DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
		QueryUtils.addQueryDef(defs, "IhostDeletedRow",
			"INSERT INTO DeletedRows (dTableName, dPrimaryKeyValues, dPrimaryKeyNames, dPrimaryKeyTypes, dDeleteDate) VALUES (?, ?, ?, ?, ?)",
			"dTableName varchar\ndPrimaryKeyValues varchar\ndPrimaryKeyNames varchar\ndPrimaryKeyTypes varchar\ndDeleteDate date");
		ws.addQueryDefs(defs);
		s_prepared.put(ws, Boolean.TRUE);
	}
}
