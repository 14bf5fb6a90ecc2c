/*
 * Adds two service actions that read the current action's first parameter: one parses it as a
 * boolean, with false as the default, and passes it to setSendFile; the other uses it as the
 * download name.
 */
package daldatra;

import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.FileService;

public class HelperFileService extends FileService
{
	public void setSendFile() throws DataException
	{
		setSendFile(StringUtils.convertToBool(m_currentAction.getParamAt(0), false));
	}

	public void setDownloadName() throws DataException
	{
		setDownloadName(m_currentAction.getParamAt(0));
	}

	public static Object idcVersionInfo(Object feedback)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 68177 $";
	}
}
