/* Stand-in for the host's zendatra.server.DocServiceHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * Document actions of the host's document services (host/services.def): check-in, the check-in
 * forms, doc info, update and delete of a revision. An item's revisions are rows of Revisions,
 * Documents (its file) and DocMeta (its custom fields); the file is kept as
 * <app data>vault/<dID>/<original name>. The filters are raised where the component listens.
 */
public class DocServiceHandler extends zendatra.server.ServiceHandler {
	public DocServiceHandler() throws DataException, ServiceException {
	}

	/** Fields that identify a revision and are never changed by an update. */
	private static final Set<String> KEYS = new HashSet<>(Arrays.asList("dID", "dDocName", "dRevClassID", "dRevisionID"));

	/** Standard fields a new revision takes from the latest one when the request leaves them out. */
	private static final String[] CARRIED = {"dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount"};

	/**
	 * Action of CHECKIN_NEW and CHECKIN_UNIVERSAL, before anything is stored. The file is the
	 * local path primaryFile:path, else primaryFile; its name is that of primaryFile, else
	 * dOriginalName, else the path's. CHECKIN_UNIVERSAL adds a revision to an existing dDocName.
	 * Raises loadMetaDefaults, validateCheckinData, postValidateCheckinData and addFiles.
	 */
	public void prepareCheckin() throws DataException, ServiceException {
		String upload = m_binder.getLocal("primaryFile");
		String path = m_binder.getLocal("primaryFile:path");
		if (path == null || path.length() == 0) {
			path = upload;
		}
		if (path == null || !new File(path).isFile()) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csCheckinNoFile", null, path == null ? "" : path));
		}
		String name = upload != null && upload.length() > 0 ? new File(upload).getName() : m_binder.getLocal("dOriginalName");
		if (name == null || name.length() == 0) {
			name = new File(path).getName();
		}
		String docName = m_binder.getLocal("dDocName");
		DataResultSet latest = null;
		if (docName != null && docName.trim().length() > 0) {
			latest = query("QlatestDocInfo", "dDocName", docName.trim());
		}
		if (latest != null && latest.first()) {
			if (!m_service.getServiceData().m_name.equals("CHECKIN_UNIVERSAL")) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csCheckinItemExists", null, docName));
			}
			m_service.checkSecurity(latest);
			Set<String> carried = new HashSet<>(Arrays.asList(CARRIED));
			carried.addAll(customFields());
			for (String field : carried) {
				int i = latest.getFieldInfoIndex(field);
				if (i >= 0 && m_binder.getLocal(field) == null) {
					m_binder.putLocal(field, latest.getStringValue(i));
				}
			}
			m_binder.putLocal("dDocName", ResultSetUtils.getValue(latest, "dDocName"));
			m_binder.putLocal("dRevClassID", ResultSetUtils.getValue(latest, "dRevClassID"));
			m_binder.putLocal("dRevisionID", String.valueOf(NumberUtils.parseInteger(ResultSetUtils.getValue(latest, "dRevisionID"), 0) + 1));
		} else {
			addIncrementID(null, 0, "dRevClassID");
			checkOrGenerateDocName(false);
			m_binder.putLocal("dRevisionID", "1");
		}
		addIncrementID(null, 0, "dID");
		int dot = name.lastIndexOf('.');
		m_binder.putLocal("dOriginalName", name);
		m_binder.putLocal("dExtension", dot > 0 ? name.substring(dot + 1).toLowerCase() : "");
		m_binder.putLocal("dFileSize", String.valueOf(new File(path).length()));
		m_binder.putLocal("checkinFilePath", path);
		PluginFilters.filter("loadMetaDefaults", m_workspace, m_binder, m_service);
		putDefaults();
		putIfMissing("dDocTitle", dot > 0 ? name.substring(0, dot) : name);
		putIfMissing("dRevLabel", m_binder.getLocal("dRevisionID"));
		putIfMissing("dInDate", LocaleUtils.formatODBC(new Date()));
		validate();
		PluginFilters.filter("addFiles", m_workspace, m_binder, m_service);
	}

	/** Action of the check-in services, in a transaction: writes the revision's rows and stores its file. */
	public void storeCheckin() throws DataException, ServiceException {
		m_binder.putLocal("dAction", "Checkin");
		String now = LocaleUtils.formatODBC(new Date());
		String user = m_service.getUserData() == null ? "" : m_service.getUserData().m_name;
		String[][] system = {{"dStatus", "RELEASED"}, {"dReleaseState", "Y"}, {"dProcessingState", "Y"}, {"dRevRank", "0"},
			{"dIsCheckedOut", "0"}, {"dCheckoutUser", ""}, {"dCreateDate", now}, {"dReleaseDate", now},
			{"dWebExtension", m_binder.getLocal("dExtension")}, {"dIsPrimary", "1"}, {"dIsWebFormat", "0"}};
		for (String[] pair : system) {
			m_binder.putLocal(pair[0], pair[1]);
		}
		m_workspace.execute("UrevisionRanks", m_binder);
		if (m_binder.getLocal("dRevisionID").equals("1")) {
			m_binder.putLocal("dDocCreatedDate", now);
			m_binder.putLocal("dDocCreator", user);
			m_binder.putLocal("dDocLastModifiedDate", now);
			m_binder.putLocal("dDocLastModifier", user);
			m_binder.putLocal("dDocOwner", m_binder.getLocal("dDocAuthor"));
			insertRow("RevClasses");
		}
		insertRow("Revisions");
		addIncrementID(null, 0, "dDocID");
		insertRow("Documents");
		for (FieldInfo fi : m_workspace.getColumnList("DocMeta")) {
			// a custom field left empty is stored alike in every revision: an Int field as 0, the others as empty
			putIfMissing(fi.m_name, fi.m_type == 3 ? "0" : "");
		}
		insertRow("DocMeta");
		File target = vaultFile(m_binder.getLocal("dID"), m_binder.getLocal("dOriginalName"));
		try {
			target.getParentFile().mkdirs();
			Files.copy(Paths.get(m_binder.getLocal("checkinFilePath")), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			m_service.createServiceException(e, LocaleUtils.encodeMessage("csCheckinNoFile", null, target.getPath()));
		}
		m_binder.removeLocal("checkinFilePath");
	}

	/** Action of CHECKIN_NEW_FORM and ASSIGN_DOCINFO_FORM: the values a new item starts with (filter loadMetaDefaults, then the field defaults). */
	public void loadDefaultInfo() throws DataException, ServiceException {
		PluginFilters.filter("loadMetaDefaults", m_workspace, m_binder, m_service);
		putDefaults();
	}

	/** Action of DOC_INFO: the revision in DOC_INFO must be readable; raises loadAdditionalDocInfo and lists the item's revisions. */
	public void loadDocInfo() throws DataException, ServiceException {
		DataResultSet info = currentDocInfo();
		m_service.checkSecurity(info);
		PluginFilters.filter("loadAdditionalDocInfo", m_workspace, m_binder, m_service);
		m_binder.addResultSet("REVISIONS", query("QrevisionsByName", "dDocName", ResultSetUtils.getValue(info, "dDocName")));
	}

	/**
	 * Action of UPDATE_DOCINFO, before the update: the user must be able to write the revision;
	 * values the request leaves out are the revision's; raises validateCheckinData and
	 * postValidateCheckinData; the user must be able to write the resulting security group.
	 */
	public void prepareUpdate() throws DataException, ServiceException {
		DataResultSet info = currentDocInfo();
		m_service.checkSecurity(info);
		for (int i = 0; i < info.getNumFields(); i++) {
			String field = info.getFieldName(i);
			if (m_binder.getLocal(field) == null) {
				m_binder.putLocal(field, info.getStringValue(i));
			}
		}
		validate();
	}

	/**
	 * Updates the revision dID: the binder's values of the columns of Revisions, DocMeta and
	 * Documents (other than the identifying ones) are written where they differ from the revision's
	 * DOC_INFO; a new dOriginalName renames the stored file.
	 */
	public void updateDocInfo() throws DataException, ServiceException {
		m_binder.putLocal("dAction", "Update");
		String id = m_binder.getLocal("dID");
		if (id == null || id.length() == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "dID"));
		}
		String name = ResultSetUtils.getValue(m_binder.getResultSet("DOC_INFO"), "dOriginalName");
		int count = 0;
		for (String table : new String[] {"Revisions", "DocMeta", "Documents"}) {
			count += updateColumns(table, id);
		}
		if (count == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csUnableToUpdateRevision", null, id));
		}
		if (name != null && !name.equals(m_binder.getLocal("dOriginalName"))) {
			vaultFile(id, name).renameTo(vaultFile(id, m_binder.getLocal("dOriginalName")));
		}
	}

	/** Action of DELETE_BYREV_REVISION: the user must be able to delete the revision; the delete runs as the subservice DELETE_REVISION_SUB. */
	public void deleteRevision() throws DataException, ServiceException {
		DataResultSet info = currentDocInfo();
		m_service.checkSecurity(info);
		m_binder.putLocal("dDocName", ResultSetUtils.getValue(info, "dDocName"));
		m_binder.putLocal("dAction", "Delete");
		m_service.executeServiceSimple("DELETE_REVISION_SUB");
	}

	/** The stored file of a revision. */
	static File vaultFile(String id, String name) {
		return new File(new File(new File(DirectoryLocator.getAppDataDirectory(), "vault"), id), new File(name).getName());
	}

	/** The first row of DOC_INFO; a deleted revision counts as missing. */
	private DataResultSet currentDocInfo() throws DataException, ServiceException {
		DataResultSet info = (DataResultSet) m_binder.getResultSet("DOC_INFO");
		if (info == null || !info.first() || "DELETED".equals(ResultSetUtils.getValue(info, "dStatus"))) {
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csItemNotFound", null, m_binder.getLocal("dID")), -16);
		}
		return info;
	}

	/** Raises validateCheckinData and postValidateCheckinData (a non-zero result stops the request), then checks write access to dSecurityGroup. */
	private void validate() throws DataException, ServiceException {
		for (String event : new String[] {"validateCheckinData", "postValidateCheckinData"}) {
			if (PluginFilters.filter(event, m_workspace, m_binder, m_service) != 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csCheckinStopped", null, event));
			}
		}
		m_service.checkSecurity();
	}

	/** Defaults of fields still missing: author, type, security group, account and the custom fields' default values. */
	private void putDefaults() throws DataException {
		putIfMissing("dDocAuthor", m_service.getUserData() == null ? null : m_service.getUserData().m_name);
		String type = SharedObjects.getEnvironmentValue("DefaultDocType");
		putIfMissing("dDocType", type != null ? type : "Document");
		String group = SharedObjects.getEnvironmentValue("DefaultSecurityGroup");
		putIfMissing("dSecurityGroup", group != null ? group : "Public");
		putIfMissing("dDocAccount", "");
		ResultSet defs = m_workspace.createResultSet("QdocMetaDefinitions", m_binder);
		for (boolean ok = defs.first(); ok; ok = defs.next()) {
			String value = ResultSetUtils.getValue(defs, "dDefaultValue");
			if (value != null && value.length() > 0) {
				putIfMissing(ResultSetUtils.getValue(defs, "dName"), value);
			}
		}
	}

	private void putIfMissing(String field, String value) {
		String v = m_binder.getLocal(field);
		if ((v == null || v.length() == 0) && value != null) {
			m_binder.putLocal(field, value);
		}
	}

	/** The custom fields: the columns of DocMeta other than dID. */
	private List<String> customFields() throws DataException {
		List<String> fields = new ArrayList<>();
		for (FieldInfo fi : m_workspace.getColumnList("DocMeta")) {
			if (!fi.m_name.equalsIgnoreCase("dID")) {
				fields.add(fi.m_name);
			}
		}
		return fields;
	}

	private DataResultSet query(String name, String param, String value) throws DataException {
		Properties p = new Properties();
		p.put(param, value);
		DataResultSet drs = new DataResultSet();
		drs.copy(m_workspace.createResultSet(name, new PropParameters(p)));
		return drs;
	}

	/** Inserts a row of the table from the binder's values of its columns. */
	private void insertRow(String table) throws DataException {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : m_workspace.getColumnList(table)) {
			if (m_binder.getLocal(fi.m_name) != null) {
				cols.append(cols.length() == 0 ? "" : ", ").append(fi.m_name);
				marks.append(marks.length() == 0 ? "?" : ", ?");
				params.append(fi.m_name).append(' ').append(DataUtils.paramType(fi.m_type)).append('\n');
			}
		}
		String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
		String name = "IhostDocInfo." + table + "." + Integer.toHexString(sql.hashCode());
		DataUtils.defineQuery(m_workspace, name, sql, params.toString());
		m_workspace.execute(name, m_binder);
	}

	private int updateColumns(String table, String id) throws DataException {
		FieldInfo[] cols = m_workspace.getColumnList(table);
		if (cols == null) {
			return 0;
		}
		ResultSet current = m_binder.getResultSet("DOC_INFO");
		boolean compare = current != null && current.first();
		StringBuilder set = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : cols) {
			String value = m_binder.getLocal(fi.m_name);
			if (KEYS.contains(fi.m_name) || value == null) {
				continue;
			}
			int i = compare ? current.getFieldInfoIndex(fi.m_name) : -1;
			if (i >= 0 && value.equals(current.getStringValue(i))) {
				continue;
			}
			set.append(set.length() == 0 ? "" : ", ").append(fi.m_name).append("=?");
			params.append(fi.m_name).append(' ').append(DataUtils.paramType(fi.m_type)).append('\n');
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
