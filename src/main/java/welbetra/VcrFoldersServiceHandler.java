/*
 * Validates that a request names a folder, and builds the VcrNode and VcrPropertyValues result
 * sets for one collection. vcrValidateFolderParameter sets a binder flag for whichever of
 * dCollectionID or dCollectionPath is present, and fails if neither is. vcrCollateFolderInfo reads
 * the collection row with QcollectionByID, removes disabled metadata fields and adds the path. It
 * then builds one VcrNode row whose columns follow NODE_COLUMNS and NODE_TYPES position by
 * position. hasChildren runs up to two count queries, and both it and the collation read
 * dCollectionID from the binder locals.
 */
package welbetra;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VcrFoldersServiceHandler extends ServiceHandler
{
	public static final String[] NODE_COLUMNS = new String[] {
		"name", "objectClass", "parentID", "path", "hasChildren",
		"createdBy", "createdDate", "modifiedBy", "modifiedDate"
	};
	/**
	 * Each entry gives the type of the NODE_COLUMNS entry at the same index; the two date columns
	 * get 5 and the rest 6. Both arrays must keep the same length because the build loop walks
	 * NODE_TYPES and indexes NODE_COLUMNS with it.
	 */
	public static final int[] NODE_TYPES = { 6, 6, 6, 6, 6, 6, 5, 6, 5 };
	public static final String[] PROPERTY_VALUE_COLUMNS = new String[] { "name", "type", "value" };

	public void vcrValidateFolderParameter() throws ServiceException, DataException
	{
		String colID = m_binder.getLocal("dCollectionID");
		// The ID wins: when both ID and path are sent, only hasCollectionID is set and the path is
		// not checked.
		if (colID != null && colID.length() > 0)
		{
			m_binder.putLocal("hasCollectionID", "true");
			return;
		}
		String colPath = m_binder.getLocal("dCollectionPath");
		if (colPath != null && colPath.length() > 0)
		{
			m_binder.putLocal("hasCollectionPath", "true");
			return;
		}
		else
		{
			// StatusReason is stored before the exception is raised, so the binder already carries
			// the reason key when the error is reported.
			m_binder.putLocal("StatusReason", "csVcrFoldersFolderArgMissing");
			m_service.createServiceExceptionEx(null, "!csVcrFoldersFolderArgMissing", -1);
		}
	}

	// Only numeric IDs go into the SQL text; anything else becomes SQL null.
	private static String toSqlNumber(String value)
	{
		if (value == null)
		{
			return "null";
		}
		// The value is trimmed and must be digits with an optional minus sign, so " 42 " becomes
		// "42", "-7" stays "-7", and "4a" or null becomes the SQL literal null.
		String trimmed = value.trim();
		if (!trimmed.matches("-?\\d+"))
		{
			return "null";
		}
		return trimmed;
	}

	private boolean hasChildren(String collectionID) throws DataException
	{
		// Checking for child folders below this collection
		ResultSet rs = m_workspace.createResultSetSQL("select count(*) from collections where dParentCollectionID=" + toSqlNumber(collectionID));
		// A null or empty result, or a count of "0" in column 0, means no child folders.
		boolean hasChildren = (rs != null && !rs.isEmpty() && !rs.getStringValue(0).equals("0"));
		if (rs != null)
		{
			rs.closeInternals();
		}
		// Content is counted only when no child folder was found. Its column comes from
		// getHierarchyMeta, which is xCollectionID unless CollectionMeta is set.
		if (!hasChildren)
		{
			// Checking for child content in this collection
			rs = m_workspace.createResultSetSQL("SELECT COUNT(*) FROM Revisions, Documents, DocMeta WHERE DocMeta." +
					VcrFoldersFilterImplementor.getHierarchyMeta() + "=" + toSqlNumber(m_binder.getLocal("dCollectionID")) +
					" AND Revisions.dID=Documents.dID AND DocMeta.dID = Documents.dID AND Revisions.dRevRank=0 AND Documents" +
					".dIsPrimary<>0 AND Revisions.dStatus<>'DELETED'");
			hasChildren = (rs != null && !rs.isEmpty() && !rs.getStringValue(0).equals("0"));
			if (rs != null)
			{
				rs.closeInternals();
			}
		}

		return hasChildren;
	}

	public void vcrCollateFolderInfoWhenCollectionIDExists() throws ServiceException, DataException
	{
		if (m_binder.getLocal("dCollectionID") != null)
		{
			vcrCollateFolderInfo();
		}
	}

	/**
	 * Collates the folder info into the VcrNode and VcrPropertyValues result sets.
	 */
	public void vcrCollateFolderInfo() throws ServiceException, DataException
	{
		String collectionID = m_binder.getLocal("dCollectionID");
		Map args = new HashMap();
		args.put("dCollectionID", collectionID);
		ResultSet rs = m_workspace.createResultSet("QcollectionByID", new MapParameters(args));
		DataResultSet vcrProperties = new DataResultSet();
		vcrProperties.copyEx(rs, 0, true);
		rs.closeInternals();
		DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
		String[] disabledFields = ResultSetUtils.createFilteredStringArrayForColumn(docMetaDef, "dName",
				"dIsEnabled", "0", false, false);

		vcrProperties.removeFields(disabledFields);

		// add collection path to property list
		FieldInfo fiCollectionPath = new FieldInfo();
		fiCollectionPath.m_name = "dCollectionPath";
		fiCollectionPath.m_maxLen = 1024;
		Vector v = new Vector();
		v.addElement(fiCollectionPath);
		vcrProperties.mergeFieldsWithFlags(v, 3);
		vcrProperties.setCurrentValue(ResultSetUtils.getIndexMustExist(vcrProperties, "dCollectionPath"),
				m_binder.getLocal("dCollectionPath"));

		String modifiedBy = ResultSetUtils.getValue(vcrProperties, "dCollectionModifier");
		String createdBy = ResultSetUtils.getValue(vcrProperties, "dCollectionCreator");

		DataResultSet vcrNode = new DataResultSet();

		ArrayList fields = new ArrayList();

		// Builds the nine VcrNode columns with their types before any row is added.
		for (int i = 0; i < NODE_TYPES.length; i++)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = NODE_COLUMNS[i];
			fi.m_type = NODE_TYPES[i];
			fields.add(fi);
		}
		vcrNode.mergeFieldsWithFlags(fields, 0);

		// These values must stay in NODE_COLUMNS order; for example, the second value fills
		// objectClass with the folder content type.
		fields = new ArrayList();
		fields.add(ResultSetUtils.getValue(vcrProperties, "dCollectionName"));
		fields.add(VcrFoldersFilterImplementor.FOLDERS_CONTENT_TYPE);
		fields.add(ResultSetUtils.getValue(vcrProperties, "dParentCollectionID"));
		fields.add(m_binder.getLocal("dCollectionPath"));
		// This step runs one or two SQL count queries for each collated folder.
		fields.add((hasChildren(collectionID) ? "1" : "0"));
		fields.add(createdBy);
		fields.add(ResultSetUtils.getValue(vcrProperties, "dCreateDate"));
		fields.add(modifiedBy);
		fields.add(ResultSetUtils.getValue(vcrProperties, "dLastModifiedDate"));

		vcrNode.addRowWithList(fields);
		m_binder.addResultSet("VcrNode", vcrNode);
		m_binder.addResultSet("VcrPropertyValues", vcrProperties);

	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 79837 $";
	}

}
