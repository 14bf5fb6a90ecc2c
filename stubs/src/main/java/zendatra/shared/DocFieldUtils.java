/* Stand-in for the host's zendatra.shared.DocFieldUtils: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import zendatra.common.*;
import zendatra.data.*;

/** Field types of the document fields. */
public class DocFieldUtils {
	/** The standard document date fields. */
	static final String[] DATE_FIELDS = {"dCreateDate", "dInDate", "dOutDate", "dReleaseDate", "dDocCreatedDate",
		"dDocLastModifiedDate"};

	/** Marks the document date fields (the standard ones and the Date metadata fields) as "date" in the binder. */
	public static void setFieldTypes(DataBinder binder) throws DataException, ServiceException {
		for (String field : DATE_FIELDS) {
			binder.setFieldType(field, "date");
		}
		DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
		if (defs == null) {
			return;
		}
		synchronized (defs) {
			int nameIndex = SharedLoader.fieldIndex(defs, "dName");
			int typeIndex = SharedLoader.fieldIndex(defs, "dType");
			for (boolean more = defs.first(); more && nameIndex >= 0 && typeIndex >= 0; more = defs.next()) {
				if ("date".equalsIgnoreCase(defs.getStringValue(typeIndex))) {
					binder.setFieldType(defs.getStringValue(nameIndex), "date");
				}
			}
		}
	}
}
