package collections;

import daldatra.HelperUtils;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.PageMerger;
import zendatra.server.SearchService;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class CollectionSearchHandler extends CollectionMetaHandler
{
	// default FROM clauses for the content queries
	private final static String fromClauseTableString = "FROM Documents,DocMeta,Revisions,RevClasses";
	private final static String getAllContentMatchingFromClause = " FROM Revisions R1,Documents,DocMeta,RevClasses WHERE ";

	/**
	 * Reads the CollectionReleasedOnly setting.
	 *
	 * @return true if only released content should be shown, else false.
	 */
	protected static boolean isReleasedOnly()
	{
		return SharedObjects.getEnvValueAsBoolean("CollectionReleasedOnly", false);
	}

	protected static ResultSet filterCurrent(ResultSet rs, Properties p,
		boolean bAnyState) throws DataException, ServiceException
	{
		DataBinder db = new DataBinder();
		db.setLocalData(p);
		DataBinder[] nomatches = null;
		// Unless bAnyState is set, rows with dStatus EXPIRED or DELETE are listed as non-matches
		// for the filter.
		if (!bAnyState)
		{
			nomatches = new DataBinder[2];
			DataBinder nomatch = new DataBinder();
			nomatch.putLocal("dStatus", "EXPIRED");
			nomatches[0] = nomatch;
			nomatch = new DataBinder();
			nomatch.putLocal("dStatus", "DELETE");
			nomatches[1] = nomatch;
		}
		ResultSetFilter rsf = new ResultSetFilter(rs, "dDocName", "dID");
		return rsf.filter(db, nomatches);
	}

	protected boolean allMetaSpecified() throws ServiceException, DataException
	{
		return false;
	}

	protected int getMaxContentPerCollectionAllowed() throws ServiceException,
		DataException
	{
		return 0;
	}

	private String getFromClause()
	{
		return fromClauseTableString;
	}

	private String getWhereClause(boolean isWebView)
	{
		String where = "Documents.dID=Revisions.dID "
			+ "AND Documents.dID=DocMeta.dID "
			+ "AND RevClasses.dRevClassID=Revisions.dRevClassID";
		// Web view selects the web-format, non-primary rows. Otherwise the primary, non-web-format
		// rows are selected.
		if (isWebView)
		{
			where += " AND dIsWebFormat<>0 AND dIsPrimary=0";
		}
		else
		{
			where += " AND dIsWebFormat=0 AND dIsPrimary<>0";
		}
		return where;
	}

	// get the possible fields that can be selected
	private String getPossibleFields() throws ServiceException, DataException
	{
		String possible = "Documents.dID";
		possible += ",dRevisionID";
		possible += ",dWebExtension";
		possible += ",dRendition1";
		possible += ",dRendition1";
		possible += ",dDocCreatedDate";
		possible += ",dDocCreator";
		possible += ",dDocLastModifiedDate";
		possible += ",dDocLastModifier";
		possible += ",dDocOwner";
		possible += ",dDocFunction";

		Vector meta = getAllMeta();
		for (int i = 0; i < meta.size(); i++)
		{
			possible += ", ";
			String key = ((Meta) meta.elementAt(i)).getName();
			// These two columns are qualified with Revisions to keep them unambiguous across the
			// joined tables. getAllContentMatching relies on the prefix to rewrite them to R1.
			if (key.equalsIgnoreCase("dRevClassID")
				|| key.equalsIgnoreCase("dDocName") )
			{
				key = "Revisions." + key;
			}
			possible += key;
		}

		return possible;
	}

	// verify that we can access the given field
	private void verifyFields(String fields) throws ServiceException,
		DataException
	{
		// check that we only have one field
		if (fields.indexOf(',') != -1)
		{
			m_service.createServiceException(null, "!csCollectionTooManyFields");
		}

		String field = fields.trim();

		// make sure that we have a valid field
		Vector meta = getAllMeta();
		boolean found = false;
		for (int i = 0; i < meta.size(); i++)
		{
			if (((Meta) meta.elementAt(i)).getName().equalsIgnoreCase(field))
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			m_service.createServiceException(null,LocaleUtils.encodeMessage("csCollectionFieldNotDefined",null,field));
		}
	}

	protected String getCriteria(Workspace ws, Properties criteria)
		throws ServiceException, DataException
	{
		return getCriteria(ws, criteria, null, null);
	}

	// normalise a numeric value for use in a query
	private static String toNumber(String value)
	{
		return String.valueOf(Long.parseLong(value.trim()));
	}

	// check that an order by value is a list of column names with optional directions
	private static boolean isColumnList(String value)
	{
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			if (!parts[i].trim().matches("[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?"))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Get upper case
	 */
	protected String getUpper(String key, boolean isTamino)
		throws ServiceException, DataException
	{
		// ignore preserve case if original name, which is a file
		int nIndex = key.lastIndexOf('.');
		// Only the part after the last dot is compared. "Revisions.dOriginalName" gives
		// "upper(Revisions.dOriginalName)".
		String strSubKey = nIndex == -1 ? key : key.substring(nIndex + 1);

		if (strSubKey.equals("dOriginalName"))
		{
			return "upper(" + key + ")";
		}

		// preserve case only applies outside tamino
		else if (SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false) && !isTamino)
		{
			// Under preserve case, columns listed as upper-case columns are compared as stored.
			// All other columns are wrapped in upper().
			Set upperCaseColumns = HelperUtils.getUpperCaseColumns();
			// return actual key name otherwise upercased version
			if (upperCaseColumns != null && upperCaseColumns.contains(strSubKey))
			{
				return key;
			}
			else
			{
				return "upper(" + key + ")";
			}
		}
		else
		{
			return key;
		}
	}

	/**
	 * v can be a table of variables
	 */
	protected String getCriteria(Workspace ws, Properties criteria, Vector v,
		Vector type) throws ServiceException, DataException
	{
		String notEquals = "notEquals";
		String dateGE, dateLE;
		String numberGE, numberLE;
		String hasAsWord;
		String beginsWith;
		String endsWith;
		String hasAsSubstring;
		String notHasAsSubstring;

		// operator names depend on the significant version
		if (CollectionHelper.getSignificantVersion() <= 6)
		{
			dateGE = "After";
			dateLE = "Before";
			numberGE = "GreaterEqual";
			numberLE = "LessEqual";
			hasAsWord = "Contains";
			beginsWith = "Starts";
			endsWith = "Ends";
			hasAsSubstring = "Substring";
			notHasAsSubstring = "notHasAsSubstring";
		}
		else
		{
			dateGE = "dateGE";
			dateLE = "dateLE";
			numberGE = "numberGE";
			numberLE = "numberLE";
			hasAsWord = "hasAsWord";
			beginsWith = "beginsWith";
			endsWith = "endsWith";
			hasAsSubstring = "hasAsSubstring";
			notHasAsSubstring = "notHasAsSubstring";
		}

		String whereClause = "";
		Enumeration e = criteria.propertyNames();

		// special tamino handling
		boolean isTamino = ((ws instanceof JdbcWorkspace)) ? ((JdbcWorkspace) ws)
			.getManager().isTamino() : false;
		// special Oracle handling
		boolean isOracle = (ws instanceof JdbcWorkspace) ? ((JdbcWorkspace) ws)
			.getManager().isOracle() : false;
		// different strUpper depending on preserve case
		while (e.hasMoreElements())
		{
			String strUpper = "upper";

			// Values are wrapped in upper() only when DatabasePreserveCase is on and the database
			// is not Tamino. dOriginalName is always uppercased.
			if (!SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false) || isTamino)
			{
				strUpper = "";
			}

			String key = (String) e.nextElement();
			// file name never preserved
			if (key.equals("dOriginalName"))
			{
				strUpper = "upper";
			}

			String tKey;
			if (v == null)
			{
				tKey = getTableOfColumn(key);
			}
			else
			{
				tKey = getTableOfColumn(key, v);
			}

			String option = criteria.getProperty(key);
			if (option != null)
			{
				String wildcards = SharedObjects.getEnvironmentValue("DatabaseWildcards");
				// DatabaseWildcards must hold at least two characters. The first is the
				// multi-character wildcard and the second the single-character one.
				char multi = wildcards.charAt(0), single = wildcards
					.charAt(1);
				if (isOfType(key, type, 6)
					|| isOfType(key, "bigtext") || isOfType(key, "text")
					|| isOfType(key, "memo"))
				{
					option = CollectionHelper.replace(option, "'", "''");
				}

				// Criteria are joined with AND. Each one is wrapped in parentheses, opened here
				// and closed at the end of the loop.
				if (whereClause.length() != 0)
				{
					whereClause += " AND";
				}
				whereClause += " (";

				if (isOfType(key, type, 6)
					|| isOfType(key, "bigtext") || isOfType(key, "text")
					|| isOfType(key, "memo"))
				{
					String op = m_binder.getLocal("op" + key);
					String compare;
					// Without an op parameter, the criterion is an exact match on the option
					// value. An empty option matches an empty string or null.
					if (op != null)
					{
						compare = m_binder.getLocal("compare" + key);
						if (compare == null)
						{
							compare = m_binder.getLocal(key);
						}
						compare = evaluateScript(compare);
						if (op.equalsIgnoreCase(hasAsSubstring)
							|| op.equalsIgnoreCase(beginsWith)
							|| op.equalsIgnoreCase(endsWith)
							|| op.equalsIgnoreCase(hasAsWord)
							|| op
								.equalsIgnoreCase(notHasAsSubstring))
						{
							if (isOracle)
							{
								// 2 backslashes are required for Oracle in
								// order to escape a wild card within a like
								// predicate
								compare = CollectionHelper.replace(compare, "\\", "\\\\");
							}
							else
							{
								// The bracket is escaped first. If it came after the wildcards,
								// the brackets added around them would be escaped again. With
								// wildcards "%_", the value "50%" becomes "50[%]".
								compare = CollectionHelper.replace(compare, "[",
									"[[]");
								compare = CollectionHelper.replace(compare,
									String.valueOf(multi), "[" + multi + "]");
								compare = CollectionHelper.replace(compare,
									String.valueOf(single), "[" + single + "]");
							}
						}
						// Quotes are doubled after the LIKE escaping, so that "O'Neil" becomes
						// "O''Neil" inside the literal.
						compare = CollectionHelper.replace(compare, "'", "''");
						String prefix = (op.equalsIgnoreCase(notHasAsSubstring)
							|| op.equalsIgnoreCase(notEquals) ? " ( NOT "
							: "");
						String postfix = (op.equalsIgnoreCase(notHasAsSubstring)
							|| op.equalsIgnoreCase(notEquals) ? ") " : "");

						// substring
						if (op.equalsIgnoreCase(hasAsSubstring)
							|| op.equalsIgnoreCase(notHasAsSubstring))
						{
							whereClause += prefix
								+ getUpper(tKey, isTamino) + " LIKE "
								+ strUpper + "('" + multi + compare + multi
								+ "')" + postfix;
						}
						else if (op.equalsIgnoreCase(beginsWith))
						{
							whereClause += getUpper(tKey, isTamino)
								+ " LIKE " + strUpper + "('" + compare
								+ multi + "')";
						}
						else if (op.equalsIgnoreCase(endsWith))
						{
							whereClause += getUpper(tKey, isTamino) + " LIKE "
								+ strUpper + "('" + multi + compare + "')";
						}
						else if (op.equalsIgnoreCase(hasAsWord))
						{
							// For compare "CAT" this yields four alternatives: "% CAT %", "CAT %",
							// "% CAT" and "CAT". A word matches anywhere it is bounded by spaces
							// or the ends of the value.
							String[] chars = { " " };
							for (int i = 0; i < chars.length; i++)
							{
								// item contains text
								if (i != 0)
								{
									whereClause += " OR ";
								}
								whereClause += getUpper(tKey, isTamino)
									+ " LIKE " + strUpper + "('" + multi
									+ chars[i] + compare + chars[i] + multi
									+ "')";
								// text begins item
								whereClause += " OR "
									+ getUpper(tKey, isTamino) + " LIKE "
									+ strUpper + "('" + compare
									+ chars[i] + multi + "')";
								// text ends item
								whereClause += " OR "
									+ getUpper(tKey, isTamino) + " LIKE "
									+ strUpper + "('" + multi
									+ chars[i] + compare + "')";
							}
							// text is item
							whereClause += " OR " + getUpper(tKey, isTamino)
								+ " LIKE " + strUpper + "('" + compare
								+ "')";
						}
						else
						// exact compare
						{
							whereClause += prefix
								+ getUpper(tKey, isTamino) + "=" + strUpper
								+ "('" + compare + "')" + postfix;
						}
					}
					else
					{
						if (option.length() == 0)
						// empty string or is null
						{
							whereClause += "(" + tKey
								+ "=''"
								+ " OR "
								+ CollectionHelper.getIsNullClause(tKey, (short) 6)
								+ ")";
						}
						else
						{
							whereClause += getUpper(tKey, isTamino) + "="
								+ strUpper + "('" + option + "')";
						}
					}
				}
				else if (isOfType(key, type, 5)
					|| isOfType(key, "date"))
				{
					// Explicit compareBefore and compareAfter values win over the key-plus-dateLE
					// or key-plus-dateGE names. Bounds are inclusive.
					String before = evaluateScript(m_binder
						.getLocal("compareBefore" + key));
					if (before == null || before.length() == 0)
					{
						before = m_binder.getLocal(key + dateLE);
					}
					String after = evaluateScript(m_binder.getLocal("compareAfter"
						+ key));
					if (after == null || after.length() == 0)
					{
						after = m_binder.getLocal(key + dateGE);
					}
					if ((before != null && before.length() != 0)
						|| (after != null && after.length() != 0)
						|| option.length() != 0)
					{
						// When any bound is given, the plain option value is ignored and a
						// not-null test is added before the bounds.
						if ((before != null && before.length() != 0)
							|| (after != null && after.length() != 0))
						{
							whereClause += CollectionHelper.getIsNotNullClause(tKey, (short) 5) + " AND ";
							if (before != null && before.length() != 0)
							{
								before = LocaleUtils
									.formatODBC(LocaleResources.parseDate(before, m_service));
								whereClause += tKey + "<=" + before;
							}
							if (before != null && before.length() != 0
								&& after != null && after.length() != 0)
							{
								whereClause += " AND ";
							}
							if (after != null && after.length() != 0)
							{
								after = LocaleUtils
									.formatODBC(LocaleResources.parseDate(after, m_service));
								whereClause += tKey + ">=" + after;
							}
						}
						else
						{
							option = LocaleUtils
								.formatODBC(LocaleResources.parseDate(option, m_service));
							whereClause += "(" + tKey + "=" + option + ")";
						}
					}
					else
					// verify that it is null
					{
						whereClause += "(" + CollectionHelper.getIsNullClause(key, (short) 5) + ")";
					}
				}
				else if (isOfType(key, type, 3)
					|| isOfType(key, "int"))
				{
					// get the bounds of the range
					String less = m_binder
						.getLocal("compareLess" + key);
					if (less == null || less.length() == 0)
					{
						less = m_binder.getLocal(key + numberLE);
					}
					String greater = m_binder.getLocal("compareGreater"
						+ key);
					if (greater == null || greater.length() == 0)
					{
						greater = m_binder.getLocal(key + numberGE);
					}
					if ((less != null && less.length() != 0)
						|| (greater != null && greater.length() != 0)
						|| option.length() != 0)
					{
						if ((less != null && less.length() != 0)
							|| (greater != null && greater.length() != 0))
						{
							whereClause += CollectionHelper.getIsNotNullClause(tKey, (short) 3) + " AND ";
							if (less != null && less.length() != 0)
							{
								whereClause += tKey + "<=" + toNumber(less);
							}
							if (less != null && less.length() != 0
								&& greater != null && greater.length() != 0)
							{
								whereClause += " AND ";
							}
							if (greater != null && greater.length() != 0)
							{
								whereClause += tKey + ">=" + toNumber(greater);
							}
						}
						else
						{
							whereClause += "(" + tKey + "=" + toNumber(option) + ")";
						}
					}
					else
					// verify that it is null
					{
						whereClause += "("
							+ CollectionHelper.getIsNullClause(tKey, (short) 3) + ")";
					}
				}
				// convert boolean field to a value that works in database
				else if (isOfType(key, type, 1)
					|| isOfType(key, "yes/no"))
				{
					// An empty value, "false", "no" or "0" selects zero. Anything else selects
					// nonzero.
					if (option.length() == 0
						|| option.equalsIgnoreCase("false")
						|| option.equalsIgnoreCase("no")
						|| option.equals("0"))
					{
						whereClause += tKey + "=0";
					}
					else
					{
						whereClause += tKey + "<>0";
					}
				}
				else
				{
					short fieldType = 0;
					// dID is qualified with Documents and compared as a number. Other columns are
					// compared as quoted strings, and an empty value means null.
					if (key.equals("dID"))
					{
						tKey = "Documents.dID";
						fieldType = 3;
					}
					whereClause +=  option.length() == 0
						? CollectionHelper.getIsNullClause(tKey, fieldType)
						: tKey + "=" + (fieldType == 3 ? toNumber(option) : "'" + CollectionHelper.replace(option, "'", "''") + "'");
	
				}
				whereClause += ")";
			}
		}

		return whereClause;
	}
	
	protected static int getWebViewAccessLevel()
	{
		return 1;
	}
	
	protected static int getPrimaryAccessLevel()
	{
		// GetCopyAccess lowers the level required for primary content to the same level as web
		// view.
		if(SharedObjects.getEnvValueAsBoolean("GetCopyAccess",false))
		{
			return 1;
		}
		else
		{
			return 2;
		}
	}

	protected ResultSet getAllContentMatching(Workspace ws, Properties match,
		boolean isWebView) throws ServiceException, DataException
	{
		return getAllContentMatching(ws, match, isWebView, false, false);
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 112889 $";
	}

	protected ResultSet getAllContentMatching(Workspace ws, Properties match,
		boolean isWebView, boolean bSecure, boolean bAnyState)
		throws ServiceException, DataException
	{
		if (isWebView)
		{
			// The web-view original name is split at the last dot into dDocName and dExtension.
			// For example, "report.v2.pdf" gives "report.v2" and "pdf", and "readme" gives
			// "readme" and an empty extension.
			String strdOriginalName = m_service.getBinder().getLocal(
				"dOriginalName");
			if (strdOriginalName != null)
			{
				m_service.getBinder().removeLocal("dOriginalName");
				int nIndex = strdOriginalName.lastIndexOf(".");

				match.put("dDocName", nIndex < 0 ? strdOriginalName : strdOriginalName.substring(0, nIndex));
				match.put("dExtension", nIndex < 0 ? "" : strdOriginalName.substring(nIndex + 1));
			}
		}

		String select = "SELECT "
			+ getPossibleFields().replaceAll("Revisions.", "R1.")
			+ getAllContentMatchingFromClause;
		String whereClause = " " + getWhereClause(isWebView);

		// check security if necessary
		String securityClause = "";
		if (bSecure)
		{
			securityClause = m_service.determineDocumentWhereClause(
				m_service.getUserData(), getPrimaryAccessLevel(), false);
			if (securityClause.length() != 0)
			{
				securityClause = " AND (" + securityClause + ")";
			}
		}

		// on a collection move, the title and collection ID are left out of
		// the criteria
		String docTitle = null;
		String dCollectionId = null;
		// The title and collection ID are taken out only for the duration of getCriteria. match
		// belongs to the caller, so both values are put back below.
		if (m_service.getServiceData().m_name.equals("COLLECTION_MOVE_ITEM"))
		{
			docTitle = (String) match.get("dDocTitle");
			match.remove("dDocTitle");
			dCollectionId = (String) match.get("dCollectionID");
			match.remove("dCollectionID");
		}

		// add content criteria
		String criteria = getCriteria(ws, match);

		// put back the values removed above
		if (m_service.getServiceData().m_name.equals("COLLECTION_MOVE_ITEM"))
		{
			if (docTitle != null)
			{
				match.put("dDocTitle", docTitle);
			}
			if (dCollectionId != null)
			{
				match.put("dCollectionID", dCollectionId);
			}
		}

		// add things to criteria to limit to released items if this is the case
		if (criteria.length() != 0)
		{
			criteria = " AND (" + criteria + ")";
		}
		if (!bAnyState
			&& (CollectionSearchHandler.isReleasedOnly() || getBool(m_binder
				.getLocal("CollectionReleasedOnly"))))
		{
			// Released-only can also be switched on per request with CollectionReleasedOnly. The
			// author always sees their own unreleased items.
			criteria += " AND ( (dReleaseState='Y') OR ( dDocAuthor='"
				+ StringUtils.createQuotableString(getUserName())
				+ "' ) ) ";
		}

		// exclude expired and deleted items
		criteria += " AND NOT (dStatus='EXPIRED' OR dStatus='DELETED')";

		// append the selected clauses
		whereClause += securityClause;
		whereClause += criteria;
		select += whereClause.replaceAll("Revisions.", "R1.");

		boolean hasForceSecurityFolderAllDocRevs = HelperHandler.getBool(
				m_binder.getEx("ForceSecurityFolderAllDocRevs", false, true,
						false, false), true);

		// on a collection move take all revisions, otherwise only the min dRevRank
		if (m_service.getServiceData().m_name.startsWith("COLLECTION_MOVE_")
			&& (hasForceSecurityFolderAllDocRevs))
		{
			select += " ORDER BY dRevRank ";
		}
		else
		{
			// Without a move, only the revision with the lowest dRevRank per dDocName is kept. The
			// subquery repeats the same security clause and criteria against R2, so the minimum is
			// taken only over revisions the outer query could also return.
			select += " AND dRevRank=("
				+ " SELECT MIN(dRevRank) FROM Revisions R2,DocMeta WHERE R1.dDocName=R2.dDocName"
				+ " AND R2.dID=DocMeta.dID" + securityClause
				+ criteria.replaceAll("Revisions.", "R2.") + ")";
		}

		ResultSet rs = getResultSetSQL(select);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		ResultSet rs_webinfo = addWebUrl(drs);

		if (isWebView)
		{
			rs_webinfo = addWebView(rs_webinfo);
		}

		return rs_webinfo;
	}

	/**
	 * See if the user passed in is in the Users database
	 */
	protected boolean searchUser() throws ServiceException, DataException
	{
		boolean bUser = true;
		String strAuthor = m_binder.getLocal("dDocAuthor");
		if (strAuthor != null)
		{
			String select = "SELECT dName FROM Users WHERE dName='"
				+ StringUtils.createQuotableString(strAuthor) + "'";
			ResultSet rs = getResultSetSQL(select);
			if (rs == null || rs.isEmpty())
			{
				bUser = false;
			}
		}

		return bUser;
	}

	public void getContents() throws ServiceException, DataException
	{
		// Any earlier content set is removed first, so the early returns below leave no stale
		// result.
		if (m_binder.getResultSet("content") != null)
		{
			m_binder.removeResultSet("content");
		}

		String strFields = m_binder.getLocal("field");
		String strOrderBy = m_binder.getLocal("orderby");
		String strDirection = m_binder.getLocal("direction");

		boolean bGroupBy = getBool(m_binder.getLocal("groupby"));
		boolean bCurrent = getBool(m_binder.getLocal("current"));
		boolean bCollection = getBool(m_binder.getLocal("collection"));
		boolean bShowOnlyExisting = getBool(m_binder.getLocal("showOnlyExisting"));
		boolean bHard = getBool(m_binder.getLocal("hard"));
		boolean bAnyState = getBool(m_binder.getLocal("anyState"));
		boolean bIsWebView = getBool(m_binder.getLocal("webview"));
		boolean bNoContent = getBool(m_binder.getLocal("nocontent"));

		// removes suffix from original name and reverts back to using dExtension
		// in order to search for a plain, native content file
		if (bIsWebView)
		{
			// Only the part after the last dot becomes dExtension. "file.txt" gives "txt", and a
			// name with no dot is used whole, because lastIndexOf returns -1.
			String strdOriginalName = m_binder.getLocal("dOriginalName");
			if (strdOriginalName != null)
			{
				m_binder.removeLocal("dOriginalName");
				int nIndex = strdOriginalName.lastIndexOf(".");
				m_binder.putLocal("dExtension",
					strdOriginalName.substring(nIndex + 1));
			}
		}

		// nocontent returns after the dOriginalName rewrite, so the binder still reflects it.
		if (bNoContent)
		{
			return;
		}

		// bHard requires that values for all fields be passed otherwise return
		// nothing
		if (bHard && !allMetaSpecified())
		{
			m_binder.addResultSet("content", new DataResultSet());
			return;
		}
		else if (bGroupBy && (strFields == null || strFields.length() == 0))
		{
			return;
		}

		Vector opts = null;
		// use opts to create fake table for the result of fields
		if (bCollection && !bShowOnlyExisting)
		{
			opts = getOptionList(strFields);
		}

		String select = "SELECT ";
		boolean bAllPossible = false;
		if (bGroupBy)
		{
			verifyFields(strFields);
			select += strFields;
			if (bCurrent)
			{
				select += ", MAX(dRevisionID)";
			}
		}
		else
		{
			bAllPossible = true;
			select += getPossibleFields();
		}

		String dLinkID = m_binder.getLocal("dLinkID");
		// With dLinkID, the links table is joined and dLinkID is the only criterion. Meta fields
		// from the binder are not used.
		if (dLinkID != null)
		{
			select += ",links.*";
		}
		select += " " + getFromClause();

		// grab all of the properties from what's given
		Properties match = null;
		if (dLinkID != null)
		{
			select += ", links";
			match = new Properties();
			match.put("dLinkID", dLinkID);
		}
		else
		{
			match = getAllDefinedMetaExceptCollectionTableFields();
		}

		select += " WHERE " + getWhereClause(bIsWebView);

		// add content criteria
		String criteria = getCriteria(m_workspace, match);

		if (dLinkID != null)
		{
			criteria += " AND links.dLinkType=0"
				+ " AND links.dLinkItemID="
				+ CollectionHelper.getUniqueContentMetaTable();
		}

		// add exists / read / write / security clause
		String securityClause = "";
		Properties local = null;
		try
		{
			UserData ud = m_service.getUserData();
			if (ud != null && m_binder.getLocal("skipSecurityClause") == null)
			{
				// Local data is cloned and then cleared, so that determineDocumentWhereClause sees
				// only the search settings put here. The clone is restored afterwards.
				local = (Properties) (m_binder.getLocalData()).clone();
				m_binder.getLocalData().clear();

				// The cached CommonSearchConfig is saved here and put back after the clause is
				// built, so later code sees the cached value it had before the DATABASE config was
				// loaded.
				Object savedCsc = m_service.getCachedObject("CommonSearchConfig");
				// compute the security clause against the database search engine
				m_binder.putLocal("SearchEngineName", "DATABASE");
				if (m_service instanceof SearchService)
				{
					((SearchService)m_service).loadCommonSearchConfig(m_binder);
				}

				securityClause = m_service.determineDocumentWhereClause(ud,
					bIsWebView ? getWebViewAccessLevel()
						: getPrimaryAccessLevel(), false);

				m_binder.setLocalData(local);
				m_service.setCachedObject("CommonSearchConfig", savedCsc);
			}
		}
		catch (Exception e)
		{
			System.out.println("Message " + e.getMessage());
			if (local != null)
			{
				m_binder.setLocalData(local);
			}
			// there's not added security or the user isn't logged in
			m_binder.addResultSet("content", new DataResultSet());
			return;
		}
		if (securityClause.length() != 0)
		{
			securityClause = " AND (" + securityClause + ")";
		}

		if (criteria.length() != 0)
		{
			criteria = " AND (" + criteria + ")";
		}

		select += criteria + securityClause;

		if (!bAnyState)
		{
			select += " AND NOT (dStatus='EXPIRED' OR dStatus='DELETED')";
			if (isReleasedOnly())
			{
				select += " AND NOT (dReleaseState='O') AND ((dStatus='RELEASED') "
					+ "OR (dDocAuthor='"
					+ StringUtils.createQuotableString(getUserName())
					+ "' AND NOT(dStatus='EXPIRED' OR dStatus='DELETED'))"
					+ ")";
			}
		}

		// if current we might want to remove things that are not latest
		if (bCurrent)
		{
			select += " AND NOT dReleaseState='O'";
		}

		// need only grab things where dID matches
		String dID = m_binder.getLocal("dID");
		if (dID != null)
		{
			select += " AND Documents.dID=" + toNumber(dID);
		}

		// add the grouping by
		if (bGroupBy)
		{
			select += " GROUP BY " + strFields + " ORDER BY " + strFields;
		}
		else if (strOrderBy != null)
		{
			if (!isColumnList(strOrderBy))
			{
				m_service.createServiceException(null,LocaleUtils.encodeMessage("csCollectionFieldNotDefined",null,strOrderBy));
			}
			select += " ORDER BY " + strOrderBy;
			if (strDirection != null)
			{
				// Only DESC is passed through. Any other direction, or none, sorts ascending.
				select += " " + ("DESC".equalsIgnoreCase(strDirection.trim()) ? "DESC" : "ASC");
			}
			else
			{
				select += " ASC";
			}
		}
		else if (bAllPossible)
		{
			// When all fields are selected and no order is given, the newest check-ins come first.
			select += " ORDER BY dInDate DESC";
		}
		else
		{
			select += " ORDER BY dDocName, dRevisionID";
		}

		ResultSet rs = getResultSetSQL(select);

		// The current-revision filter runs only on ungrouped results. Grouped results take
		// MAX(dRevisionID) instead.
		if (bCurrent && !bGroupBy)
		{
			rs = filterCurrent(rs, new Properties(), bAnyState);
		}

		DataResultSet drs = null;

		if (opts == null)
		{
			// limit the number of rows
			ResultSetWrapper rsw = new ResultSetWrapper(rs);
			int numRows = getMaxContentPerCollectionAllowed();
			// Only -1 skips the limit. This class returns 0, which is passed on to setMaxRows.
			if (numRows != -1)
			{
				rsw.setMaxRows(numRows);
			}

			drs = new DataResultSet();
			drs.copy(rsw);
		}
		// build the option list ourselves
		else
		{
			String[] fields = { strFields };
			drs = new DataResultSet(fields);

			if (rs != null && !rs.isEmpty())
			{
				// Values from the first column are appended to the option list when they are not
				// already in it. The result is a one-column set named after the field.
				do
				{
					Vector coll = new Vector();
					coll.addElement(rs.getStringValue(0));

					boolean found = false;
					for (int i = 0; i < opts.size(); i++)
					{
						if (opts.elementAt(i).equals(coll.elementAt(0)))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						opts.addElement(coll.elementAt(0));
					}
				}
				while (rs.next());
			}
			for (int i = 0; i < opts.size(); i++)
			{
				Vector row = new Vector();
				row.addElement(opts.elementAt(i));

				drs.addRow(row);
			}
		}

		// use the web view
		rs = drs;
		if (bIsWebView)
		{
			rs = addWebView(rs);
		}

		if (bAllPossible)
		{

			// add the web url to the output
			rs = addWebUrl(rs);
			if (!m_service.isConditionVarTrue("noSecurity"))
			{
				rs = addSecurity(rs, doContentSecurity(), bIsWebView,
					isCollectionSecurityReadOnly());
			}
			if (!bAnyState)
			{
				rs = addStateFilter(rs);
			}

			m_binder.addResultSet("content", rs);
		}
		// add the response
		else
		{
			m_binder.addResultSet("content", rs);
		}
	}

	public void validateContents() throws ServiceException, DataException
	{
		// only check when asked to stop on error
		if (!HelperHandler.getBool(m_binder.getLocal("stopOnError")))
		{
			return;
		}

		// there are things so no reason to stop
		ResultSet rs = m_binder.getResultSet("content");
		if (rs != null && !rs.isEmpty())
		{
			return;
		}

		// check for the appropriate tag
		String dDocName = m_binder.getLocal("dDocName");
		if (dDocName != null)
		{
			boolean bCurrent = getBool(m_binder.getLocal("current"));
			boolean bAnyState = getBool(m_binder.getLocal("anyState"));
			boolean bIsWebView = getBool(m_binder.getLocal("webview"));

			Properties match = new Properties();
			match.put("dDocName", dDocName);

			String select = "SELECT Documents.dID,dRevisionID "
				+ getFromClause();
			select += " WHERE " + getWhereClause(bIsWebView);

			// add content criteria
			String criteria = getCriteria(m_workspace, match);

			// add exists / read / write / security clause
			String securityClause = "";
			Properties local = null;
			try
			{
				UserData ud = m_service.getUserData();
				if (ud != null && m_binder.getLocal("skipSecurityClause") == null)
				{
					local = (Properties) (m_binder.getLocalData()).clone();
					m_binder.getLocalData().clear();

					if (!bIsWebView)
					{
						securityClause = m_service.determineDocumentWhereClause(ud,
							getPrimaryAccessLevel(), false);
					}
					else
					{
						securityClause = m_service.determineDocumentWhereClause(ud,
							getWebViewAccessLevel(), false);
					}

					m_binder.setLocalData(local);
				}
			}
			catch (Exception e)
			{
				System.out.println("Message " + e.getMessage());
				if (local != null)
				{
					m_binder.setLocalData(local);
				}
				// there's not added security or the user isn't logged in
				m_binder.addResultSet("content", new DataResultSet());
				return;
			}
			if (securityClause.length() != 0)
			{
				securityClause = " AND (" + securityClause + ")";
			}

			if (criteria.length() != 0)
			{
				criteria = " AND (" + criteria + ")";
			}

			select += criteria + securityClause;

			if (!bAnyState)
			{
				select += " AND NOT (dStatus='EXPIRED' OR dStatus='DELETED')";
				if (isReleasedOnly())
				{
					select += " AND NOT (dReleaseState='O') AND ((dStatus='RELEASED') "
						+ "OR (dDocAuthor='"
						+ StringUtils.createQuotableString(getUserName())
						+ "' AND NOT(dStatus='EXPIRED' OR dStatus='DELETED'))"
						+ ")";
				}
			}

			// if current we might want to remove things that are not latest
			if (bCurrent)
			{
				select += " AND NOT dReleaseState='O'";
			}

			ResultSet rs1 = getResultSetSQL(select);

			if (bCurrent)
			{
				rs1 = filterCurrent(rs1, match, bAnyState);
			}

			// The item is reported missing with StatusReason set and error code -16.
			if (rs1 == null || rs1.isEmpty())
			{
				// report the missing item
				m_binder.putLocal("StatusReason", "csCollectionItemNotFound");
				m_service.createServiceExceptionEx(null,
					"!csCollectionItemNotFound", -16);
			}
		}
	}

	// get the username
	protected String getUserName() throws ServiceException
	{
		// The service user's name is preferred. determineUser is used only when it is null.
		String userName = m_service.getUserData().m_name;
		// Return the user on this service.
		return (userName == null) ? m_service.determineUser() : userName;
	}

	/**
	 * addWebView
	 *
	 * Add the file name to the result set so we can get the original file name
	 * for web view collections.
	 *
	 * @param rs ResultSet
	 * @return ResultSet
	 *
	 */
	public ResultSet addWebView(ResultSet rs)
	{
		return addWebView(rs, m_service);
	}

	/**
	 * addWebView
	 *
	 * Add the file name to the result set so we can get the original file name
	 * for web view collections.
	 *
	 * @param theRs ResultSet
	 * @param service Service
	 * @return ResultSet
	 *
	 */
	public ResultSet addWebView(ResultSet theRs, Service service)
	{
		// clone the resultset
		ResultSetWrapper rsw = new ResultSetWrapper(theRs);

		// add the dOriginalName column
		Column c = new Column("dOriginalName", service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				String strExtension = ResultSetUtils.getValue(rs, "dExtension");

				// create a virtual file name based on the file name and the
				// extension
				String strName = ResultSetUtils.getValue(rs, "dDocName");
				return strName + "." + strExtension;
			}
		};
		rsw.addColumn(c);

		return rsw;
	}

	/**
	 * addWebUrl
	 *
	 * Add the Url to the web viewable content to the result set.
	 *
	 * @param rs ResultSet
	 *
	 */
	public ResultSet addWebUrl(ResultSet rs)
	{
		return addWebUrl(rs, m_service);
	}

	/**
	 * addWebUrl
	 *
	 * Add the Url to the web viewable content to the result set.
	 *
	 * @param theRs ResultSet
	 * @param service Service
	 *
	 */
	protected static ResultSet addWebUrl(ResultSet theRs, Service service)
	{
		// clone the resultset

		ResultSetWrapper rsw = new ResultSetWrapper(theRs);

		// add the row
		Column c = new Column("dWebFilename", service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				// load up a binder with the current row
				Properties p = new Properties();
				// The row's columns are copied, excluding the column being computed.
				for (int i = 0; i < rs.getNumFields(); i++)
				{
					// get the field info
					FieldInfo fi = new FieldInfo();
					rs.getIndexFieldInfo(i, fi);

					// make sure the field is not the new field
					if (!fi.m_name.equalsIgnoreCase("dWebFilename"))
					{
						p.put(fi.m_name, rs.getStringValue(i));
					}
				}

				String url = "";

				String procState = p.getProperty("dProcessingState");
				// Rows whose dProcessingState is C or F get an empty file name.
				boolean isUrl = !(procState.equals("C") || procState.equals("F"));
				try
				{
					if (isUrl)
					{
						String docName = p.getProperty("dDocName");
						String extension = p.getProperty("dWebExtension");
						String revLabel = p.getProperty("dRevLabel");
						String relState = p.getProperty("dReleaseState");
						String fileName = docName;

						if (!(relState.equals("Y") || relState.equals("U") || relState.equals("I")))
						{
							fileName += '~' + revLabel;
						}

						if (extension != null && extension.length() > 0)
						{
							fileName += '.' + extension;
						}

						url = fileName.toLowerCase();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}

				return url;
			}
		};
		rsw.addColumn(c);

		// add a column for the web url
		c = new Column("dWebURL", service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				// get the service
				Service s = (Service) getObject();

				// create the properties object
				Properties p = new Properties();
				for (int i = 0; i < rs.getNumFields(); i++)
				{
					// get the field info
					FieldInfo fi = new FieldInfo();
					rs.getIndexFieldInfo(i, fi);

					// make sure the field is not the new field
					if (!fi.m_name.equalsIgnoreCase("dWebURL"))
					{
						p.put(fi.m_name, rs.getStringValue(i));
					}
				}

				String url = "";
				// The service binder's local data is swapped for this row's values so that
				// computeDocUrl sees the row. The original local data is put back after
				// evaluation, before the URL is returned.
				Properties localData = s.getBinder().getLocalData();
				s.getBinder().setLocalData(p);

				// get the <$computeDocUrl("1")$>
				if ((p.keySet()).contains("dRevisionID"))
				{
					// use PageMerger to evaluate
					// create the evaluation string
					PageMerger pm = s.getPageMerger();
					try
					{
						url = pm.evaluateScript("<$computeDocUrl(\"1\")$>");
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
					finally
					{
						// Temporaries are released unless IsScript is exactly "1". An absent
						// IsScript also releases them.
						if (SharedObjects.getEnvironmentValue("IsScript") != null)
						{
							if (!SharedObjects.getEnvironmentValue("IsScript").equals("1"))
							{
								CollectionHelper.releaseAllTemporary(pm);
							}
						}
						else
						{
							CollectionHelper.releaseAllTemporary(pm);
						}
						}
				}
				s.getBinder().setLocalData(localData);

				return url;
			}
		};
		rsw.addColumn(c);

		return rsw;
	}

	public static boolean doContentSecurity()
	{
		return SharedObjects.getEnvValueAsBoolean("CollectionContentSecurity", false);
	}

	public static boolean doFolderSecurity()
	{
		return (SharedObjects.getEnvValueAsBoolean("CollectionFolderSecurity", false));
	}

	public static boolean reportSecurityCheck()
	{
		return (SharedObjects.getEnvValueAsBoolean("ReportSecurityCheck", false));
	}

	public static boolean isCollectionSecurityReadOnly()
	{
		return (SharedObjects.getEnvValueAsBoolean("CollectionSecurityReadOnly", false));
	}

	// table of actively folder secured doc meta fields
	private final static String[] pSecKeys = { "dSecurityGroup", "dDocAccount",
			"dLastModifiedDate" };

	/**
	 * MetaFieldInfo is replaced with a fresh copy of the QmetaFieldInfo query, and both security
	 * field lists are rebuilt.
	 */
	public static void resetMetadata(Workspace ws) throws DataException
	{
		// create the result set
		ResultSet rs = ws.createResultSet("QmetaFieldInfo", null);

		// update the dynamic set
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		SharedObjects.putTable("MetaFieldInfo", drs);

		// create the security and docmeta containers
		List<String> secFields = new ArrayList<String>(
				Arrays.asList(CollectionSearchHandler.pSecKeys));
		List<String> secDocMetaFields = new ArrayList<String>();

		Table entitySecFields = ResourceContainerUtils
				.getDynamicTableResource("EntitySecurityFields");

		// run through all of the fields in the container
		for (int i = 0; i < drs.getNumFields(); i++)
		{
			// check entity security fields
			for (int j = 0; j < entitySecFields.getNumRows(); j++)
			{
				// check whether a row is being referenced
				if (entitySecFields.getString(j, 0).equals(drs.getFieldName(i)))
				{
					secFields.add(entitySecFields.getString(j, 0));
					secDocMetaFields.add(entitySecFields.getString(j, 0));
				}
			}

		}

		// sets the field list
		SharedObjects.putObject("Collections", "FolderSecurityFields",
			secFields);
		SharedObjects.putObject("Collections", "FolderDocMetaSecurityFields",
			secDocMetaFields);
	}

	/**
	 * The field list is built on first use by resetMetadata and read from SharedObjects
	 * afterwards.
	 */
	List<String> getSecurityFields() throws DataException
	{
		List folderSecFields = (List) SharedObjects.getObject("Collections", "FolderSecurityFields");

		if (folderSecFields == null)
		{
			resetMetadata(m_workspace);
			folderSecFields = (List) SharedObjects.getObject("Collections",
				"FolderSecurityFields");
		}

		return folderSecFields;
	}

	List<String> getDocMetaSecurityFields() throws DataException
	{
		List folderSecFields = (List) SharedObjects.getObject("Collections", "FolderDocMetaSecurityFields");

		if (folderSecFields == null)
		{
			resetMetadata(m_workspace);
			folderSecFields = (List) SharedObjects.getObject("Collections",
				"FolderDocMetaSecurityFields");

		}

		return folderSecFields;
	}

	/**
	 * Empty group or account values are left out of the binder rather than stored as empty
	 * strings.
	 */
	public static DataBinder getSecurityBinder(ResultSet rs)
	{
		// get the security group and account
		String group = ResultSetUtils.getValue(rs, "dSecurityGroup");
		String account = ResultSetUtils.getValue(rs, "dDocAccount");

		// create the properties object that holds the security info
		Properties p = new Properties();
		if (group != null && group.length() != 0)
		{
			p.put("dSecurityGroup", group);
		}
		if (account != null && account.length() != 0)
		{
			p.put("dDocAccount", account);
		}

		// make and return the data binder for security checking
		DataBinder db = new DataBinder();
		db.setLocalData(p);
		return db;
	}

	public ResultSet addStateFilter(ResultSet rs)
	{
		return addStateFilter(rs, m_service);
	}

	public static ResultSet addStateFilter(ResultSet theRs, Service service)
	{
		// clone the resultset
		ResultSetWrapper rsw = new ResultSetWrapper(theRs);

		// add the row
		ResultSetRow r = new ResultSetRow()
		{
			// A row is kept when its status is neither EXPIRED nor DELETED. Under released-only,
			// it must also be released and not in release state O, unless the current user is its
			// author. Any exception drops the row.
			public boolean contains(ResultSet rs)
			{
				// get the service
				Service s = (Service) getObject();

				String strAuthor = ResultSetUtils.getValue(rs, "dDocAuthor");
				String strReleaseState = ResultSetUtils.getValue(rs,
					"dReleaseState");
				String strStatus = ResultSetUtils.getValue(rs, "dStatus");

				try
				{
					boolean b = !(strStatus.equals("EXPIRED") || strStatus.equals("DELETED"));
					if (CollectionSearchHandler.isReleasedOnly())
					{

						b = (((!strReleaseState.equals("O")) && strStatus.equals("RELEASED")) || (strAuthor.equals(s.determineUser()) && b));
					}
					return b;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return false;
			}
		};
		r.setObject(service);
		rsw.addFilterRow(r);

		return rsw;
	}

	/**
	 * Rows that don't inherit (dCollectionInherit absent or "0") are checked as they are.
	 * Otherwise the check uses the collection's own row, found by dCollectionID. If that lookup
	 * fails, the original row is used.
	 */
	public static ResultSet getCurrent(ResultSet rs, Service s)
	{
		String strInherit = ResultSetUtils.getValue(rs, "dCollectionInherit");
		if (strInherit == null)
		{
			return rs;
		}
		else if (strInherit.equals("0"))
		{
			return rs;
		}

		String strID = ResultSetUtils.getValue(rs, "dCollectionID");
		if (strID == null)
		{
			return rs;
		}

		long nID = (Long.valueOf(strID)).longValue();
		CollectionUserHandler cuh = (CollectionUserHandler) s.getHandler("collections.CollectionUserHandler");
		try
		{
			rs = cuh.getRootCollection().getByID(cuh, nID).getSelfAsResultSet(
				cuh, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return rs;
	}

	public static void setFolderSearchCheck(Service service, String value)
	{
		service.setCachedObject("FolderSecuritySearchCheck", value);
	}

	public boolean checkAccess(ResultSet rs, int nPerm)
		throws ServiceException, DataException
	{
		// get the best level of access
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);

		// read the security group and account of the current row
		int nIndex = ResultSetUtils.getIndexMustExist(drs, "dSecurityGroup");
		String strGroup = (String) drs.getCurrentRowValues().get(nIndex);

		int nIndexAccount = ResultSetUtils.getIndexMustExist(drs, "dDocAccount");
		String strAccount = (String) drs.getCurrentRowValues().get(nIndexAccount);

		// use default group if group is empty
		if (strGroup == null || strGroup.length() == 0)
		{
			// use the default if it is specified
			strGroup = SharedObjects.getEnvironmentValue("CollectionDefaultSecurityGroup");
			if (strGroup != null)
			{
				// Defaults are written into the copy drs, never into the caller's result set.
				drs.getCurrentRowValues().set(nIndex, strGroup);
			}

			// When the group is empty, the account is also replaced by CollectionDefaultAccount if
			// that is set, even if the row had its own account.
			strAccount = SharedObjects.getEnvironmentValue("CollectionDefaultAccount");
			if (strAccount != null)
			{
				drs.getCurrentRowValues().set(nIndexAccount, strAccount);
			}
		}

		DataBinder sdb = getSecurityBinder(drs);
		// Access is granted when the best privilege is at least nPerm.
		return (m_service.getSecurityImplementor().getDocumentAccessSecurity().determineBestPrivilege(m_service, sdb, drs) >= nPerm);
	}

	public ResultSet addSecurity(ResultSet theRs, boolean bSecurity,
		boolean bIsWebView, boolean bReadOnly)
	{

		// in each case, clone the result set and add the columns for the
		// specified security
		ResultSetWrapper rsw = new ResultSetWrapper(theRs);

		// add the columns
		Column c = new Column("dSecurityGroup", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				// try to get a security group
				String strGroup = ResultSetUtils.getValue(rs, "dSecurityGroup");
				if (strGroup == null || strGroup.length() == 0)
				{
					// use the default if it is specified
					String strDefault = SharedObjects.getEnvironmentValue("CollectionDefaultSecurityGroup");
					if (strDefault != null)
					{
						return strDefault;
					}
				}

				return strGroup;
			}
		};
		rsw.addColumn(c);

		// add the columns
		c = new Column("dDocAccount", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				// try to get an account
				String strGroup = ResultSetUtils.getValue(rs, "dDocAccount");
				if (strGroup == null || strGroup.length() == 0)
				{
					// use the default if it is specified
					String strDefault = SharedObjects.getEnvironmentValue("CollectionDefaultAccount");
					if (strDefault != null)
					{
						return strDefault;
					}
				}

				return strGroup;
			}
		};
		rsw.addColumn(c);

		// does the user have permission to view the item
		c = new Column("dExists", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				String ret = "0";

				Service s = (Service) getObject();

				// Any exception leaves dExists at "0", which denies the row.
				try
				{
					if (!bSecurity)
					{
						ret = "1";
					}
					else
					{

						if (CollectionSearchHandler.reportSecurityCheck())
						{
							System.out.println("Checking access " + this.hashCode());
							HelperHandler.displayResultSetRow(rs);
						}

						// check against the original data
						ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
						// The FolderSecuritySearchCheck flag is "1" only while this check runs.
						// The finally block resets it even when the check throws.
						setFolderSearchCheck(s, "1");

						ResultSet lockedrow = HelperHandler.getLock(rsrow);

						// check based on the type of view
						if ((!bIsWebView && checkAccess(lockedrow,
								getPrimaryAccessLevel()))
							|| (bIsWebView && checkAccess(lockedrow,
								CollectionSearchHandler.getWebViewAccessLevel())))
						{
							ret = "1";
						}
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					setFolderSearchCheck(s, "0");
				}

				return ret;
			}
		};
		rsw.addColumn(c);

		// does the user have permission to read the item
		c = new Column("dRead", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				Service s = (Service) getObject();

				try
				{
					String ret = "0";
					if (!bSecurity)
					{
						ret = "1";
					}
					else
					{

						if (CollectionSearchHandler.reportSecurityCheck())
						{
							System.out.println("Checking access " + this.hashCode());
							HelperHandler.displayResultSetRow(rs);
						}

						// check against the original data
						ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
						ResultSet lockedrow = HelperHandler.getLock(rsrow);

						// check based on the type of view
						if ((!bIsWebView && checkAccess(lockedrow,
								getPrimaryAccessLevel()))
							|| (bIsWebView && checkAccess(lockedrow,
								CollectionSearchHandler.getWebViewAccessLevel())))
						{
							ret = "1";
						}
					}
					return ret;
				}
				catch (Exception e)
				{
					return "0";
				}
			}
		};
		rsw.addColumn(c);

		// does the user have permission to write the item
		c = new Column("dWrite", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				String ret = "0";

				Service s = (Service) getObject();

				try
				{
					// With read-only collection security or with content security off, write is
					// always granted.
					if (bReadOnly || !bSecurity)
					{
						ret = "1";
					}
					else
					{
						// check against the original data
						ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
						ResultSet lockedrow = HelperHandler.getLock(rsrow);

						// check for write
						if (checkAccess(lockedrow, 2))
						{
							ret = "1";
						}
					}
				}
				catch (Exception e)
				{
				}

				return ret;
			}
		};
		rsw.addColumn(c);

		// does the user have permission to delete the item
		c = new Column("dDelete", m_service)
		{
			public String getStringValueBuffered(ResultSet rs, int row)
			{
				String ret = "0";

				Service s = (Service) getObject();

				try
				{
					if (bReadOnly || !bSecurity)
					{
						ret = "1";
					}
					else
					{
						// check against the original data
						ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
						ResultSet lockedrow = HelperHandler.getLock(rsrow);

						// check for delete
						if (checkAccess(lockedrow, 4))
						{
							ret = "1";
						}
					}
				}
				catch (Exception e)
				{
				}

				return ret;
			}
		};
		rsw.addColumn(c);

		// does the user have permission to administrate the item
		c = new Column("dAdmin", m_service)
		{
			public String getStringValue(ResultSet rs, int row)
			{
				String ret = "0";

				Service s = (Service) getObject();

				try
				{
					if (bReadOnly || !bSecurity)
					{
						ret = "1";
					}
					else
					{
						// check against the original data
						ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
						ResultSet lockedrow = HelperHandler.getLock(rsrow);

						// check for admin
						if (checkAccess(lockedrow, 8))
						{
							ret = "1";
						}
					}
				}
				catch (Exception e)
				{
				}

				return ret;
			}
		};
		rsw.addColumn(c);

		return rsw;
	}
}
