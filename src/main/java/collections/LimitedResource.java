/*
 * LimitedResource is a fixed pool of objects made with the type's no-argument constructor.
 * getResource blocks until an object is free and removes it, and release puts it back and wakes
 * one waiter.
 */
package collections;

import java.util.Vector;

public class LimitedResource
{
	Vector pool;
	public LimitedResource(int nInstances, Class type )
	{
		pool = new Vector();
		try
		{
			// If any instantiation fails, the loop stops and the pool keeps only the objects
			// already made.
			for( int i = 0; i < nInstances; i++ )
				pool.addElement( type.newInstance() );
		} catch(Exception e){}
	}
	public synchronized Object getResource()
	{
		while( pool.size() == 0 )
		{
			// An interrupt does not end the wait, because the loop checks the pool size again.
			try { wait(); } catch(InterruptedException e){}
		}
		Object obj = pool.firstElement();
		pool.removeElement( obj );
		return obj;
	}
	public synchronized void release( Object obj )
	{
		if( obj == null )
			return;
		pool.addElement( obj );
		notify();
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
