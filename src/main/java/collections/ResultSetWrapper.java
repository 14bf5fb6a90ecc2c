package collections;

import daldatra.HelperUtils;

import zendatra.common.IdcDateFormat;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/*
* Plugin Component - ResultSetWrapper
*   - Faux DataResultSet that wraps a mother ResultSet and allows appending
*   of real and virtual columns.  Also acts as a wrapper or for multiple
*   result sets, or for filtering recorded based on a simple criteria.
*/

public class ResultSetWrapper implements ResultSet
{
	ResultSet m_basers = null;
	ResultSet m_rs = null; //we will pull this in as we iterate through the result set(s)
	int m_row = 1;
	int m_maxRows = -1;
	int m_current = 0;

	boolean m_debug = false;
	Vector m_vExtraColumns = new Vector();
	Hashtable m_hOverrodeColumns = new Hashtable();
	Properties m_replaceColumns = new Properties();
	Properties m_replaceColumnsOld = new Properties();
	Vector m_vAppended = new Vector();
	ResultSetRow m_RSrow = null;
	static int m_count = 0;


	//constructor
	public ResultSetWrapper(ResultSet rs)
	{
		if (rs != null)
		{
			m_vAppended.addElement(rs);
			m_basers = rs;
			m_rs = rs;
			m_rs.first();
		}
	}//constructor

	//constructor
	public ResultSetWrapper(ResultSet rs, boolean bFirst)
	{
		if (rs != null)
		{
			m_vAppended.addElement(rs);
			m_basers = rs;
			m_rs = rs;
			if (bFirst)
				m_rs.first();
		}
	}//constructor


	public ResultSet getActive()
	{
		return m_rs;
	}


	//verify that we have a valid result set to access
	public void verifyBase()
	{
		if (m_basers == null)
			throw new RuntimeException("Result set null");
	}//verifyBase


	//return the number of rows in this result set
	public int getNumRows()
	{
		//have to iterate to get the answer... there may be a filter internal
		if (first())
		{
			// Starts at 1 because first() already landed on a row.
			int i = 1;
			while (next())
				i++;
			first();
			return i;
		}
		else
			return 0;
	}//getNumRows


	//return the column name based off of its replacement name
	public String getOldColumnNameFrom(String col)
	{
		return m_replaceColumnsOld.getProperty(col);
	}//getOldColumnNameFrom


	//add a filter to the result set (only return rows that have another result
	//set that cannot be exposed in this result set
	public void addFilterRow(ResultSetRow row)
	{
		m_RSrow = row;
	}//addFilterRow


	//return the same column index based on the value in a virtual result set
	public int getSameIndex(int index)
	{
		// Maps an index in the base set to the column of the same name in the active appended set,
		// or -1 if that set lacks it.
		verifyBase();
		FieldInfo fi = new FieldInfo();
		m_basers.getIndexFieldInfo(index, fi);

		String strName = fi.m_name;
		for (int i=0; i<m_rs.getNumFields(); i++)
		{
			m_rs.getIndexFieldInfo(i, fi);
			if (fi.m_name.equals(strName))
				return i;
		}

		return -1;
	}//getSameIndex


	/*
	* Append a second result set to this one (result set may not have same
	* number of fields or columns).
	*/
	public void appendResultSet(ResultSet rs) throws DataException
	{
		if (rs != null && !rs.isEmpty())
		{
			if (m_basers == null)
			{
				m_basers = rs;
				m_rs = rs;
				m_vAppended.addElement(rs);
			}
			else
			{
				//check the date formats of the original and the new result set.
				//if they are not the same, force a reset
				IdcDateFormat idf1 = rs.getDateFormat();
				IdcDateFormat idf2 = m_basers.getDateFormat();

				// Only compared when at least one side has a format, so idf1.equals is not reached
				// with both null; the appended set is given the base set's format.
				if (idf1 != null || idf2 != null)
				if (idf1 == null && idf2 != null ||
					idf1 != null && idf2 == null ||
					!idf1.equals(idf2))
					HelperUtils.setDateFormat(HelperUtils.getDataResultSet(rs), idf2);

				// Appended sets whose first() fails are not added, so the walk never lands on an
				// empty set.
				if (rs.first())
					m_vAppended.addElement(rs);
			}
		}

		// Any append resets the cursor to the first row.
		first();
	}//appendResultSet


	//set the maximum number of rows to return.
	public void setMaxRows(int max)
	{
		m_maxRows = max;
	}//setMaxRows

	//return the maximum number of rows for this result set.
	public int getMaxRows()
	{
		return m_maxRows;
	}


	//update the field information for a particular field based on a replacement
	//column name.
	public void updateField(FieldInfo fieldinfo)
	{
	   String rep = m_replaceColumns.getProperty(fieldinfo.m_name);
	   if (rep != null)
		   fieldinfo.m_name = rep;
	}//updateField


	/*
	* Replace a column name with a new column name.  The original
	* column will still be accessible as if it were the original
	* name.  The order of the columns will not change.
	*/
	public void replaceColumnName(String orig, String cur)
	{
		// Renaming a column to itself is ignored so the reverse map gets no self entry.
		if (orig.equals(cur)) return;
		m_replaceColumns.put(orig, cur);
		m_replaceColumnsOld.put(cur, orig);
	}//replaceColumnName


	//add a column to the result set
	public void addColumn(Column c)
	{
		c.setWrapper(this);
		if (m_basers != null)
			c.setDateFormat(m_basers.getDateFormat());
        
		m_vExtraColumns.addElement(c);
		// Both cached field counts are cleared so they are recomputed with the new column.
		m_nNumBaseFields = -1;
		m_nNumFields = -1;
	}//addColumn

	//add a column to the result set that is intended to replace a column
	//that actually exists in the base result set.  do not increment the
	//number of columns.
	public void addColumnOverride(String strColumn, Column c)
	{
		m_hOverrodeColumns.put(strColumn, c);
	}//addColumnOverride

	//return the list of available overriden columns for this result set.
	public Column getOverrodeColumn(String strColumn)
	{
		return (Column)m_hOverrodeColumns.get(strColumn);
	}//getOverrodeColumn


	//return the column by index
	public Column getColumn(int index)
	{
		verifyBase();
		// Extra columns are numbered after the base columns: with 5 base fields, index 6 is extra
		// column 1.
		int column = index-m_basers.getNumFields();
		if (column < 0)
			throw new RuntimeException("Less that zero");

		// An index past the last extra column gives null; callers treat that as the base set's
		// out-of-range default.
		if (column >= m_vExtraColumns.size())
			return null;

		return (Column)m_vExtraColumns.elementAt(column);
	}//getColumn


	int m_nNumBaseFields = -1;
	/**
	 * Checks the index to see if its out of bounds
	 * from a real column.  If so, its an extra column
	 */
	public boolean isExtraColumn(int index)
	{
		// Base field count is cached on first use; addColumn clears it.
		if (m_nNumBaseFields == -1)
		{
			verifyBase();
			m_nNumBaseFields = m_basers.getNumFields();
		}
		return m_nNumBaseFields <= index;
	}//isExtraColumn

	@Override
	public boolean isMutable()
	{
		if (m_basers == null)
			return false;
		else
			return m_basers.isMutable();
	}//isMutable

	@Override
	public boolean hasRawObjects()
	{
		if (m_basers == null)
			return false;
		else
			return m_basers.hasRawObjects();
	}//hasRawObjects

	int m_nNumFields = -1;
	//return the number of fields in the result set.
	@Override
	public int getNumFields()
	{
		if (m_basers == null)
			return 0;

		// Cached as base fields plus extra columns, e.g. 5 + 2 = 7.
		if (m_nNumFields == -1)
			m_nNumFields = m_basers.getNumFields() + m_vExtraColumns.size();

		return m_nNumFields;
	}//getNumFields

	//return whether or not the result set is empty
	@Override
	public boolean isEmpty()
	{
		// More than one entry means a second, non-empty set was appended, which appendResultSet
		// only adds after its first() succeeds.
		if (m_vAppended.size()>1)
			return false;
		else if (m_rs == null)
			return true;
		else if (m_row==1 && !isRowPresent())
			return true;
		else
			return m_rs.isEmpty();
	}//isEmpty


	//return true if there is another row in the result set
	@Override
	public boolean isRowPresent()
	{
		// m_row is 1-based, so with a max of 3 the fourth row is the first refused.
		if (getMaxRows() != -1 && m_row > getMaxRows())
			return false;
		else if (m_vAppended.size()-1>m_current)
			return true;
		else if (m_rs == null)
			return false;
		else
		{
			return m_rs.isRowPresent();
		}
	}//isRowPresent


	Map m_hmFieldNames = new HashMap();

	//return the field name associated with the index
	@Override
	public String getFieldName(int index)
	{
		// Names are cached by index, but a replaced name is returned before caching, so replaced
		// names are looked up again on each call.
		String strFieldName = (String)m_hmFieldNames.get(new Integer(index));
		if (strFieldName == null) {
			verifyBase();
			if (isExtraColumn(index))
			{
				Column c = getColumn(index);
				if (c == null) //the first index means that the actual count of columns equals
									//the number of columns that already exist.  We will use
									//the base result set to get the default empty value.
				{
					strFieldName = m_basers.getFieldName(m_basers.getNumFields());
				}
				else
					strFieldName = c.getName();
			}
			else
			{
				strFieldName = m_basers.getFieldName(index);
				Column c = getOverrodeColumn(strFieldName);
				if (c != null)
				{
					strFieldName = c.getName();
				}
			}
			String rep = m_replaceColumns.getProperty(strFieldName);
			if (rep != null)
				return rep;
			
			m_hmFieldNames.put(new Integer(index), strFieldName);
		}
		return strFieldName;
	}//getFieldName

	//get the field information by column name
	@Override
	public boolean getFieldInfo(String fieldName, FieldInfo fieldInfo)
	{
		verifyBase();
		boolean bFound = false;
		for (int i=0;i<m_vExtraColumns.size();i++)
		{
			// Extra columns are matched by name first, so they hide base columns of the same name.
			Column c = getColumn(m_basers.getNumFields()+i);
			if (fieldName.equals(c.getName()))
			{
				c.getField(m_basers, fieldInfo);
				fieldInfo.m_index = i+m_basers.getNumFields();
				bFound = true;
				break;
			}
		}

		if (!bFound)
		{
			Column c = getOverrodeColumn(fieldName);
			if (c != null)
			{
				c.getField(m_basers, fieldInfo);
				bFound = true;
			}
			else
			{
				// A replacement name is turned back into the base column name before the base
				// lookup.
				String fieldName2 = getOldColumnNameFrom(fieldName);
				if (fieldName2 != null)
					fieldName = fieldName2;
				
				bFound = m_basers.getFieldInfo(fieldName, fieldInfo);
			}
		}

		// Replacement names are applied to whatever was found, so callers see the current name.
		if (bFound)
			updateField(fieldInfo);

		return bFound;
	}//getFieldInfo


	//get the field information by index
	@Override
	public void getIndexFieldInfo(int index, FieldInfo fieldInfo)
	{
		verifyBase();
		if (isExtraColumn(index))
		{
			Column c = getColumn(index);
			if (c == null) //the first index means that the actual count of columns equals
									//the number of columns that already exist.  We will use
									//the base result set to get the default empty value.
				m_basers.getIndexFieldInfo(m_basers.getNumFields(), fieldInfo);
			else
			{
				c.getField(m_basers, fieldInfo);
				fieldInfo.m_index = index;
			}
		}
		else//not extra column
		{
			String field = m_basers.getFieldName(index);
			Column c = getOverrodeColumn(field);
			if (c != null)
			{
				c.getField(m_basers, fieldInfo);
			}
			else
			{
				m_basers.getIndexFieldInfo(index, fieldInfo);
			}
		}

		updateField(fieldInfo);
	}//getIndexFieldInfo


	//return the string value associated with a particular index
	@Override
	public String getStringValue(int index)
	{
		if (isExtraColumn(index))
		{
			Column c = getColumn(index);
			if (c == null) //the first index means that the actual count of columns equals
								//the number of columns that already exist.  We will use
								//the base result set to get the default empty value.
				return m_rs.getStringValue(m_rs.getNumFields());

			// Extra and override columns compute their value from the active set and the 1-based
			// row count across all appended sets.
			return c.getStringValue(m_rs,m_row);
		}

		verifyBase();
		//check to see if the value is an override
		Column c = getOverrodeColumn(m_basers.getFieldName(index));
		if (c != null)
			return c.getStringValue(m_rs,m_row);

		// When an appended set is active, columns are matched by name because its layout may
		// differ; a missing column gives an empty string.
		if (m_rs != m_basers)
		{
			int i = getSameIndex(index);
			if (i >= 0)
			{
				String value = m_rs.getStringValue(i);
				if (value == null)
					return "";
				else
					return value;
			}
			else
				return "";
		}
		else
		{
			return m_rs.getStringValue(index);
		}
	}//getStringValue

	//return the date value at the specified index
	@Override
	public Date getDateValue(int index) {
		if (isExtraColumn(index)) {
			Column c = getColumn(index);
			if (c == null) //the first index means that the actual count of columns equals
								//the number of columns that already exist.  We will use
								//the base result set to get the default empty value.
				return m_rs.getDateValue(m_rs.getNumFields());

			return c.getDateValue(m_rs,m_row);
		}
		else {
			verifyBase();
			// Uses the base field name directly, so a replaced name does not change the override
			// lookup here.
			String field = m_basers.getFieldName(index);
			Column c = getOverrodeColumn(field);
			if (c != null) {
				return c.getDateValue(m_rs,m_row);
			}

			if (m_rs != m_basers)
			{
				int i = getSameIndex(index);
				if (i >= 0)
				{
					return m_rs.getDateValue(i);
				}
				else
					return null;
			}
			else
				return m_rs.getDateValue(index);
		}
	}//getDateValue

	//set the date format for this result set
	@Override
	public void setDateFormat(IdcDateFormat fmt)
	{
		verifyBase();
		for (int i=0;i<m_vExtraColumns.size();i++)
		{
			Column c = getColumn(i+m_basers.getNumFields());
			c.setDateFormat(fmt);
		}

		for (Enumeration e = m_hOverrodeColumns.keys();e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			Column c = (Column)m_hOverrodeColumns.get(key);
			c.setDateFormat(fmt);
		}

		// Only the active set gets the format; other appended sets keep theirs.
		m_rs.setDateFormat(fmt);
	}//setDateFormat

	//return the date format for this result set
	@Override
	public IdcDateFormat getDateFormat()
	{
		if (m_rs == null)
			return null;
		else
			return m_rs.getDateFormat();
	}//getDateFormat

	//skip a specified number of rows
	public int skip(int nSkip)
	{
		// Returns how many rows were actually skipped, fewer than nSkip if the rows ran out.
		for (int i=0;i<nSkip;i++)
		{
			boolean bRet = next();
			if (!bRet)
				return i;
		}
		return nSkip;
	}//skip

	//move to the next row in the result set
	@Override
	public boolean next()
	{
		m_row++;

		if (getMaxRows() != -1 && m_row > getMaxRows())
			return false;

		boolean ret = false;
		if (m_rs != null)
			ret = m_rs.next();
		// When the active set runs out, move to the next appended set and position it on its first
		// row.
		if (!ret && m_vAppended.size()-1>m_current)
		{
			ret = true;
			m_current++;
			m_rs = (ResultSet)m_vAppended.elementAt(m_current);
			m_rs.first();
		}

		// Rows the filter rejects are skipped by recursing, so a long run of rejected rows deepens
		// the stack one frame per row.
		if (ret && m_RSrow != null && !m_RSrow.contains(this))
			return next();
		else
			return ret;

	}//next

	//get the current row in the appended list
	public int getCurrentRow()
	{
		return m_current;
	}//getCurrentRow


	//move to the first row in the result set
	@Override
	public boolean first()
	{
		// Resets to the base set and the first appended entry before walking again.
		m_row = 1;
		m_current = 0;
		boolean bRet = false;
		m_rs = m_basers;
		if (m_rs != null)
			bRet = m_rs.first();
		// If the base set has no rows but others were appended, next() moves on to them.
		if (!bRet && m_vAppended.size()>1)
		{
			m_row = 0;
			bRet = next();
		}
		else
		if (bRet && m_RSrow != null && !m_RSrow.contains(this))
			bRet = next();

		return bRet;
	}//first


	@Override
	public void closeInternals()
	{
		for (int i=0;i<m_vAppended.size();i++)
		{
			((ResultSet)m_vAppended.elementAt(i)).closeInternals();
		}
	}//closeInternals


	//get the current date value by name
	public Date getDateValueByName(String fieldName)
	{
		FieldInfo fi = new FieldInfo();
		getFieldInfo(fieldName, fi);
		// Unknown names leave the index as set by the FieldInfo default; a negative index gives
		// null.
		if (fi.m_index < 0)
			return null;
		else
			return getDateValue(fi.m_index);
	}//getDateValueByName


	//get the current string value by name
	@Override
	public String getStringValueByName(String fieldName)
	{
		FieldInfo fi = new FieldInfo();
		getFieldInfo(fieldName, fi);
		if (fi.m_index < 0)
			return null;
		else
			return getStringValue(fi.m_index);
	}//getStringValueByName


	/**
	 * This method is not supported by a ResultSetWrapper
	 */
	@Override
	public int getFieldInfoIndex(String fieldName)
	{
		return -1;
	}//getFieldInfoIndex


	/**
	 * This method is not supported by a ResultSetWrapper
	 */
	public boolean canRenameFields()
	{
		return false;
	}//canRenameFields


	/**
	 * This method is not supported by a ResultSetWrapper
	 */
	public boolean renameField(String from, String to)
	{
		return false;
	}//renameField


	//enterprise version info.
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 78016 $";
	}//idcVersionInfo

}//ResultSetWrapper
