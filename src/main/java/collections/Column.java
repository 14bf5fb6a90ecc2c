/*
 * Column describes one output column with a name, a default string value and an optional attached
 * object. String and date values are cached per row: getStringValue and getDateValue return the
 * cached entry if present and otherwise ask the matching Buffered method, then store the result.
 * Subclasses change what a column yields by overriding the Buffered methods.
 */
package collections;

import zendatra.common.IdcDateFormat;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

import java.util.Date;

public class Column
{
	IdcDateFormat	m_fmt			= null;
	String			m_name			= "";
	Object			m_obj			= null;
	String			m_defaultValue	= "";
	ResultSetWrapper
					m_rsw			= null;
	Array			m_aString		= new Array();
	Array			m_aDate			= new Array();

	public Column( String name )
	{
		m_name = name;
	}

	public Column( String name, String defaultValue )
	{
		m_name = name;
		m_defaultValue = defaultValue;
	}

	public Column( String name, Object obj )
	{
		m_name = name;
		m_obj = obj;
	}

	public String getStringValueBuffered( ResultSet rs, int row )
	{
		// The base version ignores the result set and gives the default value for every row.
		return m_defaultValue;
	}

	public Date getDateValueBuffered( ResultSet rs, int row )
	{
		// The base version returns the current time, so the cache in getDateValue keeps each row's
		// date at the moment it was first read.
		return new Date();
	}

	public String getStringValue( ResultSet rs, int row )
	{
		// The cache is keyed by row only, so a hit returns the stored value whatever rs is passed.
		// A null value counts as a miss and is computed again on each call.
		Object obj = m_aString.getAt( row );
		if( obj != null )
			return (String) obj;
		obj = getStringValueBuffered( rs, row );
		m_aString.putAt( row, obj );
		return (String) obj;
	}

	public Date getDateValue( ResultSet rs, int row )
	{
		Object obj = m_aDate.getAt( row );
		if( obj != null )
			return (Date) obj;
		obj = getDateValueBuffered( rs, row );
		m_aDate.putAt( row, obj );
		return (Date) obj;
	}

	public ResultSet getCurrent( ResultSet rs )
	{
		return null;
	}

	public String getName()
	{
		return m_name;
	}

	public void getField( ResultSet rs, FieldInfo fi )
	{
		// Fills the caller's FieldInfo in place as a variable-length field of type code 6 named
		// after this column.
		fi.m_type = 6;
		fi.m_name = getName();
		fi.m_isFixedLen = false;
	}

	public void setDateFormat( IdcDateFormat fmt )
	{
		m_fmt = fmt;
	}

	public Object getObject()
	{
		return m_obj;
	}

	public void setWrapper( ResultSetWrapper rsw )
	{
		m_rsw = rsw;
	}

	public ResultSet getWrapper()
	{
		return m_rsw;
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $"; //$NON-NLS-1$
	}

}
