/*
 * Event is a Vector of string values that carries either a name or a user handler, depending on
 * which constructor built it.
 */
package collections;

import java.util.Vector;

public class Event extends Vector
{
	String	m_name;
	CollectionUserHandler	m_userHandler;

	public Event( String name )
	{
		m_name = name;
	}

	/**
	 * This constructor leaves m_name null, and the name constructor leaves m_userHandler null.
	 */
	public Event( String[] items, CollectionUserHandler theUserHandler )
	{
		m_userHandler = theUserHandler;

		for (int i = 0; i < items.length; ++i)
		{
			this.addElement( items[i] );
		}
	}

	public String getName()
	{
		return m_name;
	}

	public void addValue(String sStr)
	{
		this.addElement( sStr );
	}

	public String getValue(int i)
	{
		// An index past the end gives null, but a negative index still throws from elementAt.
		if ( i >= size() )
		{
			return null;
		}
		return (String) this.elementAt( i );
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 90086 $"; //$NON-NLS-1$
	}

}
