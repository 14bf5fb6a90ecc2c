/* Stand-in for the host's zendatra.shared.schema.SchemaSecurityFilter: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import zendatra.shared.*;

/**
 * Keeps the values of a view that a user may see: of the SecurityGroups view the groups the user can read;
 * the values of other views are all allowed. With no user nothing is filtered.
 */
public class SchemaSecurityFilter {
	protected UserData m_userData;

	/** Host-internal: a filter that lets everything through. */
	public SchemaSecurityFilter() {
	}

	/** Host-internal: a filter for that user (null: no filtering). */
	public SchemaSecurityFilter(UserData userData) {
		m_userData = userData;
	}

	/** Host-internal: whether the user may see that value of the view. */
	public boolean allows(String viewName, String value) {
		if (m_userData == null || !"SecurityGroups".equals(viewName)) {
			return true;
		}
		return (SecurityUtils.determineGroupPrivilege(m_userData, value) & 1) != 0;
	}
}
