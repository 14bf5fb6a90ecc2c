/* Stand-in for the host's zendatra.shared.schema.SchemaViewConfig: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * The schema views, one row each: schViewName, schViewType (table: rows of the table schSource;
 * optionList: the option list schSource; values: the fixed list schSource, "internal=label,..."),
 * schInternalColumn (the stored value) and schLabelColumn (the displayed value).
 */
public class SchemaViewConfig extends zendatra.data.DataResultSet {
	public static final String[] FIELDS = {"schViewName", "schViewType", "schSource", "schInternalColumn", "schLabelColumn"};

	public SchemaViewConfig() {
		super(FIELDS);
	}

	/** Host-internal: adds a view. */
	public void addView(String name, String type, String source, String internalColumn, String labelColumn) {
		Vector row = new Vector();
		row.addElement(name);
		row.addElement(type);
		row.addElement(source);
		row.addElement(internalColumn);
		row.addElement(labelColumn);
		addRow(row);
	}

	/**
	 * The view of that name (a SchemaViewData), or null. Besides the rows, the key of an option list is a view of it.
	 */
	public Object getData(String name) throws DataException, ServiceException {
		if (name == null) {
			return null;
		}
		if (name.startsWith(SchemaHelper.VIEW_PREFIX)) {
			name = name.substring(SchemaHelper.VIEW_PREFIX.length());
		}
		Properties props = null;
		synchronized (this) {
			Vector row = findRow(0, name);
			if (row != null) {
				props = new Properties();
				for (int i = 0; i < FIELDS.length && i < row.size(); i++) {
					if (row.elementAt(i) != null) {
						props.put(FIELDS[i], row.elementAt(i));
					}
				}
			}
		}
		if (props == null) {
			if (SharedObjects.getOptList(name) != null) {
				props = viewProps(name, "optionList", name, "dOption", "dOption");
			} else {
				return null;
			}
		}
		return new SchemaViewData(name, props);
	}

	private static Properties viewProps(String name, String type, String source, String internalColumn, String labelColumn) {
		Properties props = new Properties();
		props.put("schViewName", name);
		props.put("schViewType", type);
		props.put("schSource", source);
		props.put("schInternalColumn", internalColumn);
		props.put("schLabelColumn", labelColumn);
		return props;
	}
}
