/* Stand-in for the host's zendatra.shared.SecurityUtils: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

/** Rights checks on a user's data. The admin role has all rights. */
public class SecurityUtils {
	/** Whether the user has the role; an admin counts as having every role. */
	public static boolean isUserOfRole(UserData user, String role) {
		if (user == null || role == null) {
			return false;
		}
		return user.hasRole("admin") || user.hasRole(role);
	}

	/** The rights bits (1 read, 2 write, 4 delete, 8 admin) the user's roles give on the security group. */
	public static int determineGroupPrivilege(UserData user, String group) {
		if (user == null || group == null) {
			return 0;
		}
		if (user.hasRole("admin")) {
			return 15;
		}
		Integer privilege = (Integer) user.m_groupPrivileges.get(group.toLowerCase());
		return privilege == null ? 0 : privilege.intValue();
	}
}
