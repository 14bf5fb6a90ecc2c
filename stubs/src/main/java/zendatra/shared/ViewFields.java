/* Stand-in for the host's zendatra.shared.ViewFields: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;

/** The fields of a view of documents (FieldDef elements), captions localized for the context. */
public class ViewFields {
	/** The standard document fields a user fills in, with their caption keys. */
	static final String[][] STANDARD_DOC_FIELDS = {{"dDocName", "apTitleDocName"}, {"dDocTitle", "apTitleDocTitle"},
		{"dDocAuthor", "apTitleDocAuthor"}, {"dDocType", "apTitleDocType"}, {"dSecurityGroup", "apTitleSecurityGroup"},
		{"dDocAccount", "apTitleAccount"}, {"dRevLabel", "apTitleRevision"}, {"dInDate", "apTitleInDate"},
		{"dOutDate", "apTitleOutDate"}};

	public Vector m_viewFields = new Vector();
	protected ExecutionContext m_cxt;

	public ViewFields(ExecutionContext cxt) {
		m_cxt = cxt;
	}

	/** Adds the standard document fields (dDocAccount only when UseAccounts is on). */
	public void addStandardDocFields() throws DataException, ServiceException {
		boolean useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
		for (String[] field : STANDARD_DOC_FIELDS) {
			if (field[0].equals("dDocAccount") && !useAccounts) {
				continue;
			}
			FieldDef def = new FieldDef();
			def.m_name = field[0];
			String caption = LocaleResources.getString(field[1], m_cxt);
			def.m_caption = caption == null ? field[1] : caption;
			m_viewFields.addElement(def);
		}
	}
}
