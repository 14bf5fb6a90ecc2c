/* Stand-in for the host's zendatra.server.InternetFunctions: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

public class InternetFunctions {
	/** This host sends no mail: the queued mail (cached object "MailQueue", a List) is logged and dropped. */
	public static void sendMailInQueue(Service service) throws DataException, ServiceException {
		Object queue = service.getCachedObject("MailQueue");
		int count = queue instanceof Collection ? ((Collection) queue).size() : 0;
		ServiceData sd = service.getServiceData();
		Report.info("mail", "no mail sent for service " + (sd == null ? "?" : sd.m_name) + " (" + count + " queued)", null);
		if (queue instanceof Collection) {
			((Collection) queue).clear();
		}
	}
}
