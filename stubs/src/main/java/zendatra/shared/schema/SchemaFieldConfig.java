/* Stand-in for the host's zendatra.shared.schema.SchemaFieldConfig: written from the project's calls (the host itself can't be had). */
package zendatra.shared.schema;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * The schema fields, one row each: the metadata definitions (DocMetaDefinition) and the standard fields
 * with a view as option list (dDocType, dSecurityGroup, dDocAccount).
 */
public class SchemaFieldConfig extends zendatra.data.DataResultSet {
	public static final String[] FIELDS = {"schFieldName", "dType", "dCaption", "dIsOptionList", "dOptionListKey", "dOptionListType"};

	public SchemaFieldConfig() {
		super(FIELDS);
	}

	/** Host-internal: the standard fields followed by the rows of the metadata definitions. */
	public SchemaFieldConfig(DataResultSet metaDefs) {
		super(FIELDS);
		addField("dDocType", "Text", "apTitleDocType", "1", SchemaHelper.VIEW_PREFIX + "docTypes", "choice");
		addField("dSecurityGroup", "Text", "apTitleSecurityGroup", "1", SchemaHelper.VIEW_PREFIX + "SecurityGroups", "choice");
		addField("dDocAccount", "Text", "apTitleAccount", "1", SchemaHelper.VIEW_PREFIX + "DocumentAccounts", "combo");
		if (metaDefs == null) {
			return;
		}
		int[] index = new int[FIELDS.length];
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < FIELDS.length; i++) {
			index[i] = metaDefs.getFieldInfo(i == 0 ? "dName" : FIELDS[i], fi) ? fi.m_index : -1;
		}
		for (boolean more = metaDefs.first(); more; more = metaDefs.next()) {
			Vector row = new Vector();
			for (int i = 0; i < FIELDS.length; i++) {
				String value = index[i] < 0 ? null : metaDefs.getStringValue(index[i]);
				row.addElement(value == null ? "" : value);
			}
			addRow(row);
		}
	}

	private void addField(String name, String type, String caption, String isOptionList, String key, String listType) {
		Vector row = new Vector();
		row.addElement(name);
		row.addElement(type);
		row.addElement(caption);
		row.addElement(isOptionList);
		row.addElement(key);
		row.addElement(listType);
		addRow(row);
	}

	/** The field of that name (a SchemaFieldData), or null. */
	public synchronized Object getData(String name) throws DataException, ServiceException {
		Vector row = name == null ? null : findRow(0, name);
		if (row == null) {
			return null;
		}
		Properties props = new Properties();
		for (int i = 0; i < FIELDS.length && i < row.size(); i++) {
			if (row.elementAt(i) != null) {
				props.put(FIELDS[i], row.elementAt(i));
			}
		}
		return new SchemaFieldData(name, props);
	}
}
