/* Stand-in for the host's zendatra.shared.SharedPageMergerData: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** Data of the pages the server builds: the result templates (shared table ResultTemplates, one row per template, column name). */
public class SharedPageMergerData {
	/** Puts the values of the named result template's row (but its name) into the properties. */
	public static void loadResultTemplateData(String name, Properties props) throws DataException, ServiceException {
		DataResultSet templates = SharedObjects.getTable("ResultTemplates");
		if (templates == null) {
			throw new DataException(LocaleUtils.encodeMessage("csResultTemplateNotFound", null, name));
		}
		synchronized (templates) {
			int nameIndex = SharedLoader.fieldIndex(templates, "name");
			for (boolean more = templates.first(); more && nameIndex >= 0; more = templates.next()) {
				if (name != null && name.equals(templates.getStringValue(nameIndex))) {
					FieldInfo fi = new FieldInfo();
					for (int i = 0; i < templates.getNumFields(); i++) {
						templates.getIndexFieldInfo(i, fi);
						String value = templates.getStringValue(i);
						if (value != null && i != nameIndex) {
							props.put(fi.m_name, value);
						}
					}
					return;
				}
			}
		}
		throw new DataException(LocaleUtils.encodeMessage("csResultTemplateNotFound", null, name));
	}
}
