/* Stand-in for the host's zendatra.shared.TopicInfo: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** A user profile topic: its data (local values and result sets). */
public class TopicInfo {
	public DataBinder m_data = new DataBinder();

	public TopicInfo() {
	}

	/** Makes this topic a copy of the other (its own local values and result sets). */
	public void copy(TopicInfo other) throws DataException, ServiceException {
		DataBinder data = new DataBinder();
		data.setLocalData((Properties) other.m_data.getLocalData().clone());
		for (Enumeration e = other.m_data.getResultSetList(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			DataResultSet rs = new DataResultSet();
			rs.copy(other.m_data.getResultSet(name));
			data.addResultSet(name, rs);
		}
		m_data = data;
	}
}
