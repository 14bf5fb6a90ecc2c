/* Stand-in for webdavcomponent.WebdavXMLUtils of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zendatra.common.*;
import zendatra.data.*;

/** The multistatus answers of PROPFIND: one D:response per folder or item, with the properties asked. */
public class WebdavXMLUtils {
	public static final String DAV = "DAV:";

	/** Host-internal: an empty multistatus answer. */
	public static Document newMultistatus() throws ServiceException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElementNS(DAV, "D:multistatus"));
			return doc;
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Host-internal: the answer as XML text. */
	public static String toText(Document doc) throws ServiceException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * One response per row. Its href is hrefPrefix followed by the row's value of the column that
	 * propsColumnMap gives for "href" (not on the first row when ignoreHrefKeyForFirstItem); a
	 * folder's ends in "/". Its properties are those asked, or with none asked the mapped ones,
	 * resourcetype and the row's columns named in lower case; a property's value is that of its
	 * mapped column, else of the column of its name. Columns in fieldsToHide are never shown;
	 * asked properties the row lacks are answered 404.
	 */
	public static void writeItems(ResultSet itemsInfo, String[] requestProps, HashMap propsColumnMap, HashMap fieldsToHide, String hrefPrefix,
		boolean isCollection, Document document, boolean ignoreHrefKeyForFirstItem) throws DataException, ServiceException {
		Map map = propsColumnMap == null ? new HashMap() : propsColumnMap;
		String hrefColumn = (String) map.get("href");
		boolean first = true;
		for (boolean ok = itemsInfo.first(); ok; ok = itemsInfo.next(), first = false) {
			String href = hrefPrefix;
			String name = hrefColumn == null || (first && ignoreHrefKeyForFirstItem) ? null : itemsInfo.getStringValueByName(hrefColumn);
			if (name != null && name.length() > 0) {
				href = href.replaceAll("/+$", "") + "/" + name.replaceAll("^/+", "");
			}
			Map<String, String> found = new LinkedHashMap<>();
			List<String> missing = new ArrayList<>();
			for (String prop : propertyNames(itemsInfo, requestProps, map)) {
				String column = map.containsKey(prop) ? (String) map.get(prop) : prop;
				FieldInfo fi = new FieldInfo();
				if (prop.equals("resourcetype")) {
					found.put(prop, null);
				} else if (fieldsToHide != null && (fieldsToHide.containsKey(column) || fieldsToHide.containsKey(prop))) {
					continue;
				} else if (itemsInfo.getFieldInfo(column, fi)) {
					found.put(prop, value(itemsInfo, fi, prop));
				} else {
					missing.add(prop);
				}
			}
			addResponse(document, href, isCollection, found, missing);
		}
	}

	/** The folder the reference names, under its own path: its name (or the given one) and resourcetype. */
	public static void writeCollectionInfoXML(WebdavFileReference fileRef, String[] props, String name, Document document) throws DataException, ServiceException {
		String[] names = fileRef.getPathArray();
		DataResultSet rs = new DataResultSet(new String[] {"displayname"});
		Vector row = new Vector();
		row.add(name != null ? name : names.length == 0 ? "" : names[names.length - 1]);
		rs.addRow(row);
		writeItems(rs, props, null, null, fileRef.getPrePath() + fileRef.getPath(), true, document, false);
	}

	private static Collection<String> propertyNames(ResultSet rs, String[] requestProps, Map map) {
		if (requestProps != null && requestProps.length > 0) {
			return Arrays.asList(requestProps);
		}
		Set<String> names = new TreeSet<>();
		for (Object key : map.keySet()) {
			names.add((String) key);
		}
		names.remove("href");
		names.add("resourcetype");
		for (int i = 0; i < rs.getNumFields(); i++) {
			String field = rs.getFieldName(i);
			if (field.matches("[a-z]+")) {
				names.add(field);
			}
		}
		return names;
	}

	/** The value as text; dates (date columns and the DAV date properties) in the HTTP form for getlastmodified, else in ISO 8601 (UTC). */
	private static String value(ResultSet rs, FieldInfo fi, String prop) {
		boolean isDate = fi.m_type == 5 || prop.equals("getlastmodified") || prop.equals("creationdate");
		Date date = null;
		try {
			date = isDate ? rs.getDateValue(fi.m_index) : null;
		} catch (RuntimeException e) {
			date = null;
		}
		if (date == null) {
			String v = rs.getStringValue(fi.m_index);
			return v == null ? "" : v;
		}
		SimpleDateFormat f = prop.equals("getlastmodified") ? new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
			: new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	private static void addResponse(Document doc, String href, boolean isCollection, Map<String, String> found, List<String> missing) {
		Element response = add(doc, doc.getDocumentElement(), "response", null);
		add(doc, response, "href", WebdavUtils.encodePath(isCollection && !href.endsWith("/") ? href + "/" : href));
		Element prop = add(doc, add(doc, response, "propstat", null), "prop", null);
		for (Map.Entry<String, String> e : found.entrySet()) {
			Element p = add(doc, prop, e.getKey(), e.getValue());
			if (e.getKey().equals("resourcetype") && isCollection) {
				add(doc, p, "collection", null);
			}
		}
		add(doc, (Element) prop.getParentNode(), "status", "HTTP/1.1 200 OK");
		if (!missing.isEmpty()) {
			Element none = add(doc, add(doc, response, "propstat", null), "prop", null);
			for (String name : missing) {
				add(doc, none, name, null);
			}
			add(doc, (Element) none.getParentNode(), "status", "HTTP/1.1 404 Not Found");
		}
	}

	private static Element add(Document doc, Element parent, String name, String text) {
		Element e = doc.createElementNS(DAV, "D:" + name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}
}
