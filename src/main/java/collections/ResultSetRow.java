package collections;

import zendatra.data.ResultSet;

/**
 * Holds one object; contains accepts every result set.
 */
public class ResultSetRow
{
	Object	m_obj;

	public ResultSetRow()
	{
	}

	public void setObject( Object obj )
	{
		m_obj = obj;
	}

	public Object getObject()
	{
		return m_obj;
	}

	/**
	 * Always true in this base class.
	 */
	public boolean contains( ResultSet rs )
	{
		return true;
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
