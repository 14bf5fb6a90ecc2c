/* Stand-in for the host's zendatra.server.schema.SchemaUtils: written from the project's calls (the host itself can't be had). */
package zendatra.server.schema;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.server.*;
import zendatra.shared.*;
import zendatra.shared.schema.*;

public class SchemaUtils {
	public SchemaUtils() {
	}

	/** The filter of a view's values for the context's user (the service's user, else the cached "UserData"). */
	public SchemaSecurityFilter getSecurityImplementor(SchemaViewData view, ExecutionContext cxt) throws DataException, ServiceException {
		UserData ud = null;
		if (cxt instanceof Service) {
			ud = ((Service) cxt).getUserData();
		}
		if (ud == null && cxt != null && cxt.getCachedObject("UserData") instanceof UserData) {
			ud = (UserData) cxt.getCachedObject("UserData");
		}
		return new SchemaSecurityFilter(ud);
	}
}
