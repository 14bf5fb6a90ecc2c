package welbetra;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.schema.SchemaUtils;
import zendatra.server.vcr.VcrServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VcrFoldersFilterImplementor implements FilterImplementor
{
	// CONTENT_TYPES_COLUMNS and PROPERTY_CHOICES_COLUMNS are read by reflection, so the
	// column lists are resolved at run time from whichever VcrServiceHandler class is present.
	private static String[] contentTypesColumns;
	private static String[] propertyChoicesColumns;
	public static final String FOLDERS_CONTENT_TYPE = "IDC:Folder";

	static {
		// Resolved by name at run time so this class loads whichever VcrServiceHandler is on the
		// classpath; "idcvcr" is tried first, the zendatra.server.vcr package second.
		Class vcrServiceHandlerClass = null;

		try {
			vcrServiceHandlerClass = Class.forName("idcvcr.VcrServiceHandler");
		}
		catch (ClassNotFoundException cnfe) {
			try {
				vcrServiceHandlerClass = Class.forName("zendatra.server.vcr.VcrServiceHandler");
			}
			catch (ClassNotFoundException cnfe2) {
				System.out.println("VcrFoldersFilterImplementor Can nnot find class VcrServiceHandler \nClassNotFoundException:\n" + cnfe2);
			}
		}

		// If neither class was found, vcrServiceHandlerClass is still null here and getField
		// throws a NullPointerException that these catch clauses do not handle.
		try {
			// Both arrays stay null when a field is missing, and the DataResultSet constructors
			// that take them later then get null column lists.
			contentTypesColumns = (String[]) vcrServiceHandlerClass.getField("CONTENT_TYPES_COLUMNS").get(null);
			propertyChoicesColumns = (String[]) vcrServiceHandlerClass.getField("PROPERTY_CHOICES_COLUMNS").get(null);
		}
		catch (NoSuchFieldException nsfe) {
			System.out.println("VcrFoldersFilterImplementor NoSuchFieldException:\n" + nsfe);
		}
		catch (IllegalAccessException iae) {
			System.out.println("VcrFoldersFilterImplementor IllegalAccessException:\n" + iae);
		}
	}

	/**
	 * Dispatches on the "filterParameter" cached object of the execution context
	 * and adds folder information to the VCR result sets.
	 *
	 * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace,
	 *      zendatra.data.DataBinder,
	 *      zendatra.common.ExecutionContext)
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException
	{
		Object paramObj = cxt.getCachedObject("filterParameter");

		// Only a String cached "filterParameter" selects a branch; anything else leaves the filter
		// with 0 and nothing changed.
		if (((paramObj == null) || !(paramObj instanceof String)))
		{
			return 0;
		}

		int returnCode = 0;
		String param = (String)paramObj;

		// Collating needs a Service to evaluate the folder path script, so other contexts fall
		// through to the remaining branches.
		if (param.equals("vcrCollateDocInfo") && (cxt instanceof Service))
		{
			addPathAndParentDocInfo((Service)cxt, (DataResultSet) binder.getResultSet("VcrPropertyValues"), (DataResultSet) binder.getResultSet("VcrNode"));
		}
		else if (param.equals("vcrGetAllContentTypes"))
		{
			// Adds "IDC:Folder" to the content type list; returning 0 lets the remaining logic run.
			addContentTypeInfoFolders((DataResultSet) binder.getResultSet("VcrContentTypes"));
		}
		else if (param.equals("vcrGetContentTypeInfo") && FOLDERS_CONTENT_TYPE.equals(binder.get("vcrContentType")))
		{
			// Builds the folder content type info and its property definitions
			DataResultSet vcrContentType = new DataResultSet(contentTypesColumns);
			addContentTypeInfoFolders(vcrContentType);
			binder.addResultSet("VcrContentType", vcrContentType);

			addVcrFoldersProperties(ws, binder, cxt);
			// Returning 1 here, unlike the other branches, tells the filter chain that the folder
			// content type request has been handled in full.
			returnCode = 1;
		}
		else if (param.equals("loadContentInCollection"))
		{
			returnCode = loadContentInCollection(binder);
		}
		else if (param.equals("loadCollectionsInCollection"))
		{
			returnCode = loadCollectionsInCollection(binder);
		}

		return returnCode;
	}

	/**
	 * Adds a row describing the folder content type.
	 *
	 * @param drset Result set the content type row is added to
	 */
	protected void addContentTypeInfoFolders(DataResultSet drset) throws ServiceException, DataException
	{
		// Keys must match the column names of the target result set; createRow fills only columns
		// whose names appear in the map.
		Map map = new HashMap();
		Parameters params = new MapParameters(map);
		map.put("name", FOLDERS_CONTENT_TYPE);
		map.put("description", "All UCM Folders");
		map.put("isAbstract", "0");
		map.put("hasNested", "0");
		map.put("hasOrderableChildren", "1");
		map.put("hasPropertyDefinitions", "1");
		map.put("isSearchable", "1");

		drset.addRow(drset.createRow(params));
	}

	protected void addPathAndParentDocInfo(Service svc, DataResultSet drsetVcrPropValues, DataResultSet drsetVcrNode) throws ServiceException, DataException
	{
		// The folder ID comes from the configurable hierarchy field, not a fixed column; "0" or
		// null means the document is in no folder and VcrNode is left unchanged.
		String folderID = drsetVcrPropValues.getStringValueByName(getHierarchyMeta());
		if (folderID == null || folderID.equals("0"))
		{
			return;
		}

		String fileName = drsetVcrPropValues.getStringValueByName("dOriginalName");
		String folderPath = null;

		try
		{
			// The folder ID is spliced into the script text as is, so it must be a plain ID for
			// the script call to parse.
			folderPath = svc.getPageMerger().evaluateScript("<$getCollectionPathFromID(" + folderID + ")$>");
		}
		catch (Throwable t)
		{
			// The exception is built but not thrown, so a failed evaluation leaves folderPath null
			// and the path below starts with "null".
			svc.createServiceException(t, zendatra.common.LocaleUtils.encodeMessage("csUnableToEvalPathFromFolderId", null, folderID));
		}

		// The evaluated folder path is joined straight to the original file name with no
		// separator, so it must already end with one.
		String path = folderPath + fileName;

		// Only the first VcrNode row is updated; both parentID and path must exist or neither is
		// written.
		drsetVcrNode.first();

		FieldInfo parentFieldInfo = new FieldInfo();
		FieldInfo pathFieldInfo = new FieldInfo();

		if (drsetVcrNode.getFieldInfo("parentID", parentFieldInfo) && drsetVcrNode.getFieldInfo("path", pathFieldInfo))
		{
			drsetVcrNode.setCurrentValue(parentFieldInfo.m_index, folderID);
			drsetVcrNode.setCurrentValue(pathFieldInfo.m_index, path);
		}
	}

	/**
	 * Creates the "VcrProperties" result set with the folder property definitions
	 * and adds a "VcrPropertyChoices:" result set for each field with choices
	 * to the passed in binder.
	 *
	 * @param binder DataBinder to add ResultSet
	 * @throws ServiceException if a service error occurs
	 * @throws DataException if there is data error
	 */
	protected void addVcrFoldersProperties(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException
	{
		DataResultSet vcrProperties = new DataResultSet();
		DataResultSet vcrFieldDefs = SharedObjects.getTable("VcrFoldersFieldDefinitions");
		// Works on a copy so that rows deleted or added here never change the shared
		// VcrFoldersFieldDefinitions table.
		vcrProperties.copy(vcrFieldDefs);
		FieldInfo[] vcrPropertiesFields = ResultSetUtils.createInfoList(vcrProperties, new String[] { "name" }, true);

		DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
		// The docMetaDefFields indexes below follow this array order: 0 dName, 1 dType, 2
		// dIsRequired, 3 dIsEnabled, 4 dIsSearchable, 5 dCaption, 6 dIsOptionList, 7
		// dOptionListKey, 8 dOptionListType, 9 dIsPlaceholderField.
		FieldInfo[] docMetaDefFields = ResultSetUtils.createInfoList(docMetaDef, new String[] {
			"dName", "dType", "dIsRequired",
			"dIsEnabled", "dIsSearchable",
			"dCaption", "dIsOptionList",
			"dOptionListKey", "dOptionListType",
			"dIsPlaceholderField"
		}, true);

		// Delete dDocAccount row if UseAccounts is not true in the config
		boolean useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
		if (useAccounts == false)
		{
			// deleteCurrentRow acts on whatever row findRow leaves current, so a dDocAccount row
			// must exist in the definitions table.
			vcrProperties.findRow(vcrPropertiesFields[0].m_index, "dDocAccount");
			vcrProperties.deleteCurrentRow(); // delete dDocAccount row
		}
		// Created through the component factory so that a configured SchemaUtils override is used.
		SchemaUtils schemaUtils = (SchemaUtils) ComponentClassFactory.createClassInstance("SchemaUtils",
				"zendatra.server.schema.SchemaUtils", null);

		// Scan through the fields defined in VcrFoldersFieldDefinitions
		// looking for fields dDocType, dDocAccount and dSecurityGroup because they
		// have hardcoded field option list views.
		vcrProperties.first();
		while (vcrProperties.isRowPresent())
		{
			String fieldName = vcrProperties.getStringValue(vcrPropertiesFields[0].m_index);
			String viewName = null;

			if (fieldName.equals("dDocType"))
			{
				viewName = "docTypes";
			}
			else if (fieldName.equals("dSecurityGroup"))
			{
				viewName = "SecurityGroups";
			}
			else if (fieldName.equals("dDocAccount"))
			{
				viewName = "DocumentAccounts";
			}
			if (viewName != null)
			{
				addPropertyChoicesForFieldAndView(fieldName, viewName, schemaUtils, binder, cxt);
			}

			vcrProperties.next();
		}

		// Now scan through the fields defined in DocMetaDefinition, adding
		// them to the list of VCR property definitions if the field is enabled and
		// not a placeholder field. For fields with an option list the choices are
		// added to the binder as a "VcrPropertyChoices:" result set per field.
		// View option lists are handled first, then non-tree option lists.
		docMetaDef.first();
		while (docMetaDef.isRowPresent())
		{
			String isEnabledStr = docMetaDef.getStringValue(docMetaDefFields[3].m_index);
			// A missing or unparsable dIsEnabled counts as enabled, and an unparsable placeholder
			// flag counts as placeholder, which skips the field.
			if (StringUtils.convertToBool(isEnabledStr, true))
			{
				String isPlaceholderFieldStr = docMetaDef.getStringValue(docMetaDefFields[9].m_index);
				if (!StringUtils.convertToBool(isPlaceholderFieldStr, true))
				{
					String fieldType = docMetaDef.getStringValue(docMetaDefFields[1].m_index);
					String isRequiredStr = docMetaDef.getStringValue(docMetaDefFields[2].m_index);
					String isSearchableStr = docMetaDef.getStringValue(docMetaDefFields[4].m_index);
					String caption = docMetaDef.getStringValue(docMetaDefFields[5].m_index);
					String isOptionListStr = docMetaDef.getStringValue(docMetaDefFields[6].m_index);
					String optionListKey = docMetaDef.getStringValue(docMetaDefFields[7].m_index);
					String optionListType = docMetaDef.getStringValue(docMetaDefFields[8].m_index);

					boolean isOptionList = StringUtils.convertToBool(isOptionListStr, false);
					String isRestrictedStr = "0";
					String isMultiValuedStr = "0";
					String propertyType = "STRING";

					// The metadata type maps to a VCR property type: Int or Integer becomes LONG,
					// Date becomes CALENDAR, Decimal becomes DOUBLE, and every other type stays
					// STRING.
					if (fieldType.equals("Int") || fieldType.equals("Integer"))
					{
						propertyType = "LONG";
					}
					else if (fieldType.equals("Date"))
					{
						propertyType = "CALENDAR";
					}
					else if (fieldType.equals("Decimal"))
					{
						propertyType = "DOUBLE";
					}

					// Yes/No and True/False views are boolean properties
					if (isOptionList)
					{
						// Boolean views override the type worked out above; the && binds tighter
						// than ||, so the view prefix test only guards the TrueFalseView suffix.
						if (optionListKey.equals(zendatra.shared.schema.SchemaHelper.VIEW_PREFIX + "YesNoView")
								|| optionListKey.startsWith(zendatra.shared.schema.SchemaHelper.VIEW_PREFIX) && optionListKey.endsWith("TrueFalseView"))
						{
							propertyType = "BOOLEAN";
						}
					}

					if (isOptionList)
					{
						// "choice", "chunval" and "multi2" restrict values to the list, and
						// "multi" and "multi2" allow several; "multi2" therefore sets both flags.
						if (optionListType.equals("choice") || optionListType.equals("chunval") || optionListType.equals("multi2"))
						{
							isRestrictedStr = "1";
						}

						if (optionListType.equals("multi") || optionListType.equals("multi2"))
						{
							isMultiValuedStr = "1";
						}
					}

					Map map = new HashMap();
					String fieldName = docMetaDef.getStringValue(docMetaDefFields[0].m_index);

					map.put("name", fieldName);
					// The caption is a locale key resolved for the caller's context.
					map.put("description", LocaleResources.getString(caption, cxt));
					map.put("propertyType", propertyType);
					map.put("isMandatory", isRequiredStr);
					map.put("isReadOnly", "0");
					map.put("isSearchable", isSearchableStr);
					map.put("propertyDefinitionType", "NATIVE");
					map.put("isPrimary", "0");
					map.put("isRestricted", isRestrictedStr);
					map.put("isMultiValued", isMultiValuedStr);

					Parameters params = new MapParameters(map);
					vcrProperties.addRow(vcrProperties.createRow(params));

					if (isOptionList)
					{
						DataResultSet vcrProperty = null;

						// A view list passes the view name without its prefix; tree lists match
						// neither branch and get no choices result set.
						if (optionListKey.startsWith(SchemaHelper.VIEW_PREFIX))
						{
							String viewName = optionListKey.substring(SchemaHelper.VIEW_PREFIX.length());
							addPropertyChoicesForFieldAndView(fieldName, viewName, schemaUtils, binder, cxt);
						}
						else if (!optionListKey.startsWith(SchemaHelper.TREE_PREFIX)) // only handle non-tree lists here
						{
							// Read the option list values with the QoptionList query
							Map args = new HashMap();
							args.put("dKey", optionListKey);
							// The option list name is passed as the dKey query argument.
							ResultSet rset = ws.createResultSet("QoptionList", new MapParameters(args));
							int optionIndex = ResultSetUtils.getIndexMustExist(rset, "dOption");
							vcrProperty = new DataResultSet(propertyChoicesColumns);
							rset.first();
							while (rset.isRowPresent())
							{
								Vector v = new zendatra.util.IdcVector();

								v.add(rset.getStringValue(optionIndex));
								vcrProperty.addRow(v);
								rset.next();
							}

							binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
						}

						// vcrProperty is set only in the option list branch, which already added
						// it, so this adds the same result set under the same name a second time.
						if (vcrProperty != null)
						{
							binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
						}
					}
				}
			}

			docMetaDef.next();
		}

		// Choices for dCollectionType
		DataResultSet vcrProperty = new DataResultSet(propertyChoicesColumns);
		// These fixed values are the only choices offered for dCollectionType.
		String[] colType = { "0", "1", "3", "4", "5" };
		for (int i = 0; i < colType.length; i++)
		{
			Vector v = new zendatra.util.IdcVector();
			v.add(colType[i]);
			vcrProperty.addRow(v);
		}

		binder.addResultSet("VcrPropertyChoices:dCollectionType", vcrProperty);
		// Added last, after the dDocAccount deletion and all metadata rows, so the binder receives
		// the complete property list.
		binder.addResultSet("VcrProperties", vcrProperties);
	}

	public void addPropertyChoicesForFieldAndView(String fieldName, String viewName, SchemaUtils schemaUtils, DataBinder binder,
			ExecutionContext cxt) throws ServiceException, DataException
	{
		SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
		SchemaViewData svd = (SchemaViewData) views.getData(viewName);
		// The view's internal column supplies the stored values; choices are the stored values,
		// not the display values.
		String internalColumn = svd.get("schInternalColumn");

		// Values pass through the view's security filter, so the choices vary with the user in the
		// execution context.
		SchemaSecurityFilter securityFilter = schemaUtils.getSecurityImplementor(svd, cxt);
		ResultSet rset = svd.getAllViewValuesWithFilter(securityFilter);

		int internalIndex = ResultSetUtils.getIndexMustExist(rset, internalColumn);
		DataResultSet vcrProperty = new DataResultSet(propertyChoicesColumns);
		rset.first();
		while (rset.isRowPresent())
		{
			Vector v = new zendatra.util.IdcVector();
			v.add(rset.getStringValue(internalIndex));
			vcrProperty.addRow(v);
			rset.next();
		}
		binder.addResultSet("VcrPropertyChoices:" + fieldName, vcrProperty);
	}

	/** Determine in which metadata field folder hierarchies will be stored */
	static String getHierarchyMeta()
	{
		// The CollectionMeta setting overrides the hierarchy field name; when it is not set,
		// xCollectionID is used.
		String meta = SharedObjects.getEnvironmentValue("CollectionMeta");
		if (meta == null)
		{
			return "xCollectionID";
		}

		return meta;
	}

	/**
	 * Adds a "vcrObjectClass" column to the COLLECTIONS result set and sets it
	 * to the folder content type on every row.
	 *
	 * @param binder DataBinder containing the binder data.
	 * @return Returns the status, <code>0</code> indicates success.
	 * @throws ServiceException Thrown if there is a problem with the input or output data
	 * @throws DataException Thrown if there is a problem with the input or output data
	 */
	public int loadCollectionsInCollection(DataBinder binder) throws ServiceException, DataException
	{
		boolean vcrAppendObjectClassInfo = DataBinderUtils.getLocalBoolean(binder, "vcrAppendObjectClassInfo", false);
		if (vcrAppendObjectClassInfo == false) {
			// Object class info not requested.
			return 0;
		}
		DataResultSet collectionRs = (DataResultSet) binder.getResultSet("COLLECTIONS");
		if (collectionRs != null)
		{
			Vector v = new zendatra.util.IdcVector();
			FieldInfo objectClassField = new FieldInfo();
			// The column is merged in only when it is absent, and its FieldInfo is read again
			// afterwards because m_index is known only after the merge.
			if (!collectionRs.getFieldInfo("vcrObjectClass", objectClassField))
			{
				objectClassField.m_name = "vcrObjectClass";
				v.addElement(objectClassField);
			}
			if (v.size() > 0)
			{
				collectionRs.mergeFieldsWithFlags(v, 0);
				collectionRs.getFieldInfo("vcrObjectClass", objectClassField);
			}
			for (collectionRs.first(); collectionRs.isRowPresent(); collectionRs.next())
			{
				// Every row in COLLECTIONS is a folder, so all rows get the same content type.
				collectionRs.setCurrentValue(objectClassField.m_index, FOLDERS_CONTENT_TYPE);
			}
		}
		return 0;
	}

	/**
	 * Adds a "vcrObjectClass" column to the CONTENTS result set and sets it
	 * to the profile content type of each row.
	 *
	 * @param binder DataBinder containing the binder data.
	 * @return Returns the status, <code>0</code> indicates success.
	 * @throws ServiceException Thrown if there is a problem with the input or output data
	 * @throws DataException Thrown if there is a problem with the input or output data
	 */
	public int loadContentInCollection(DataBinder binder) throws ServiceException, DataException
	{
		boolean vcrAppendObjectClassInfo = DataBinderUtils.getLocalBoolean(binder, "vcrAppendObjectClassInfo", false);
		if (vcrAppendObjectClassInfo == false) {
			// Object class info not requested.
			return 0;
		}
		DataResultSet contentRs = (DataResultSet) binder.getResultSet("CONTENTS");
		if (contentRs != null)
		{
			Vector v = new zendatra.util.IdcVector();
			FieldInfo objectClassField = new FieldInfo();
			if (!contentRs.getFieldInfo("vcrObjectClass", objectClassField))
			{
				objectClassField.m_name = "vcrObjectClass";
				v.addElement(objectClassField);
			}
			if (v.size() > 0)
			{
				contentRs.mergeFieldsWithFlags(v, 0);
				contentRs.getFieldInfo("vcrObjectClass", objectClassField);
			}
			// The profile trigger field decides each row's profile; when CONTENTS lacks that
			// column, every row is given the global profile type.
			String triggerFieldName = zendatra.server.DocProfileManager.getTriggerField();
			FieldInfo triggerField = new FieldInfo();
			if (!contentRs.getFieldInfo(triggerFieldName, triggerField))
			{
                // No trigger field available, assume all profiles equivalent to global profile.
				for (contentRs.first(); contentRs.isRowPresent(); contentRs.next())
				{
                    contentRs.setCurrentValue(objectClassField.m_index,VcrServiceHandler.GLOBAL_PROFILE_CONTENT_TYPE);
                }
            } else {
                // Determine trigger values.
                DataResultSet dpSet = SharedObjects.getTable("DocumentProfiles");
                // Build map of trigger value, profile name.
                Map<String, String> triggerProfileMap = new HashMap<String, String>();
                if (dpSet != null) {
                    int nameIndex =
                        ResultSetUtils.getIndexMustExist(dpSet, "dpName");
                    int triggerIndex =
                        ResultSetUtils.getIndexMustExist(dpSet, "dpTriggerValue");
                    for (dpSet.first(); dpSet.isRowPresent(); dpSet.next()) {
                        String profileName = dpSet.getStringValue(nameIndex);
                        String triggerValue = dpSet.getStringValue(triggerIndex);
                        // When two profiles share a trigger value, the later row in
                        // DocumentProfiles wins.
                        triggerProfileMap.put(triggerValue,profileName);
                    }
                }
				for (contentRs.first(); contentRs.isRowPresent(); contentRs.next())
				{
					String objectClass = null;

                    // Fill in profile name in object class member, or global profile
                    // if it does not match.
                    String triggerValue =
                        contentRs.getStringValue(triggerField.m_index);
                    // Rows whose trigger value matches no profile, including empty values, fall
                    // back to the global profile type.
                    String profileName = triggerProfileMap.get(triggerValue);
                    if (profileName == null) {
                        objectClass = VcrServiceHandler.GLOBAL_PROFILE_CONTENT_TYPE;
                    } else {
                        objectClass = VcrServiceHandler.PROFILE_CONTENT_TYPE_PREFIX + profileName;
                    }

					contentRs.setCurrentValue(objectClassField.m_index, objectClass);
				}
			}
		}
		return 0;
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 78154 $";
	}
}
