/* Stand-in for the host's zendatra.shared.UserData: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** A user: name, attributes (the Users row), roles, the rights the roles give on security groups, profile topics. */
public class UserData {
	public String m_name;
	/** Host-internal: the columns of the user's Users row. */
	public Properties m_attributes = new Properties();
	/** Host-internal: the user's role names. */
	public Vector m_roles = new Vector();
	/** Host-internal: security group (lower case) to the Integer of rights bits (1 read, 2 write, 4 delete, 8 admin). */
	public Map m_groupPrivileges = new HashMap();
	protected Map m_topics = new HashMap();

	public UserData() {
	}

	/** Host-internal. */
	public UserData(String name) {
		m_name = name;
	}

	/** Host-internal: whether the user has that role (ignoring case). */
	public boolean hasRole(String role) {
		for (int i = 0; i < m_roles.size(); i++) {
			if (((String) m_roles.elementAt(i)).equalsIgnoreCase(role)) {
				return true;
			}
		}
		return false;
	}

	/** The profile topic of that name loaded for the user, null when there is none. */
	public synchronized TopicInfo getTopicInfo(String topic) throws DataException, ServiceException {
		return (TopicInfo) m_topics.get(topic);
	}

	/** Host-internal: keeps (with null: drops) a profile topic of the user. */
	public synchronized void putTopicInfo(String topic, TopicInfo info) {
		if (info == null) {
			m_topics.remove(topic);
		} else {
			m_topics.put(topic, info);
		}
	}
}
