/*
 * MetaCompare describes one criterion on a named meta field and its value. It is either a text
 * compare with an operator and value, a date range with before and after, or an int range with
 * less and greater. The type is undefined (-1) until a set method chooses it. Both ranges and the
 * text value share the m_value1 and m_value2 slots.
 */
package collections;

public class MetaCompare
{
	public final static int TEXT = 0;
	public final static int DATE = 1;
	public final static int INT = 2;

	public MetaCompare (String meta, String value)
	{
		m_meta = meta;
		m_value = value;
	}

	/**
	 * Null or blank arguments leave the earlier operator or value in place, and other arguments
	 * are stored trimmed.
	 */
	public void setStringCompare(String op, String value1)
	{
		m_type = TEXT;

		if ( op != null )
		{
			op = op.trim();
			if ( op.length() != 0 )
			{
				m_op = op;
			}
		}
		if ( value1 != null )
		{
			value1 = value1.trim();
			if ( value1.length() != 0 )
			{
				m_value1 = value1;
			}
		}
	}

	/**
	 * As with the other setters, a blank bound keeps whatever m_value1 or m_value2 already held,
	 * even from a different compare type.
	 */
	public void setDateCompare(String before, String after)
	{
		m_type = DATE;

		if ( before != null )
		{
			before = before.trim();
			if ( before.length() != 0 )
			{
				m_value1 = before;
			}
		}
		if ( after != null )
		{
			after = after.trim();
			if ( after.length() != 0 )
			{
				m_value2 = after;
			}
		}
	}

	public void setIntCompare(String less, String greater)
	{
		m_type = INT;

		if ( less != null )
		{
			less = less.trim();
			if ( less.length() != 0 )
			{
				m_value1 = less;
			}
		}
		if ( greater != null )
		{
			greater = greater.trim();
			if ( greater.length() != 0 )
			{
				m_value2 = greater;
			}
		}
	}

	public boolean isUndefined()
	{
		return (m_type == -1);
	}

	/**
	 * These change only the type and keep the stored values.
	 */
	public void setText()
	{
		m_type = TEXT;
	}
	public void setInt()
	{
		m_type = INT;
	}
	public void setDate()
	{
		m_type = DATE;
	}

	public boolean isText()
	{
		return ( m_type == TEXT );
	}
	public boolean isInt()
	{
		return ( m_type == INT );
	}
	public boolean isDate()
	{
		return ( m_type == DATE );
	}

	public String getName()
	{
		return m_meta;
	}
	public String getValue()
	{
		return m_value;
	}
	public String getOp()
	{
		return m_op;
	}
	/**
	 * getCompare, getCompareLess and getCompareBefore all read the same slot, m_value1.
	 */
	public String getCompare()
	{
		return m_value1;
	}
	public String getCompareLess()
	{
		return m_value1;
	}
	public String getCompareGreater()
	{
		return m_value2;
	}
	public String getCompareBefore()
	{
		return m_value1;
	}
	public String getCompareAfter()
	{
		return m_value2;
	}

	/**
	 * Example: name "a", value "b" with setIntCompare("1","9") gives "Name:a Value:b Type: 2
	 * Less:1 Greater:9".
	 */
	public String toString()
	{
		String str = "Name:" + m_meta + " Value:" + m_value + " Type: " + m_type;
		if ( m_type == TEXT )
		{
			str += " Op:" + m_op + " Compare:" + m_value1;
		}
		if ( m_type == DATE )
		{
			str += " Before:" + m_value1 + " After:" + m_value2;
		}
		if ( m_type == INT )
		{
			str += " Less:" + m_value1 + " Greater:" + m_value2;
		}
		return str;
	}

	String m_meta;
	String m_value;
	int m_type = -1;

	String m_op = null;
	String m_value1 = null;
	String m_value2 = null;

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
