/* Stand-in for the host's zendatra.server.UserProfileManager: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** A user's profile: named topics (binders) kept under the data directory. */
public class UserProfileManager {
	private final UserData m_userData;
	private UserProfileEditor m_editor;

	public UserProfileManager(UserData userData, Workspace ws, ExecutionContext cxt) throws DataException, ServiceException {
		m_userData = userData;
	}

	public void init() throws DataException, ServiceException {
		if (m_userData == null || m_userData.m_name == null) {
			throw new ServiceException(LocaleUtils.encodeMessage("csMustNotBeAnonymous", null));
		}
		m_editor = new UserProfileEditor(m_userData.m_name);
	}

	public UserProfileEditor getProfileEditor() throws DataException, ServiceException {
		if (m_editor == null) {
			init();
		}
		return m_editor;
	}
}
