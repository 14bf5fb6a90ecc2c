/* Stand-in for the host's metadata administration services: written from the project's calls (UPDATE_OPTION_LIST) and the design filters it hooks (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * The host's services that change the metadata model: an option list (UPDATE_OPTION_LIST) and a
 * field definition (UPDATE_META_FIELD), which raises the database design events once the DocMeta
 * table has its column.
 */
public class MetaService extends zendatra.server.Service {
	/** Action of UPDATE_OPTION_LIST: the option list dKey becomes the lines of OptionListString, in order. */
	public void updateOptionList() throws DataException, ServiceException {
		String key = m_binder.getLocal("dKey");
		if (key == null || key.trim().length() == 0) {
			createServiceException(null, LocaleUtils.encodeMessage("csRequiredFieldMissing", null, "dKey"));
		}
		Vector options = new Vector();
		String text = m_binder.getLocal("OptionListString");
		for (String line : (text == null ? "" : text).split("\n")) {
			line = line.trim();
			if (line.length() > 0 && !options.contains(line)) {
				options.addElement(line);
			}
		}
		m_workspace.execute("DoptionList", m_binder);
		for (int i = 0; i < options.size(); i++) {
			Properties row = new Properties();
			row.put("dKey", key);
			row.put("dOption", options.elementAt(i));
			row.put("dOrder", String.valueOf(i + 1));
			m_workspace.execute("IoptionList", new PropParameters(row));
		}
		SharedObjects.putOptList(key, options);
	}

	/**
	 * Action of UPDATE_META_FIELD: adds the field dName, or changes its definition, from the request's
	 * DocMetaDefinition values (dType, dCaption, dIsOptionList, dOptionListKey, dDefaultValue, ...) and
	 * adds its DocMeta column; then raises updateDatabaseDesign and postDatabaseStep. A field keeps its type.
	 */
	public void updateMetaField() throws DataException, ServiceException {
		String name = m_binder.getLocal("dName");
		if (name == null || !name.matches("x[A-Za-z0-9_]+")) {
			createServiceException(null, LocaleUtils.encodeMessage("csMetaFieldNameInvalid", null, name));
		}
		String type = m_binder.getLocal("dType");
		ResultSet def = m_workspace.createResultSet("Qmetadef", m_binder);
		if (def != null && def.first() && type != null && !sameType(type, ResultSetUtils.getValue(def, "dType"))) {
			createServiceException(null, LocaleUtils.encodeMessage("csMetaFieldTypeFixed", null, name, ResultSetUtils.getValue(def, "dType")));
		}
		MetaFieldUtils.updateMetaDataFromProps(m_workspace, this, (Properties) m_binder.getLocalData().clone(), name, !MetaFieldUtils.hasDocMetaDef(name));
		PluginFilters.filter("updateDatabaseDesign", m_workspace, m_binder, this);
		PluginFilters.filter("postDatabaseStep", m_workspace, m_binder, this);
	}

	private static boolean sameType(String a, String b) {
		a = a.equalsIgnoreCase("integer") ? "int" : a;
		b = b == null ? "text" : b.equalsIgnoreCase("integer") ? "int" : b;
		return a.equalsIgnoreCase(b);
	}
}
