/* Stand-in for the host's zendatra.server.vcr.VcrServiceHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server.vcr;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;
import zendatra.shared.*;

/**
 * The host's VCR front end: content types and content items as VCR nodes, for the services
 * VCR_GET_CONTENT_TYPES, VCR_GET_CONTENT_TYPE and VCR_GET_DOCUMENT (a handler of DocService).
 * Components add their own types and node values through the filters vcrGetAllContentTypes,
 * vcrGetContentTypeInfo and vcrCollateDocInfo.
 */
public class VcrServiceHandler extends ServiceHandler {
	/** Content type of documents whose profile is the global one. */
	public static String GLOBAL_PROFILE_CONTENT_TYPE = "IDC:GlobalProfile";
	/** Prefix of the content type of documents of a profile (followed by the profile name). */
	public static String PROFILE_CONTENT_TYPE_PREFIX = "IDC:Profile:";
	/** Columns of the content type result sets (VcrContentTypes, VcrContentType). */
	public static String[] CONTENT_TYPES_COLUMNS = {"name", "description", "isAbstract", "hasNested", "hasOrderableChildren",
		"hasPropertyDefinitions", "isSearchable"};
	/** Columns of the VcrPropertyChoices:<field> result sets: one choice value per row. */
	public static String[] PROPERTY_CHOICES_COLUMNS = {"value"};
	/** Host-internal: columns of VcrProperties, the property definitions of a content type. */
	public static String[] PROPERTY_COLUMNS = {"name", "description", "propertyType", "isMandatory", "isReadOnly", "isSearchable",
		"propertyDefinitionType", "isPrimary", "isRestricted", "isMultiValued"};
	/** Host-internal: columns of VcrNode, a node's place and dates. */
	public static String[] NODE_COLUMNS = {"name", "objectClass", "parentID", "path", "hasChildren", "createdBy", "createdDate",
		"modifiedBy", "modifiedDate"};

	/** Action of VCR_GET_CONTENT_TYPES: VcrContentTypes holds the global profile's type and one per document profile, then the filter vcrGetAllContentTypes adds more. */
	public void vcrGetContentTypes() throws DataException, ServiceException {
		DataResultSet types = new DataResultSet(CONTENT_TYPES_COLUMNS);
		for (String type : hostTypes()) {
			types.addRow(typeRow(type));
		}
		m_binder.addResultSet("VcrContentTypes", types);
		PluginFilters.filter("vcrGetAllContentTypes", m_workspace, m_binder, m_service);
	}

	/**
	 * Action of VCR_GET_CONTENT_TYPE: the type vcrContentType as VcrContentType with its property
	 * definitions VcrProperties. A filter at vcrGetContentTypeInfo that returns 1 has answered;
	 * else the host's own types have the enabled metadata fields as properties.
	 */
	public void vcrGetContentTypeInfo() throws DataException, ServiceException {
		String type = m_binder.getLocal("vcrContentType");
		if (type == null || type.length() == 0) {
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "vcrContentType"));
		}
		if (PluginFilters.filter("vcrGetContentTypeInfo", m_workspace, m_binder, m_service) != 0) {
			return;
		}
		if (!hostTypes().contains(type)) {
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csVcrUnknownContentType", null, type), Errors.NOT_FOUND);
		}
		DataResultSet info = new DataResultSet(CONTENT_TYPES_COLUMNS);
		info.addRow(typeRow(type));
		m_binder.addResultSet("VcrContentType", info);
		DataResultSet props = new DataResultSet(PROPERTY_COLUMNS);
		DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
		for (boolean ok = defs != null && defs.first(); ok; ok = defs.next()) {
			if (!StringUtils.convertToBool(ResultSetUtils.getValue(defs, "dIsEnabled"), true)) {
				continue;
			}
			String fieldType = ResultSetUtils.getValue(defs, "dType");
			String propType = "Int".equals(fieldType) ? "LONG" : "Date".equals(fieldType) ? "CALENDAR" : "Decimal".equals(fieldType) ? "DOUBLE" : "STRING";
			props.addRow(new Vector(Arrays.asList(ResultSetUtils.getValue(defs, "dName"),
				LocaleResources.getString(ResultSetUtils.getValue(defs, "dCaption"), m_service), propType, ResultSetUtils.getValue(defs, "dIsRequired"),
				"0", ResultSetUtils.getValue(defs, "dIsSearchable"), "NATIVE", "0", "0", "0")));
		}
		m_binder.addResultSet("VcrProperties", props);
	}

	/**
	 * Action of VCR_GET_DOCUMENT: the readable revision dID (else the latest of dDocName) as
	 * VcrPropertyValues (its fields) and VcrNode (its name, type, dates; parentID and path are left
	 * to the filter vcrCollateDocInfo).
	 */
	public void vcrGetDocument() throws DataException, ServiceException {
		String id = m_binder.getLocal("dID");
		String name = m_binder.getLocal("dDocName");
		if ((id == null || id.length() == 0) && name != null && name.length() > 0) {
			id = ResultSetUtils.getValue(query("QlatestDocInfo", "dDocName", name), "dID");
		}
		DataResultSet info = id == null || id.length() == 0 ? new DataResultSet() : query("QdocInfo", "dID", id);
		if (!info.first()) {
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csVcrDocumentNotFound", null, name != null ? name : id), Errors.NOT_FOUND);
		}
		m_service.checkSecurity(info);
		m_binder.addResultSet("VcrPropertyValues", info);
		DataResultSet node = new DataResultSet(NODE_COLUMNS);
		node.addRow(new Vector(Arrays.asList(ResultSetUtils.getValue(info, "dOriginalName"), objectClass(info), "", "", "0",
			ResultSetUtils.getValue(info, "dDocAuthor"), ResultSetUtils.getValue(info, "dCreateDate"), ResultSetUtils.getValue(info, "dDocAuthor"),
			ResultSetUtils.getValue(info, "dInDate"))));
		m_binder.addResultSet("VcrNode", node);
		PluginFilters.filter("vcrCollateDocInfo", m_workspace, m_binder, m_service);
	}

	/** The global profile's type and one type per row of the DocumentProfiles table (dpName). */
	static List<String> hostTypes() {
		List<String> types = new ArrayList<>();
		types.add(GLOBAL_PROFILE_CONTENT_TYPE);
		DataResultSet profiles = SharedObjects.getTable("DocumentProfiles");
		for (boolean ok = profiles != null && profiles.first(); ok; ok = profiles.next()) {
			types.add(PROFILE_CONTENT_TYPE_PREFIX + ResultSetUtils.getValue(profiles, "dpName"));
		}
		return types;
	}

	/** The profile type whose trigger value (DocumentProfiles dpTriggerValue) the item's trigger field holds, else the global one. */
	static String objectClass(ResultSet info) throws DataException, ServiceException {
		String trigger = ResultSetUtils.getValue(info, DocProfileManager.getTriggerField());
		DataResultSet profiles = SharedObjects.getTable("DocumentProfiles");
		for (boolean ok = profiles != null && trigger != null && profiles.first(); ok; ok = profiles.next()) {
			if (trigger.equals(ResultSetUtils.getValue(profiles, "dpTriggerValue"))) {
				return PROFILE_CONTENT_TYPE_PREFIX + ResultSetUtils.getValue(profiles, "dpName");
			}
		}
		return GLOBAL_PROFILE_CONTENT_TYPE;
	}

	static Vector typeRow(String type) {
		boolean global = type.equals(GLOBAL_PROFILE_CONTENT_TYPE);
		String description = global ? "All content items" : "Content items of the profile " + type.substring(PROFILE_CONTENT_TYPE_PREFIX.length());
		return new Vector(Arrays.asList(type, description, "0", "0", "0", "1", "1"));
	}

	DataResultSet query(String name, String key, String value) throws DataException {
		Properties p = new Properties();
		p.put(key, value);
		DataResultSet rs = new DataResultSet();
		rs.copy(m_workspace.createResultSet(name, new PropParameters(p)));
		return rs;
	}
}
