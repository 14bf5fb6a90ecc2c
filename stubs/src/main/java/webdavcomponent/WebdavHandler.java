/* Stand-in for webdavcomponent.WebdavHandler of the host's WebDAV front end (an outside component that can't be had): written from the project's calls. */
package webdavcomponent;

import java.io.File;
import java.io.IOException;
import java.util.*;
import org.w3c.dom.Document;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.filestore.*;
import zendatra.server.*;

/**
 * A WebDAV request, as a service (WEBDAV_REQUEST) whose action doWebdavRequest serves the method
 * webdavMethod on the path webdavPath below the WebDAV root. More request values: Destination
 * (MOVE, COPY: a path below the root, or a URL), Overwrite (T or F), depth and props (PROPFIND:
 * property names separated by commas, none for all), webdavFile (PUT: the local file sent; GET:
 * where the item's file is written), QueryText (SEARCH). It raises webdavParsePath, then
 * webdavGetLocationInformation for the path and for the destination, then the method's event
 * (webdavPropfind, webdavGet, webdavPut, webdavMkcol, webdavDelete, webdavCopy, webdavMove,
 * webdavProppatch; getEnterpriseSearchResults after a SEARCH); a filter that returns 1 has
 * answered. The front end's own handling covers its root and items outside the filters' reach.
 * The answer: httpStatusReturnCode, Location (redirect), webdavResponseXml (a multistatus); a
 * refusal fails the request with its HTTP status in ServiceException.m_protocolCode.
 */
public class WebdavHandler extends Service {
	/** Methods that change what the path names: refused on the root and on what another user locked. */
	private static final Set<String> CHANGES = new HashSet<>(Arrays.asList("PUT", "DELETE", "MOVE", "COPY", "PROPPATCH", "MKCOL", "LOCK"));

	/** Refuses with 423 when another user holds a lock on the reference. */
	public void checkLock(WebdavFileReference ref) throws ServiceException {
		if (ref.isRealLocked()) {
			refuse(423, "csWebdavLockedByOther", ref.getPath());
		}
	}

	public void doWebdavRequest() throws DataException, ServiceException {
		String method = m_binder.getLocal("webdavMethod");
		method = method == null ? "" : method.trim().toUpperCase();
		String path = WebdavUtils.normalize(m_binder.getLocal("webdavPath"));
		try {
			String prePath = WebdavUtils.getPrePath();
			putHeaders();
			setCachedObject("webdavPath", path);
			setCachedObject("userString", "");
			executeFilter("webdavParsePath");
			WebdavFileReference ref = locate(path, prePath, method.equals("MKCOL"));
			String destPath = WebdavUtils.getDestRef(m_binder);
			WebdavFileReference dest = destPath == null ? null : locate(destPath, prePath, false);
			setCachedObject("webdavFileRef", ref);
			setCachedObject("fileRef", ref);
			setCachedObject("fileRefDest", dest);
			if (path.equals("/") && CHANGES.contains(method)) {
				refuse(403, "csWebdavRootIsFixed", method);
			}
			int status = serve(method, ref, dest, prePath);
			if (m_binder.getLocal("httpStatusReturnCode") == null) {
				m_binder.putLocal("httpStatusReturnCode", String.valueOf(status));
			}
		} catch (ServiceException | DataException e) {
			int code = e instanceof ServiceException ? ((ServiceException) e).m_protocolCode : -1;
			int errorCode = e instanceof ServiceException ? ((ServiceException) e).m_errorCode : Errors.GENERAL_ERROR;
			if (code < 0) {
				code = errorCode == Errors.NOT_FOUND ? 404 : errorCode == Errors.ALREADY_EXISTS ? 409
					: errorCode == Errors.CHANGE_REFUSED || errorCode == Errors.ACCESS_DENIED ? 403 : 500;
			}
			m_binder.putLocal("httpStatusReturnCode", String.valueOf(code));
			ServiceException se = new ServiceException(LocaleUtils.encodeMessage("csWebdavRequestFailed", e.getMessage(), method, path, code), e);
			se.m_protocolCode = code;
			se.m_errorCode = errorCode;
			throw se;
		}
	}

	/** The request's headers, as the filters read them from the environment. */
	void putHeaders() throws DataException {
		String dest = m_binder.getLocal("Destination");
		if (dest != null && dest.trim().length() > 0) {
			dest = dest.trim();
			m_binder.m_environment.put("DESTINATION", dest.contains("://") ? dest
				: DirectoryLocator.getCgiWebUrl(true) + "/webdav" + WebdavUtils.encodePath(WebdavUtils.normalize(dest)));
		}
		String overwrite = m_binder.getLocal("Overwrite");
		if (overwrite != null && overwrite.length() > 0) {
			m_binder.m_environment.put("OVERWRITE", overwrite);
		}
	}

	/**
	 * A reference to the path, told by webdavGetLocationInformation what it names. A path that
	 * names no folder is asked about once more as an item of the folder above it.
	 */
	WebdavFileReference locate(String path, String prePath, boolean isMkCol) throws DataException, ServiceException {
		WebdavFileReference ref = new WebdavFileReference(path, prePath);
		ref.m_user = m_userData == null ? null : m_userData.m_name;
		setCachedObject("webdavFileRef", ref);
		if (isMkCol) {
			m_binder.putLocal("IsMkCol", "1");
		}
		try {
			executeFilter("webdavGetLocationInformation");
			if (!ref.m_isExistingCollection && !ref.m_isExistingFile && ref.getPathArray().length > 1) {
				ref.m_askAsFile = true;
				executeFilter("webdavGetLocationInformation");
			}
		} finally {
			ref.m_askAsFile = false;
			m_binder.removeLocal("IsMkCol");
		}
		return ref;
	}

	int serve(String method, WebdavFileReference ref, WebdavFileReference dest, String prePath) throws DataException, ServiceException {
		if (CHANGES.contains(method) && !method.equals("COPY")) {
			checkLock(ref);
		}
		switch (method) {
		case "PROPFIND":
			return propfind(ref);
		case "GET":
			if (handled("webdavGet")) {
				return 303;
			}
			return get(ref);
		case "PUT":
			return put(ref);
		case "MKCOL":
			if (exists(ref)) {
				refuse(405, "csWebdavExists", ref.getPath());
			}
			if (handled("webdavMkcol")) {
				return 201;
			}
			break;
		case "DELETE":
			mustExist(ref);
			if (handled("webdavDelete")) {
				return 204;
			}
			if (ref.isFile()) {
				m_binder.putLocal("dID", ref.m_data.getLocal("dID"));
				executeServiceSimple("DELETE_BYREV_REVISION");
				return 204;
			}
			break;
		case "COPY":
		case "MOVE":
			mustExist(ref);
			if (dest == null) {
				refuse(400, "csWebdavNoDestination", method);
			}
			if (handled(method.equals("COPY") ? "webdavCopy" : "webdavMove")) {
				return 201;
			}
			break;
		case "PROPPATCH":
			mustExist(ref);
			if (handled("webdavProppatch")) {
				return 200;
			}
			String service = m_binder.getLocal("webdavProppatchServiceName");
			if (service == null && ref.isFile()) {
				service = "UPDATE_DOCINFO";
			}
			if (service != null) {
				executeServiceSimple(service);
				return 200;
			}
			break;
		case "LOCK":
			if (WebdavLocksManager.lock(ref.getLockKey(), ref.m_user) == null) {
				refuse(423, "csWebdavLockedByOther", ref.getPath());
			}
			m_binder.putLocal("lockToken", ref.getLockKey());
			return 200;
		case "UNLOCK":
			if (!ref.isLocked()) {
				refuse(409, "csWebdavNotLocked", ref.getPath());
			}
			WebdavLocksManager.unlock(ref.getLockKey());
			return 204;
		case "SEARCH":
			return search(prePath);
		default:
			refuse(405, "csWebdavMethodNotAllowed", method);
		}
		refuse(403, "csWebdavNotServed", method, ref.getPath());
		return 403;
	}

	int propfind(WebdavFileReference ref) throws DataException, ServiceException {
		Document doc = WebdavXMLUtils.newMultistatus();
		String list = m_binder.getLocal("props");
		String[] props = list == null || list.trim().length() == 0 ? null : list.trim().split("\\s*,\\s*");
		setCachedObject("xmlout", doc);
		setCachedObject("requestProps", props);
		if (!handled("webdavPropfind")) {
			mustExist(ref);
			if (ref.isExistingCollection()) {
				WebdavXMLUtils.writeCollectionInfoXML(ref, props, null, doc);
			} else {
				WebdavXMLUtils.writeItems(itemInfo(ref), props, itemProps(), null, ref.getPrePath() + ref.getPath(), false, doc, false);
			}
		}
		m_binder.putLocal("webdavResponseXml", WebdavXMLUtils.toText(doc));
		return 207;
	}

	/** GET of an item: its file, written to webdavFile when given. */
	int get(WebdavFileReference ref) throws DataException, ServiceException {
		mustExist(ref);
		if (!ref.isFile()) {
			refuse(405, "csWebdavNotServed", "GET", ref.getPath());
		}
		ResultSet info = itemInfo(ref);
		checkSecurity(info);
		DataBinder b = new DataBinder();
		for (String key : new String[] {"dID", "dDocName", "dOriginalName"}) {
			b.putLocal(key, ResultSetUtils.getValue(info, key));
			m_binder.putLocal(key, ResultSetUtils.getValue(info, key));
		}
		String target = m_binder.getLocal("webdavFile");
		if (target != null && target.length() > 0) {
			try {
				m_fileStore.copyToLocalFile(m_fileStore.createDescriptor(b, null, this), new File(target), null);
			} catch (IOException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		return 200;
	}

	/** PUT: a new item (filter webdavPut), else a new revision of the item the path names. */
	int put(WebdavFileReference ref) throws DataException, ServiceException {
		String body = m_binder.getLocal("webdavFile");
		File file = body == null || body.length() == 0 ? null : new File(body);
		try {
			if (file == null) {
				new File(DataBinder.m_tempDir).mkdirs();
				file = File.createTempFile("put", ".tmp", new File(DataBinder.m_tempDir));
				m_binder.addTempFile(file.getPath());
			}
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		if (!file.isFile()) {
			refuse(400, "csWebdavNoFile", body);
		}
		m_binder.putLocal("primaryFile:path", file.getPath());
		m_binder.m_environment.put("CONTENT_LENGTH", String.valueOf(file.length()));
		if (handled("webdavPut")) {
			return 201;
		}
		if (!ref.isFile()) {
			refuse(ref.isExistingCollection() ? 405 : 403, "csWebdavNotServed", "PUT", ref.getPath());
		}
		m_binder.putLocal("dDocName", ref.m_data.getLocal("dDocName"));
		m_binder.putLocal("primaryFile", ref.m_data.getLocal("dOriginalName"));
		executeServiceSimple("CHECKIN_UNIVERSAL");
		return 204;
	}

	/** SEARCH: GET_SEARCH_RESULTS as a WebDAV search; the items the filters give a webdavPath are answered. */
	int search(String prePath) throws DataException, ServiceException {
		m_binder.putLocal("IsWebdav", "1");
		executeServiceSimple("GET_SEARCH_RESULTS");
		executeFilter("getEnterpriseSearchResults");
		DataResultSet results = (DataResultSet) m_binder.getResultSet("SearchResults");
		FieldInfo fi = new FieldInfo();
		if (!results.getFieldInfo("webdavPath", fi)) {
			results = new DataResultSet(new String[] {"webdavPath"});
		}
		for (results.first(); results.isRowPresent();) {
			if (results.getStringValue(fi.m_index).length() == 0) {
				results.deleteCurrentRow();
			} else {
				results.next();
			}
		}
		HashMap map = itemProps();
		map.put("href", "webdavPath");
		Document doc = WebdavXMLUtils.newMultistatus();
		WebdavXMLUtils.writeItems(results, null, map, null, prePath, false, doc, false);
		m_binder.putLocal("webdavResponseXml", WebdavXMLUtils.toText(doc));
		return 207;
	}

	/** The item's DOC_INFO, as the location lookup left it; else a row with its name. */
	ResultSet itemInfo(WebdavFileReference ref) {
		ResultSet info = ref.m_data.getResultSet("DOC_INFO");
		if (info == null) {
			DataResultSet rs = new DataResultSet(new String[] {"dOriginalName", "dDocName", "dID"});
			Vector row = new Vector();
			String[] names = ref.getPathArray();
			row.add(names[names.length - 1]);
			row.add(String.valueOf(ref.m_data.getLocal("dDocName")));
			row.add(String.valueOf(ref.m_data.getLocal("dID")));
			rs.addRow(row);
			info = rs;
		}
		info.first();
		return info;
	}

	static HashMap itemProps() {
		HashMap map = new HashMap();
		map.put("displayname", "dOriginalName");
		map.put("getcontentlength", "dFileSize");
		map.put("getlastmodified", "dInDate");
		map.put("creationdate", "dCreateDate");
		return map;
	}

	boolean handled(String event) throws DataException, ServiceException {
		return !executeFilter(event);
	}

	static boolean exists(WebdavFileReference ref) {
		return ref.m_isExistingCollection || ref.m_isExistingFile;
	}

	void mustExist(WebdavFileReference ref) throws ServiceException {
		if (!exists(ref)) {
			refuse(404, "csWebdavNotFound", ref.getPath());
		}
	}

	static void refuse(int status, String key, Object... args) throws ServiceException {
		String msg = args.length == 0 ? LocaleUtils.encodeMessage(key, null) : args.length == 1 ? LocaleUtils.encodeMessage(key, null, args[0])
			: LocaleUtils.encodeMessage(key, null, args[0], args[1]);
		ServiceException se = new ServiceException(msg);
		se.m_protocolCode = status;
		se.m_errorCode = Errors.REQUEST_REFUSED;
		throw se;
	}
}
