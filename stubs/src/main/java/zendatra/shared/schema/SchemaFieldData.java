/* Stand-in for the host's zendatra.shared.schema.SchemaFieldData: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** One schema field: the values of its SchemaFieldConfig row. */
public class SchemaFieldData {
	public String m_name;
	protected Properties m_props;

	/** Host-internal: a field with the values of its row. */
	public SchemaFieldData(String name, Properties props) {
		m_name = name;
		m_props = props;
	}

	/** The field's value for the key, null when it has none. */
	public String get(String key) throws DataException, ServiceException {
		return m_props.getProperty(key);
	}
	/** The field's value for the key, the default when it has none or an empty one. */
	public String get(String key, String dflt) throws DataException, ServiceException {
		String value = m_props.getProperty(key);
		return value == null || value.length() == 0 ? dflt : value;
	}
}
