/* Stand-in for the host's zendatra.shared.schema.SchemaHelper: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/** Finds schema views by name or by option list key. */
public class SchemaHelper {
	public static String VIEW_PREFIX = "view://";
	public static String TREE_PREFIX = "tree://";

	public SchemaHelper() {
	}

	/** The view named (with or without the view:// prefix), or the view of that option list; null when there is none. */
	public SchemaViewData getView(String name) throws DataException {
		SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
		if (views == null || name == null || name.startsWith(TREE_PREFIX)) {
			return null;
		}
		try {
			return (SchemaViewData) views.getData(name);
		} catch (ServiceException e) {
			throw new DataException(e.getMessage());
		}
	}
}
