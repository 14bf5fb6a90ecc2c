/*
 * MetaConvert is a conversion rule for a named field to a target type code, with an optional
 * target name. It also carries a fixed-length FieldInfo built from that name and type, with max
 * length 0. convert rewrites values only for type code 3 and returns every other input unchanged.
 */
package collections;

import zendatra.data.FieldInfo;
import zendatra.shared.SharedObjects;

import java.util.Vector;

class MetaConvert
{
	String		m_name;
	String		m_target = null;
	int			m_totype;
	FieldInfo	m_fi = new FieldInfo();

	public MetaConvert(String name, int totype)
	{
		m_name = name;
		m_totype = totype;
		m_fi.m_type = m_totype;
		m_fi.m_name = m_name;
		m_fi.m_isFixedLen = true;
		m_fi.m_maxLen = 0;
	}

	public MetaConvert(String name, int totype, String target)
	{
		m_name = name;
		m_totype = totype;
		m_fi.m_type = m_totype;
		m_fi.m_name = m_name;
		m_fi.m_isFixedLen = true;
		m_fi.m_maxLen = 0;
		m_target = target;
	}

	public String toString()
	{
		return "MetaConvert " + getName() + " " + m_target;
	}

	/**
	 * A null name or target is reported as an empty string.
	 */
	public String getName()
	{
		if ( m_name == null )
		{
			return "";
		}
		return m_name;
	}

	public String getTargetName()
	{
		if ( m_target == null )
		{
			return "";
		}
		return m_target;
	}

	public FieldInfo getFieldInfo()
	{
		return m_fi;
	}

	public String convert(String str)
	{
		// Null, empty and "false" give "0", and "true" gives "1", all ignoring case. Otherwise the
		// shared option list for the field is used: its second-to-last entry maps to "0" and its
		// last entry to "1". Anything else falls through unchanged.
		switch( m_totype )
		{
		case 3:
			{
				if ( str == null )
				{
					return "0";
				}
				if ( str.length() == 0 )
				{
					return "0";
				}
				if ( str.equalsIgnoreCase( "false" ) )
				{
					return "0";
				}
				if ( str.equalsIgnoreCase( "true" ) )
				{
					return "1";
				}

				// Reached only for non-empty, non-boolean input, and a null m_name throws here.
				String strOptionList = getOptionListKey( m_name );
				Vector vOptionList = SharedObjects.getOptList( strOptionList );
				if ( vOptionList != null && vOptionList.size() >= 2 )
				{
					if ( str.equalsIgnoreCase( (String) vOptionList.elementAt( vOptionList.size() - 2 ) ) )
					{
						return "0";
					}
					if ( str.equalsIgnoreCase( (String) vOptionList.elementAt( vOptionList.size() - 1 ) ) )
					{
						return "1";
					}
				}
			}
		}

		return str;
	}

	/**
	 * A leading "x" is dropped before "List" is appended: "xStatus" and "Status" both give
	 * "StatusList". A null key throws.
	 */
	static public String getOptionListKey(String key)
	{
		String retVal = null;
		if ( key.startsWith( "x" ) )
		{
			retVal = key.substring( 1 ) + "List";
		}
		else
		{
			retVal = key + "List";
		}
		return retVal;
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $"; //$NON-NLS-1$
	}

}
