/* Stand-in for the host's zendatra.server.DocServiceHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** Document actions of the host's document services. */
public class DocServiceHandler extends zendatra.server.ServiceHandler {
	public DocServiceHandler() throws DataException, ServiceException {
	}

	/** Fields that identify a revision and are never changed by an update. */
	private static final Set<String> KEYS = new HashSet<>(Arrays.asList("dID", "dDocName", "dRevClassID", "dRevisionID"));

	/**
	 * Updates the revision dID: the binder's values of the columns of Revisions and DocMeta (other
	 * than the identifying ones) are written.
	 */
	public void updateDocInfo() throws DataException, ServiceException {
		String id = m_binder.getLocal("dID");
		if (id == null || id.length() == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "dID"));
		}
		int count = 0;
		for (String table : new String[] {"Revisions", "DocMeta"}) {
			count += updateColumns(table, id);
		}
		if (count == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csUnableToUpdateRevision", null, id));
		}
	}

	private int updateColumns(String table, String id) throws DataException {
		FieldInfo[] cols = m_workspace.getColumnList(table);
		if (cols == null) {
			return 0;
		}
		StringBuilder set = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : cols) {
			if (!KEYS.contains(fi.m_name) && m_binder.getLocal(fi.m_name) != null) {
				set.append(set.length() == 0 ? "" : ", ").append(fi.m_name).append("=?");
				params.append(fi.m_name).append(' ').append(DataUtils.paramType(fi.m_type)).append('\n');
			}
		}
		if (set.length() == 0) {
			return 1;
		}
		params.append("dID int");
		String sql = "UPDATE " + table + " SET " + set + " WHERE dID=?";
		String name = "UhostDocInfo." + table + "." + Integer.toHexString(sql.hashCode());
		DataUtils.defineQuery(m_workspace, name, sql, params.toString());
		return (int) Math.min(Integer.MAX_VALUE, m_workspace.execute(name, m_binder));
	}

	/** Puts the next value of the counter (default: named after the field) into the field. */
	public void addIncrementID(String counter, int offset, String field) throws DataException, ServiceException {
		String name = counter != null && counter.length() > 0 ? counter : field;
		long value = IdcCounterUtils.nextValue(m_workspace, name) + offset;
		m_binder.putLocal(field, String.valueOf(value));
	}

	/**
	 * Checks dDocName (at most 30 characters, no blanks or characters used in URLs and paths), or,
	 * when it is empty and mustExist is false, generates one: AutoNumberPrefix followed by the
	 * zero-padded dRevClassID (or the next "AutoNumber" counter value).
	 */
	public void checkOrGenerateDocName(boolean mustExist) throws DataException, ServiceException {
		String name = m_binder.getLocal("dDocName");
		if (name == null || name.trim().length() == 0) {
			if (mustExist) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "dDocName"));
			}
			String number = m_binder.getLocal("dRevClassID");
			if (number == null || number.length() == 0) {
				number = String.valueOf(IdcCounterUtils.nextValue(m_workspace, "AutoNumber"));
			}
			String prefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
			int width = SharedObjects.getEnvironmentInt("AutoNumberWidth", 6);
			StringBuilder sb = new StringBuilder(number);
			while (sb.length() < width) {
				sb.insert(0, '0');
			}
			name = (prefix == null ? "" : prefix) + sb;
		}
		name = name.trim();
		if (name.length() > 30) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csDocNameTooLong", null, name));
		}
		for (char c : name.toCharArray()) {
			if (Character.isWhitespace(c) || "/\\?*:;,&#%<>'\"|".indexOf(c) >= 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csDocNameInvalidCharacter", null, name, String.valueOf(c)));
			}
		}
		m_binder.putLocal("dDocName", name);
	}
}
