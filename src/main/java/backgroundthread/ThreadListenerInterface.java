/*
 * Callback a background thread uses to tell its manager it stopped normally or with an error.
 */
package backgroundthread;

import zendatra.common.ServiceException;

public interface ThreadListenerInterface
{
	public void stop();
	public void error(ServiceException e);

	public static final String IDC_VERSION_INFO = "@(#)releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66673 $".replaceAll("@\\(#\\)releaseInfo=","releaseInfo=");
}
