/* Stand-in for the host's zendatra.server.BinderPreservation: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/**
 * What of a binder is kept when it is saved and restored: the parts ("environment", "localdata",
 * "resultSets"), and which locals and result sets by name. An empty set means no restriction.
 * Getters return copies.
 */
public class BinderPreservation {
	public BinderPreservation() {
	}
	private final Set m_preserves = new HashSet();
	private final Set m_locals = new HashSet();
	private final Set m_resultSets = new HashSet();

	/** A comma-separated list of parts; "localdata:a|b" and "resultSets:x|y" also name the entries kept. */
	public void setPreserves(String list) throws DataException, ServiceException {
		m_preserves.clear();
		m_locals.clear();
		m_resultSets.clear();
		if (list == null) {
			return;
		}
		for (String item : list.split(",")) {
			item = item.trim();
			if (item.length() == 0) {
				continue;
			}
			int colon = item.indexOf(':');
			String part = colon < 0 ? item : item.substring(0, colon);
			m_preserves.add(part);
			if (colon >= 0) {
				Set names = part.equals("localdata") ? m_locals : part.equals("resultSets") ? m_resultSets : null;
				if (names != null) {
					for (String n : item.substring(colon + 1).split("\\|")) {
						if (n.trim().length() > 0) {
							names.add(n.trim());
						}
					}
				}
			}
		}
	}

	public Set getPreserves() throws ServiceException {
		return new HashSet(m_preserves);
	}

	public Set getPreserveLocals() throws ServiceException {
		return new HashSet(m_locals);
	}

	public Set getPreserveResultSets() throws ServiceException {
		return new HashSet(m_resultSets);
	}
}
