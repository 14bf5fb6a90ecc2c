/*
 * Meta holds the name, caption, type and modifiable flag of a metadata field. init sets all four
 * and can be called after the no-argument constructor to fill an empty instance.
 */
package collections;

public class Meta
{
	String	m_strName;
	String	m_strCaption;
	String	m_strType;
	boolean	m_bModifyable;

	public Meta()
	{
	}

	public Meta(String strName, String strCaption, String strType, boolean bModifyable)
	{
		init( strName, strCaption, strType, bModifyable );
	}

	public void init(String strName, String strCaption, String strType, boolean bModifyable)
	{
		m_strName = strName;
		m_strCaption = strCaption;
		m_strType = strType;
		m_bModifyable = bModifyable;
	}

	String getName()
	{
		return m_strName;
	}
	String getCaption()
	{
		return m_strCaption;
	}
	String getType()
	{
		return m_strType;
	}
	boolean getModifyable()
	{
		return m_bModifyable;
	}

	/**
	 * The comparison ignores case. The argument must be non-null, while a null stored type simply
	 * gives false.
	 */
	boolean isType(String type)
	{
		return type.equalsIgnoreCase( getType() );
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 90867 $"; //$NON-NLS-1$
	}

}
