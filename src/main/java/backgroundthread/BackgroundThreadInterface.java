package backgroundthread;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.server.Service;

import java.util.Date;

public interface BackgroundThreadInterface
{
	/**
	 * Name and position of the step being worked on at the time of the call.
	 */
	public interface Step
	{
		public String getName();
		public int getPosition();
	}

	/**
	 * Called by BackgroundThreadManager.add after addThreadListener, so the listener is in place
	 * before any work starts.
	 */
	public void init();
	public Step getCurrentStep();
	public ResultSet getSteps();
	/**
	 * return status to the user as to whether the process is still running or has completed successfully.
	 * there is no way to cancel the service from this interface
	 */
	public boolean isFinished();

	public void addThreadListener(ThreadListenerInterface tl);

	/**
	 * the server will call this method when this thread is asked for status; it doesn't allow access to the real running service
	 */
	public void checkSecurity(Service service) throws ServiceException, DataException;

	/**
	 * this optional method gives a generic plugin that has no information about the background-thread's data locations, its
	 * 	last modified time
	 */
	public Date getLastUpdate();

	/**
	 * a plugin might give out additional information as well to a plugin
	 */
	public DataBinder getDataBinder();

	public static final String IDC_VERSION_INFO = "@(#)releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66673 $".replaceAll("@\\(#\\)releaseInfo=","releaseInfo=");
}
