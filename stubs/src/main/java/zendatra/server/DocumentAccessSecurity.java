/* Stand-in for the host's zendatra.server.DocumentAccessSecurity: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * Document access: the user's privilege (1 read, 2 write, 4 delete, 8 admin) on the document's
 * security group. This host has no per-user or per-role access lists on documents, so entity
 * lists stay empty and grant nothing.
 */
public class DocumentAccessSecurity {
	public Service m_service;

	public List createEntityList() throws DataException, ServiceException {
		return new ArrayList();
	}

	/** Nothing to add: documents carry no entity access lists here. */
	public void populateEntityList(List entities, DataBinder binder, ResultSet rs, boolean isUpdate, boolean fromBinder) throws DataException, ServiceException {
	}

	/** True when an entity of the list grants the user at least the privilege. */
	public boolean hasEntityPrivilege(String user, List entities, int privilege) throws DataException, ServiceException {
		return false;
	}

	/** Groups named in the environment's SpecialAuthGroups (comma-separated). */
	public boolean isSpecialAuthGroup(String group) throws DataException, ServiceException {
		String list = SharedObjects.getEnvironmentValue("SpecialAuthGroups");
		if (list == null || group == null) {
			return false;
		}
		for (String g : list.split(",")) {
			if (g.trim().equalsIgnoreCase(group)) {
				return true;
			}
		}
		return false;
	}

	/** The user's privilege on the document's dSecurityGroup (current row of rs, else the binder); everything without security or without a group (public). */
	public int determineBestPrivilege(Service service, DataBinder binder, ResultSet rs) throws DataException, ServiceException {
		UserData ud = service == null ? null : service.getUserData();
		if (ud == null || !service.getUseSecurity()) {
			return 15;
		}
		String group = null;
		if (rs != null && rs.isRowPresent()) {
			group = rs.getStringValueByName("dSecurityGroup");
		}
		if ((group == null || group.length() == 0) && binder != null) {
			group = binder.getLocal("dSecurityGroup");
		}
		if (group == null || group.length() == 0) {
			return 15;
		}
		return SecurityUtils.determineGroupPrivilege(ud, group);
	}
}
