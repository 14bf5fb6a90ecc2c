/* Stand-in for the host's zendatra.server.SearchService: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.shared.*;

/**
 * The host's search service. Its one search engine is the database: QueryText is a condition on
 * the fields of the items' latest revisions (Revisions, Documents, DocMeta), made of field names,
 * quoted strings, numbers, operators, parentheses and AND, OR, NOT, LIKE, IN, IS, NULL, BETWEEN.
 */
public class SearchService extends zendatra.server.Service {
	private static final Set<String> WORDS = new HashSet<>(Arrays.asList("AND", "OR", "NOT", "LIKE", "IN", "IS", "NULL", "BETWEEN", "UPPER", "LOWER"));

	/** Sets SearchEngineName in the binder and caches the search configuration (CommonSearchConfig: engine name, result count). */
	public void loadCommonSearchConfig(DataBinder binder) throws DataException, ServiceException {
		String engine = binder.getLocal("SearchEngineName");
		if (engine == null || engine.length() == 0) {
			engine = SearchIndexerUtils.getSearchEngineName(this);
			binder.putLocal("SearchEngineName", engine);
		}
		Properties config = new Properties();
		config.put("SearchEngineName", engine);
		config.put("ResultCount", String.valueOf(SharedObjects.getEnvironmentInt("MaxSearchResults", 25)));
		setCachedObject("CommonSearchConfig", config);
	}

	/**
	 * Action of GET_SEARCH_RESULTS: raises prepareQueryText and postFixUpAndValidateQuery, finds the
	 * readable latest revisions matching QueryText (at most ResultCount, newest first unless
	 * SortField/SortOrder say otherwise) into SearchResults, then raises preDoSearchResponse.
	 */
	public void getSearchResults() throws DataException, ServiceException {
		loadCommonSearchConfig(m_binder);
		executeFilter("prepareQueryText");
		executeFilter("postFixUpAndValidateQuery");
		StringBuilder select = new StringBuilder("SELECT Revisions.*, Documents.dOriginalName, Documents.dExtension, Documents.dFormat, Documents.dFileSize");
		Set<String> columns = new HashSet<>();
		for (String table : new String[] {"Revisions", "Documents", "DocMeta"}) {
			for (FieldInfo fi : m_workspace.getColumnList(table)) {
				if (columns.add(fi.m_name.toUpperCase()) && table.equals("DocMeta")) {
					select.append(", DocMeta.").append(fi.m_name);
				}
			}
		}
		select.append(" FROM Revisions, Documents, DocMeta WHERE Documents.dID=Revisions.dID AND Documents.dIsPrimary<>0"
			+ " AND DocMeta.dID=Revisions.dID AND Revisions.dStatus<>'DELETED' AND Revisions.dRevisionID=(SELECT MAX(R2.dRevisionID)"
			+ " FROM Revisions R2 WHERE R2.dDocName=Revisions.dDocName AND R2.dStatus<>'DELETED')");
		String security = determineDocumentWhereClause(m_userData, 1, true);
		if (security.length() > 0) {
			select.append(" AND ").append(security);
		}
		String query = m_binder.getLocal("QueryText");
		if (query != null && query.trim().length() > 0) {
			select.append(" AND (").append(checkQueryText(query, columns)).append(")");
		}
		String sort = m_binder.getLocal("SortField");
		if (sort == null || sort.length() == 0) {
			sort = "dInDate";
		}
		if (!columns.contains(sort.toUpperCase()) || !sort.matches("\\w+")) {
			createServiceException(null, LocaleUtils.encodeMessage("csSearchBadField", null, sort));
		}
		select.append(" ORDER BY ").append(sort).append("ASC".equalsIgnoreCase(m_binder.getLocal("SortOrder")) ? " ASC" : " DESC");
		select.append(", Revisions.dID DESC");
		Properties config = (Properties) getCachedObject("CommonSearchConfig");
		int max = NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), NumberUtils.parseInteger(config.getProperty("ResultCount"), 25));
		DataResultSet results = new DataResultSet();
		results.copy(m_workspace.createResultSetSQL(select.toString()), max);
		m_binder.addResultSet("SearchResults", results);
		m_binder.putLocal("TotalRows", String.valueOf(results.getNumRows()));
		executeFilter("preDoSearchResponse");
	}

	/** The query text when each of its words is a field or an allowed keyword and it holds nothing but values, operators and parentheses. */
	static String checkQueryText(String text, Set<String> columns) throws ServiceException {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c) || "()=<>!,%".indexOf(c) >= 0) {
				i++;
			} else if (c == '\'') {
				i = text.indexOf('\'', i + 1);
				while (i > 0 && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
					i = text.indexOf('\'', i + 2);
				}
				if (i < 0) {
					break;
				}
				i++;
			} else if (Character.isDigit(c) || c == '-' || c == '.') {
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.' || (i == start && text.charAt(i) == '-'))) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
					i++;
				}
				String word = text.substring(start, i);
				String field = word.substring(word.indexOf('.') + 1).toUpperCase();
				String table = word.indexOf('.') < 0 ? "DocMeta" : word.substring(0, word.indexOf('.'));
				if (!WORDS.contains(word.toUpperCase()) && (!columns.contains(field)
					|| !Arrays.asList("revisions", "documents", "docmeta").contains(table.toLowerCase()))) {
					throw new ServiceException(LocaleUtils.encodeMessage("csSearchBadField", null, word));
				}
			}
			if (i == start) {
				break;
			}
		}
		if (i < text.length()) {
			throw new ServiceException(LocaleUtils.encodeMessage("csSearchBadQueryText", null, text));
		}
		return text;
	}
}
