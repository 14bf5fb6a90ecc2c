/*
 * Presents an iterator of Map rows as a read-only ResultSet, where each field value is looked up
 * in the current row map by its field name. The constructor eagerly consumes the first row, so the
 * cursor starts on a row and not before it. next() then moves forward one row at a time. skip does
 * not move the cursor, and fields cannot be renamed. Dates are parsed from string values with the
 * format given to setDateFormat.
 */
package daldatra;

import zendatra.common.IdcDateFormat;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class IteratorResultSet implements ResultSet
{
	Iterator m_it;
	boolean m_bIsEmpty;
	boolean m_bFirst;
	Map m_mCur = null;
	FieldInfo[] m_fis;
	IdcDateFormat m_idf;

	public IteratorResultSet(Iterator it, FieldInfo[] fis) {
		// The field infos are copied and renumbered so each m_index matches its position here; for
		// example, the third entry gets index 2 whatever its index was in the source.
		m_fis = new FieldInfo[fis.length];
		for(int i = 0; i < m_fis.length; ++i) {
			m_fis[i] = new FieldInfo();
			m_fis[i].copy(fis[i]);
			m_fis[i].m_index = i;
		}
		m_it = it;
		// Both flags are read before the first next() call; m_bFirst stays true only until the
		// cursor first advances.
		m_bFirst = m_it.hasNext();
		m_bIsEmpty = !m_it.hasNext();
		if (!m_bIsEmpty)
			m_mCur = (Map)m_it.next();			
	}

	public boolean isMutable() { return false; }
	public boolean hasRawObjects() { return false; }
	public int getNumFields() { return m_fis.length; }
	public boolean isRowPresent()
	{
		return (m_mCur != null);
	}
	public String getFieldName(int index) {
		return m_fis[index].m_name;
	}
	
	public String getStringValue(int index) {
		// A field missing from the current row map is logged and read as empty.
		Object obj = m_mCur.get(m_fis[index].m_name);
		if (obj == null) {
			FieldInfo fi = new FieldInfo();
			getIndexFieldInfo(index, fi);
			System.err.println("NULL " +fi.m_name);
		}
		return (obj == null) ? "" : obj.toString();
	}

	public Date getDateValue(int index) {
		try {
			return m_idf.parseDate(getStringValue(index));
		} catch (Exception ignore) {
			// Any parse failure yields null, including the case where no date format has been set
			// and m_idf is still null.
			return null;
		}
	}
	public void setDateFormat(IdcDateFormat fmt) {
		m_idf = fmt;
	}
	public IdcDateFormat getDateFormat() {
		return m_idf;
	}
	
	public int skip(int numRows)
	{
		return 0;
	}
	
	public void closeInternals()
	{
	}
	public boolean first()
	{
		return m_bFirst;
	}
	public boolean isEmpty() {
		return m_bIsEmpty;
	}
	public boolean next() {
		if (m_it.hasNext())
		{
			m_mCur = (Map)m_it.next();
			m_bFirst= false;
			return true;			
		}
		// Past the last row the current map is cleared, so isRowPresent then reports false.
		m_mCur = null;
		return false;
	}
	public Date getDateValueByName(String name) {
		int nIndex = getIndex(name);
		if (nIndex != -1) {
			return getDateValue(nIndex);
		}
		return null;
	}
	/**
	 * An unknown name gives null here, which is unlike the empty string that getStringValue
	 * returns for a known field missing from the row.
	 */
	public String getStringValueByName(String name) {
		int nIndex = getIndex(name);
		if (nIndex != -1) {
			return this.getStringValue(nIndex);
		}
		return null;
	}
	public boolean getFieldInfo(String name, FieldInfo fi) {
		int nIndex = getIndex(name);
		if (nIndex != -1) {
			fi.copy(m_fis[nIndex]);
			return true;
		}
		return false;
	}
	
	public void getIndexFieldInfo(int index, FieldInfo fi) {
		fi.copy(m_fis[index]);
	}
	/**
	 * A linear scan on the field name where the first match wins; -1 means the field is absent.
	 */
	public int getIndex(String strName) {
		for(int i = 0; i < m_fis.length; ++i)
			if (m_fis[i].m_name.equals(strName))
				return i;
		return -1;
	}
	public int getFieldInfoIndex(String s)
	{
		return getIndex(s);
	}
	public boolean canRenameFields()
	{
		return false;
	}
	public boolean renameField(String from, String to) {
		return false;
	}
	public static Object idcVersionInfo(Object o)
	{
	  return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 84900 $";
	}
}
