/* Stand-in for the host's zendatra.shared.Users: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/**
 * The users (the rows of the host table Users) and the loading of one user's data: the Users row as
 * attributes, roles from UserRoles (dName, dRoleName), group rights from RoleDefinition (dRoleName,
 * dGroupName, dPrivilege).
 */
public class Users extends zendatra.data.DataResultSet {
	public Users() {
	}

	/** True: a user's attributes are read from the database each time the user's data is asked for. */
	public boolean isAllLocalAttributesLoaded() throws DataException, ServiceException {
		return true;
	}

	/** The data of that user, null when there is no such user. */
	public UserData getLocalUserData(String name) throws DataException, ServiceException {
		Workspace ws = SharedLoader.getSystemWorkspace();
		if (ws == null) {
			throw new DataException("No system database.");
		}
		return loadUser(ws, name);
	}

	/** Host-internal: reads the user's data, null when the Users table has no such user. */
	public static UserData loadUser(Workspace ws, String name) throws DataException {
		if (name == null) {
			return null;
		}
		SharedLoader.addQuery(ws, "Qshared.user", "SELECT * FROM Users WHERE dName=?", "dName varchar");
		SharedLoader.addQuery(ws, "Qshared.userRoles", "SELECT dRoleName FROM UserRoles WHERE dName=?", "dName varchar");
		SharedLoader.addQuery(ws, "Qshared.roleRights", "SELECT dGroupName, dPrivilege FROM RoleDefinition WHERE dRoleName=?",
			"dRoleName varchar");
		Properties args = new Properties();
		args.put("dName", name);
		ResultSet rs = ws.createResultSet("Qshared.user", new PropParameters(args));
		if (rs == null || !rs.first()) {
			return null;
		}
		UserData user = new UserData(name);
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < rs.getNumFields(); i++) {
			rs.getIndexFieldInfo(i, fi);
			String value = rs.getStringValue(i);
			if (value != null) {
				user.m_attributes.put(fi.m_name, value);
			}
		}
		ResultSet roles = ws.createResultSet("Qshared.userRoles", new PropParameters(args));
		for (boolean more = roles.first(); more; more = roles.next()) {
			user.m_roles.addElement(roles.getStringValue(0));
		}
		for (int r = 0; r < user.m_roles.size(); r++) {
			Properties roleArgs = new Properties();
			roleArgs.put("dRoleName", user.m_roles.elementAt(r));
			ResultSet rights = ws.createResultSet("Qshared.roleRights", new PropParameters(roleArgs));
			for (boolean more = rights.first(); more; more = rights.next()) {
				String group = rights.getStringValue(0).toLowerCase();
				Integer had = (Integer) user.m_groupPrivileges.get(group);
				int privilege = parsePrivilege(rights.getStringValue(1)) | (had == null ? 0 : had.intValue());
				user.m_groupPrivileges.put(group, Integer.valueOf(privilege));
			}
		}
		return user;
	}

	/** Rights bits from a number, or from the letters R, W, D, A. */
	private static int parsePrivilege(String value) {
		if (value == null) {
			return 0;
		}
		value = value.trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			String letters = value.toUpperCase();
			return (letters.indexOf('R') >= 0 ? 1 : 0) | (letters.indexOf('W') >= 0 ? 2 : 0) | (letters.indexOf('D') >= 0 ? 4 : 0)
				| (letters.indexOf('A') >= 0 ? 8 : 0);
		}
	}
}
