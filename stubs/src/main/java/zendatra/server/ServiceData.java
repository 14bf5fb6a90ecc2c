/* Stand-in for the host's zendatra.server.ServiceData: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.data.*;

/** A service definition: name, class, access level, template, type, subjects, error message and its actions in order. */
public class ServiceData {
	public ServiceData() throws DataException {
	}
	public String m_name;
	public String m_classID;
	public String m_serviceType;
	public int m_accessLevel;
	public Vector m_subjects = new Vector();
	/** Host-internal: the response template and the service-level error message of the definition. */
	public String m_template;
	public String m_errorMsg;
	private Vector m_actions = new Vector();

	public Vector getActionList() throws DataException {
		return m_actions;
	}
}
