package daldatra;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.schema.StandardSchemaManager;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaViewData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Schema helpers. A schema hierarchy is written as a path of schema views, one per level:
 * "tree://Countries/Regions/Cities" (the tree:// prefix is optional). The rows of a level belong
 * to the row of the level above whose internal value is in the column of the same name as the
 * upper view's internal column; a view without such a column belongs whole to every upper row.
 */
public class HelperSchemaUtils
{
	/** the component's own schema views */
	static final String[] CORE_VIEWS = { "Folders.TrueFalseView" };

	/**
	 * The paths of the hierarchy under the prefix path (labels, one row each), as an Iterator of
	 * DataResultSets with one row per level and the columns schLabelColumn and
	 * schInternalColumn. The first path is the empty one (the root).
	 */
	public static Iterator getSchemaNonLoopingPaths(String hierarchy, DataResultSet drsPrePath)
		throws ServiceException, DataException
	{
		String[] views = getViewNames(hierarchy);
		List lRelations = new ArrayList();
		String parentColumn = null;
		for(int i = 0; i < views.length; ++i)
		{
			// A name in the path with no view behind it stops the whole walk, and the message
			// names both the view and the hierarchy.
			SchemaViewData view = (new SchemaHelper()).getView(views[i]);
			if(view == null)
			{
				throw new DataException(LocaleUtils.encodeMessage("csHelperSchemaViewNotFound", null, views[i], hierarchy));
			}
			LevelRelation relation = new LevelRelation(i, view, parentColumn);
			lRelations.add(relation);
			// Each level matches its rows against the internal column of the level above, so
			// relation i gets the internal column of view i-1 and relation 0 gets null.
			parentColumn = view.get("schInternalColumn");
		}
		// the rows of the last level have no children
		lRelations.add(new LevelRelation(views.length, null, parentColumn));

		// The root row has the same first three columns as a LevelRelation without values, with an
		// empty label and key.
		DataResultSet rsRoot = new DataResultSet(new String[] { "schInternalColumn", "schLabelColumn", LevelRelation.KEY });
		Vector vRow = new Vector();
		vRow.add(getRoot(hierarchy));
		vRow.add("");
		vRow.add("");
		rsRoot.addRow(vRow);
		rsRoot.first();
		return HelperUtils.getNonLoopingPaths(lRelations, rsRoot, drsPrePath);
	}

	/**
	 * The internal value of the hierarchy's root: nothing is chosen yet.
	 */
	public static String getRoot(String hierarchy) throws ServiceException, DataException
	{
		return "";
	}

	/**
	 * The schema manager has nothing to be given: the component's core views (the TRUE/FALSE
	 * list of its flag fields) are checked to be there, a missing one is reported.
	 */
	public static void createCoreObjects(ExecutionContext cxt, StandardSchemaManager mgr)
		throws ServiceException, DataException
	{
		SchemaHelper helper = new SchemaHelper();
		for(int i = 0; i < CORE_VIEWS.length; ++i)
		{
			if(helper.getView(CORE_VIEWS[i]) == null)
			{
				Report.warning("schema", LocaleUtils.encodeMessage("csHelperSchemaViewNotFound", null, CORE_VIEWS[i], ""), null);
			}
		}
	}

	static String[] getViewNames(String hierarchy) throws DataException
	{
		// A null hierarchy is read as the empty path, which is refused below.
		String str = (hierarchy == null) ? "" : hierarchy.trim();
		if(str.startsWith(SchemaHelper.TREE_PREFIX))
		{
			str = str.substring(SchemaHelper.TREE_PREFIX.length());
		}
		List lNames = new ArrayList();
		String[] parts = str.split("/");
		for(int i = 0; i < parts.length; ++i)
		{
			if(parts[i].trim().length() > 0)
			{
				lNames.add(parts[i].trim());
			}
		}
		if(lNames.isEmpty())
		{
			throw new DataException(LocaleUtils.encodeMessage("csHelperSchemaViewNotFound", null, "", hierarchy));
		}
		return (String[])lNames.toArray(new String[lNames.size()]);
	}

	/**
	 * The relation from a row of one level to its rows in the next level. Relation n describes
	 * the rows of level n-1 (the root row for n = 0) and gives rows of level n.
	 */
	static class LevelRelation implements HelperUtils.Relation
	{
		// view name and internal value: a row met twice on one path is a loop
		static final String KEY = "schNodeKey";

		int m_level;
		String m_parentColumn;
		String[] m_fields = { "schInternalColumn", "schLabelColumn", KEY };
		DataResultSet m_drsValues;

		LevelRelation(int level, SchemaViewData view, String parentColumn) throws DataException
		{
			m_level = level;
			m_parentColumn = parentColumn;
			if(view != null)
			{
				m_drsValues = loadValues(view);
				m_fields = new String[m_drsValues.getNumFields()];
				for(int i = 0; i < m_fields.length; ++i)
				{
					m_fields[i] = m_drsValues.getFieldName(i);
				}
			}
		}

		public int next()
		{
			// The relation without values, past the last level, stays on its own level; every
			// other relation moves one level down.
			return (m_drsValues == null) ? m_level : m_level + 1;
		}

		public String getId()
		{
			return KEY;
		}

		public ResultSet get(ResultSet rs)
		{
			DataResultSet drs = new DataResultSet(m_fields);
			if(m_drsValues == null)
			{
				return drs;
			}
			String strParent = ResultSetUtils.getValue(rs, "schInternalColumn");
			// With no parent column, at level 0, or when the view lacks the upper internal column,
			// nIndex is -1 and every row belongs to every upper row.
			int nIndex = (m_level == 0 || m_parentColumn == null) ? -1 : m_drsValues.getFieldInfoIndex(m_parentColumn);
			if(m_drsValues.first())
			{
				do
				{
					if(nIndex < 0 || m_drsValues.getStringValue(nIndex).equals(strParent))
					{
						// Each returned row gets its own copy of the Vector rather than the row
						// held in m_drsValues.
						drs.addRow((Vector)m_drsValues.getCurrentRowValues().clone());
					}
				} while(m_drsValues.next());
			}
			// The result is positioned on its first row, and it is returned even when no row
			// matched.
			drs.first();
			return drs;
		}

		/**
		 * The view's values with schInternalColumn, schLabelColumn and schNodeKey first.
		 */
		static DataResultSet loadValues(SchemaViewData view) throws DataException
		{
			ResultSet rs = view.getAllViewValues();
			String strInternal = view.get("schInternalColumn");
			String strLabel = view.get("schLabelColumn");
			List lFields = new ArrayList();
			lFields.add("schInternalColumn");
			lFields.add("schLabelColumn");
			lFields.add(KEY);
			for(int i = 0; i < rs.getNumFields(); ++i)
			{
				String strName = rs.getFieldName(i);
				if(!lFields.contains(strName))
				{
					lFields.add(strName);
				}
			}
			int nInternal = (strInternal == null) ? -1 : rs.getFieldInfoIndex(strInternal);
			int nLabel = (strLabel == null) ? -1 : rs.getFieldInfoIndex(strLabel);
			// With no internal column named or found, the view's first column stands in for it.
			if(nInternal < 0)
			{
				nInternal = 0;
			}
			if(nLabel < 0)
			{
				// With no label column, the internal value is shown as the label.
				nLabel = nInternal;
			}
			DataResultSet drs = new DataResultSet((String[])lFields.toArray(new String[lFields.size()]));
			if(rs.first())
			{
				do
				{
					Vector vRow = new Vector();
					String strValue = value(rs, nInternal);
					vRow.add(strValue);
					vRow.add(value(rs, nLabel));
					// The key is the view name and the internal value, e.g. view "Cities" and
					// value "Paris" give "Cities:Paris", so equal values in different views stay
					// apart.
					vRow.add(view.m_name + ":" + strValue);
					// From index 3 on come the view's own columns in the view's order; one already
					// named like a first-three column is not repeated.
					for(int i = 3; i < lFields.size(); ++i)
					{
						vRow.add(value(rs, rs.getFieldInfoIndex((String)lFields.get(i))));
					}
					drs.addRow(vRow);
				} while(rs.next());
			}
			return drs;
		}

		static String value(ResultSet rs, int nIndex)
		{
			// A negative index or a null value both give "", so no cell is ever null.
			String str = (nIndex < 0) ? null : rs.getStringValue(nIndex);
			return (str == null) ? "" : str;
		}
	}
}
