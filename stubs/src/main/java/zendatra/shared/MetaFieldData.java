/* Stand-in for the host's zendatra.shared.MetaFieldData: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/**
 * The metadata definitions (the rows of the host table DocMetaDefinition: dName, dType, dCaption,
 * dIsOptionList, dOptionListKey, ...), with the indexes of the columns the project reads.
 */
public class MetaFieldData extends zendatra.data.DataResultSet {
	public int m_nameIndex = -1;
	public int m_typeIndex = -1;
	public int m_captionIndex = -1;
	public int m_isOptionListIndex = -1;
	public int m_optionsListKeyIndex = -1;

	public MetaFieldData() {
	}

	/** Copies the rows and works out the column indexes. */
	@Override
	public void copy(ResultSet rs) {
		super.copy(rs);
		initIndexes();
	}

	/** Copies the rows and works out the column indexes. */
	@Override
	public void copyEx(ResultSet rs, int maxRows, boolean fromStart) {
		super.copyEx(rs, maxRows, fromStart);
		initIndexes();
	}

	/** Host-internal: works out the column indexes from the fields. */
	public void initIndexes() {
		m_nameIndex = SharedLoader.fieldIndex(this, "dName");
		m_typeIndex = SharedLoader.fieldIndex(this, "dType");
		m_captionIndex = SharedLoader.fieldIndex(this, "dCaption");
		m_isOptionListIndex = SharedLoader.fieldIndex(this, "dIsOptionList");
		m_optionsListKeyIndex = SharedLoader.fieldIndex(this, "dOptionListKey");
	}

	/** The field name of the current row. */
	public String getName() {
		return m_nameIndex < 0 || !isRowPresent() ? null : getStringValue(m_nameIndex);
	}

	/**
	 * Whether the value is in the option list (compared ignoring case); if so casedValue[0] gets the list's
	 * spelling of it. False when there is no such list.
	 */
	public boolean isValueInOptionListEx(String listKey, String value, String[] casedValue) throws DataException, ServiceException {
		Vector options = SharedObjects.getOptList(listKey);
		if (options == null || value == null) {
			return false;
		}
		String found = null;
		for (int i = 0; i < options.size(); i++) {
			String option = (String) options.elementAt(i);
			if (value.equals(option)) {
				found = option;
				break;
			}
			if (found == null && value.equalsIgnoreCase(option)) {
				found = option;
			}
		}
		if (found != null && casedValue != null && casedValue.length > 0) {
			casedValue[0] = found;
		}
		return found != null;
	}

	/**
	 * Compares the definitions with the columns (fields) of a result set, e.g. a table's column list:
	 * definitions without a column go to add, those whose column has another type to change, and columns
	 * without a definition (the table's own d* columns too) to delete. Elements are FieldInfo.
	 */
	public synchronized void createDiffList(ResultSet columns, Vector add, Vector change, Vector delete) throws DataException {
		int numFields = columns.getNumFields();
		FieldInfo[] existing = new FieldInfo[numFields];
		for (int i = 0; i < numFields; i++) {
			existing[i] = new FieldInfo();
			columns.getIndexFieldInfo(i, existing[i]);
		}
		Set<String> defined = new HashSet<>();
		for (boolean more = first(); more; more = next()) {
			String name = getStringValue(m_nameIndex);
			defined.add(name.toLowerCase());
			FieldInfo wanted = MetaFieldUtils.createFieldInfo(name, m_typeIndex < 0 ? null : getStringValue(m_typeIndex));
			FieldInfo column = null;
			for (FieldInfo fi : existing) {
				if (fi.m_name.equalsIgnoreCase(name)) {
					column = fi;
					break;
				}
			}
			if (column == null) {
				add.addElement(wanted);
			} else if (column.m_type != wanted.m_type) {
				change.addElement(wanted);
			}
		}
		for (FieldInfo fi : existing) {
			if (!defined.contains(fi.m_name.toLowerCase())) {
				delete.addElement(fi);
			}
		}
	}
}
