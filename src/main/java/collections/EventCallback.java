package collections;

/**
 * No-op callback; subclasses override onEvent.
 */
public class EventCallback
{
	public void onEvent(Event e)
	{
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
