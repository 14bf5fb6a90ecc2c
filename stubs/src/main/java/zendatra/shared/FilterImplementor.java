/* Stand-in for the host's zendatra.shared.FilterImplementor: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import zendatra.common.*;
import zendatra.data.*;

/** A filter called at the events it is registered for; 0 lets the event go on, anything else stops it. */
public interface FilterImplementor {
	int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException;
}
