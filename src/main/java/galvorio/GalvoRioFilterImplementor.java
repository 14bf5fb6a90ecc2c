/*
 * Answers WebDAV requests through a filter hook. doFilter stores the workspace, binder and
 * execution context in fields, reads the cached "filterParameter" and runs the handler for that
 * operation. Handlers read request state from cached objects on the context and from the shared
 * binder, run collection services, and write their results back as binder locals (status code,
 * redirect location, service parameters) or into a cached XML document. A handler returns 1 when
 * it has produced the answer itself and 0 to leave the request to default handling. Handlers also
 * pass state to each other through cached objects: webdavPut, for one, needs the foldersStartPath
 * that webdavParsePath sets.
 */
package galvorio;

import collections.CollectionAdminHandler;
import collections.CollectionHelper;
import collections.CollectionStructure;
import collections.CollectionUserHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.SimpleResultSetFilter;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaFieldConfig;
import zendatra.shared.schema.SchemaFieldData;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

/** This filter maps WebDAV service requests onto the services of the
    Folders component, selected by the "filterParameter" cached object.
  */
public class GalvoRioFilterImplementor implements FilterImplementor {

  /**
   * Request state that doFilter overwrites on every call and that all handlers read, so the
   * handlers only work after doFilter has set these fields for the current request.
   */
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;

  public GalvoRioFilterImplementor() {
  }

  /**
   * Saves the request state, then compares the cached filterParameter with each operation name and
   * runs the matching handler. A name that matches nothing returns 0, which leaves the request to
   * default handling.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
       throws DataException, ServiceException {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt; // could be either Service or ServiceManager
    int returnCode = 0;
    String parameter = (String) cxt.getCachedObject("filterParameter");
    if (parameter.equals("webdavPropfind")) {
      returnCode = webdavPropfind();
    }
    else if (parameter.equals("webdavParsePath")) {
      returnCode = webdavParsePath();
    }
    else if (parameter.equals("getEnterpriseSearchResults")) {
      returnCode = getEnterpriseSearchResults();
    }
    else if (parameter.equals("webdavGetLocationInformation")) {
      returnCode = webdavGetLocationInformation();
    }
    else if (parameter.equals("webdavCopy")) {
      returnCode = webdavCopy();
    }
    else if (parameter.equals("webdavGet")) {
      returnCode = webdavGet();
    }
    else if (parameter.equals("webdavPut")) {
      returnCode = webdavPut();
    }
    else if (parameter.equals("webdavProppatch")) {
      returnCode = webdavProppatch();
    }
    else if (parameter.equals("webdavMkcol")) {
      returnCode = webdavMkcol();
    }
    else if (parameter.equals("webdavMove")) {
      returnCode = webdavMove();
    }
    else if (parameter.equals("webdavDelete")) {
      returnCode = webdavDelete();
    }
    return returnCode;
  }

  /**
   * Resolves a link to its target. It puts the link ID into the shared binder, runs
   * COLLECTION_GET_LINKS and reads dLinkItemID from the first LINKS row. It returns null when the
   * service gives no LINKS result set or an empty one. The dLinkID local is left in the binder
   * afterwards.
   */
  protected String getTargetOfLinkID( FoldersWDFileRef fileRef )
      throws DataException, ServiceException {
    String targetID = null;
    m_binder.putLocal("dLinkID", fileRef.getLinkID());
    ((Service)m_cxt).executeServiceSimple("COLLECTION_GET_LINKS" );
    ResultSet linkRs = m_binder.getResultSet("LINKS");
    if ((null != linkRs) && linkRs.first()) {
        targetID = linkRs.getStringValueByName("dLinkItemID");
    }
    return targetID;
  }

  /**
   * Builds the PROPFIND answer for a collection in the cached xmlout document. It writes the
   * collection's own entry first and then, unless depth is 0, its items and its sub-collections.
   * Each of those is split into plain entries and links, because the two take their names from
   * different columns. Files, /core/tip and /core/did paths, and collections that do not exist
   * return 0.
   */
  protected int webdavPropfind() throws DataException, ServiceException {
    FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRef"));

    // files take default handling
    if (fileRef.isFile() || fileRef.toString().startsWith("/core/tip") || fileRef.toString().toLowerCase().startsWith("/core/did")) {                            // only collections need to be specified
    	return 0;
    }

    if( !fileRef.isExistingCollection() ) { // collection doesn't exist
    	return 0;
    }

    Document xmlout = (Document) m_cxt.getCachedObject("xmlout");
    // Maps WebDAV property names to result-set columns. The map is rewritten before each
    // writeItems call, because items, links and collections name their display columns
    // differently.
    HashMap propsColumnMap = new HashMap();
    String[] requestProps = (String[]) m_cxt.getCachedObject("requestProps");

    String depth = m_binder.getLocal("depth");
    if (depth == null) {
       // A request with no depth is treated as depth 1, which lists the collection and its direct
       // children.
       depth = "1";
    }

    // a depth 0 request on a top level entry is left to default handling
    String fileRefPath = fileRef.getOriginalRef();
    int lastSlashPos = fileRefPath.lastIndexOf('/');
    // Example: for "/Projects", lastSlashPos is 0 and the length is 9, so a depth 0 request
    // returns 0. "/" has a length of 1 and is handled here, as is "/Projects/Specs", whose last
    // slash is at 9.
    if (depth.equals("0") && (lastSlashPos == 0) && (fileRefPath.length() > 1)) {
      return 0;
    }

    // links are resolved to the collection they point to
    String dCollectionID = (fileRef.isLink() ? getTargetOfLinkID(fileRef) : fileRef.getCollectionID());
    // An empty or "/" path has no collection row to look up, so its entry is written by
    // writeCollectionInfoXML instead.
    if ((fileRefPath.length() > 0) && (!fileRefPath.equals("/"))) {
    	m_binder.putLocal("dCollectionID", dCollectionID);
    	m_binder.putLocal( "hasCollectionID", "true" );
      ((Service)m_cxt).executeServiceSimple("COLLECTION_GET_COLLECTION");

      // Adds a docinfourl column when it is asked for, keyed on dCollectionID, and writes this one
      // entry. In this method the writeItems flag is true for collection rows and false for
      // content rows.
      ResultSet collectionRs = addDocInfoUrlColumn(m_binder.getResultSet("COLLECTION"), requestProps, "COLLECTION_INFO", "dCollectionID");
      propsColumnMap.put( "displayname", "dCollectionName" );
      propsColumnMap.put( "name", "dCollectionName" );
      propsColumnMap.put( "getlastmodified", "dLastModifiedDate" );
      propsColumnMap.put( "creationdate", "dCreateDate" );
      CoreWDUtils.writeItems(collectionRs, requestProps, propsColumnMap, null, (fileRef.getPrePath() + fileRefPath), true, xmlout,false);
    }
    else {
      CoreWDUtils.writeCollectionInfoXML(fileRef, null, null, xmlout);
    }

    if (depth.equals("0")) {
      // Depth 0 stops after the collection's own entry, but the request still counts as handled
      // here.
      return 1;
    }

    //---- query and output files in folder
    m_binder.putLocal("dCollectionID", (((dCollectionID != null) ? dCollectionID : "-1") )); // root content server collection id
    m_binder.putLocal( "hasCollectionID", "true" );
    ((Service)m_cxt).executeServiceSimple("COLLECTION_GET_CONTENTS");

    // Content rows are written without the modified and creation date mappings, and href now also
    // comes from the item's original name.
    propsColumnMap.remove( "getlastmodified" );
    propsColumnMap.remove( "creationdate" );
    propsColumnMap.put( "displayname", "dOriginalName" );
    propsColumnMap.put( "name", "dOriginalName" );
    propsColumnMap.put( "href", "dOriginalName" );

    ResultSet contentsRs = addDocInfoUrlColumn(m_binder.getResultSet("CONTENTS"), requestProps, "DOC_INFO", "dID");
    // Option-list columns are replaced by their display values. This builds a new result set, so
    // the CONTENTS set in the binder keeps its stored values.
    contentsRs = getWebdavFieldViewDisplayValues(contentsRs, (Service)m_cxt );

    DataResultSet contentWithoutLinks = new DataResultSet();
    // isLink "0" keeps ordinary items, which are named by dOriginalName. The second pass keeps
    // isLink "1" rows and names them by dLinkName.
    contentWithoutLinks.copyFiltered(contentsRs, "isLink", new SimpleResultSetFilter("0"));
    CoreWDUtils.writeItems(contentWithoutLinks, requestProps, propsColumnMap, null, (fileRef.getPrePath() + fileRef.getPath()), false, xmlout,false);

    propsColumnMap.put( "displayname", "dLinkName" );
    propsColumnMap.put( "name", "dLinkName" );
    propsColumnMap.put( "href", "dLinkName" );
    DataResultSet linkedContent = new DataResultSet();
    linkedContent.copyFiltered(contentsRs, "isLink", new SimpleResultSetFilter("1"));
    CoreWDUtils.writeItems(linkedContent, requestProps, propsColumnMap, null, (fileRef.getPrePath() +  fileRef.getPath()), false, xmlout,false);

    //---- query and output folders
    propsColumnMap.put( "displayname", "dCollectionName" );
    propsColumnMap.put( "name", "dCollectionName" );
    propsColumnMap.put( "href", "dCollectionName" );
    propsColumnMap.put( "getlastmodified", "dLastModifiedDate" );
    propsColumnMap.put( "creationdate", "dCreateDate" );

    ((Service)m_cxt).executeServiceSimple( "COLLECTION_GET_COLLECTIONS" );
    ResultSet collectionsRs = addDocInfoUrlColumn(m_binder.getResultSet("COLLECTIONS"), requestProps, "COLLECTION_INFO", "dCollectionID");
    collectionsRs = getWebdavFieldViewDisplayValues(collectionsRs, (Service)m_cxt);

    // output folders which are not links
    DataResultSet foldersNotLinked = new DataResultSet();
    // Sub-collections get the same split as contents: rows that are not links first, named by
    // dCollectionName, then links, named by dLinkName.
    foldersNotLinked.copyFiltered(collectionsRs, "isLink", new SimpleResultSetFilter("0"));
    CoreWDUtils.writeItems(foldersNotLinked, requestProps, propsColumnMap, null, (fileRef.getPrePath() + fileRef.getPath()), true, xmlout,false);

    propsColumnMap.put( "displayname", "dLinkName" );
    propsColumnMap.put( "name", "dLinkName" );
    propsColumnMap.put( "href", "dLinkName" );

    DataResultSet linkedFolders = new DataResultSet();
    linkedFolders.copyFiltered(collectionsRs, "isLink", new SimpleResultSetFilter("1"));
    CoreWDUtils.writeItems(linkedFolders, requestProps, propsColumnMap, null, (fileRef.getPrePath() +  fileRef.getPath()), true, xmlout,false);

    return 1;
  }

  /**
   * Returns the input unchanged unless the client listed docinfourl, or sent a null or empty
   * property list, which is treated as asking for it. Otherwise it copies the rows, adds a
   * docinfourl column and fills it per row. Example: with infoService DOC_INFO, idField dID and a
   * row whose dID is 42, the value is the CGI URL followed by
   * "?IdcService=DOC_INFO&coreContentOnly=1&WebdavRequest=1&hasCollectionID=true&dID=42".
   */
  private ResultSet addDocInfoUrlColumn(ResultSet collectionsRs,
                                        String[] requestProps,
                                        String infoService,
                                        String idField ) throws DataException {

    boolean reqdDocinfourl = ((requestProps == null) || (requestProps.length==0) || arrayHasKey(requestProps, "docinfourl") );
    if (!reqdDocinfourl) {
    return collectionsRs;
    }

    DataResultSet adjustedRs = new DataResultSet();
    // The new column and its values are set on this copy, so the caller's result set is not given
    // the extra field.
    adjustedRs.copy(collectionsRs);

    List<FieldInfo> newFields = new  ArrayList<FieldInfo>(1);
    FieldInfo docinfourlField = new FieldInfo();
    docinfourlField.m_name = "docinfourl";
    newFields.add(docinfourlField);
    adjustedRs.mergeFieldsWithFlags(newFields, 0);

    String collection_info_url = DirectoryLocator.getCgiWebUrl(false) + "?IdcService=" + infoService + "&coreContentOnly=1&WebdavRequest=1&hasCollectionID=true&" + idField + "=";
    if (adjustedRs.first()) {
    // getFieldInfo fills in m_index for the merged column, which setCurrentValue needs in order to
    // write into it.
    adjustedRs.getFieldInfo("docinfourl", docinfourlField);
        do {
            adjustedRs.setCurrentValue(docinfourlField.m_index, collection_info_url+adjustedRs.getStringValueByName(idField) );
        } while (adjustedRs.next());
    }
    return adjustedRs;
  }

  /**
   * Exact, case-sensitive search. A null array or a null key gives false.
   */
  boolean arrayHasKey(String[] arr, String theKey) {
    if ((arr == null) || (theKey == null)) {
      return false;
    }
    for ( String aKey : arr ) {
      if (aKey.equals(theKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Works out whether the request path, or the destination path, lies under one of the root
   * collection's children. It reads those children through a separate service built on a fresh
   * binder as sysadmin. The first matching child is stored as "/name", in foldersStartPath for the
   * source or in foldersDestStartPath for the destination. It always returns 0, so the only effect
   * is on these cached objects.
   */
  protected int webdavParsePath() throws DataException, ServiceException
  {
    // Using a separate binder keeps the lookup values out of the request binder.
    DataBinder binder = new DataBinder();
    binder.putLocal("contentid", "-1");
    binder.putLocal("dUser", "sysadmin");

    ServiceData serviceData = ServiceManager.getFullService("COLLECTION_GET_REFERENCE");
    Service service = ServiceManager.createService(serviceData.m_classID,
                                                   m_ws, null, binder, serviceData);
    service.initDelegatedObjects();

    CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
    CollectionStructure col = cuh.getRootCollection();
    ResultSet rset = col.getChildrenAsResultSet(cuh);

    DataResultSet children = new DataResultSet();
    children.copy(rset);

    FieldInfo fi = new FieldInfo();
    children.getFieldInfo("dCollectionName", fi);
    String path = (String)m_cxt.getCachedObject("webdavPath");
    String destPath = CoreWDUtils.getDestRef(m_binder);

    // Find the root collection the path or destination path lies under
    boolean isFolders = false;
    // The loop stops at the first row that matches either path, so at most one of the two cached
    // objects is set. On a given row, a match on the source path is checked before the
    // destination.
    for (children.first(); !isFolders && children.isRowPresent(); children.next())
    {
      String collectionName = children.getStringValue(fi.m_index);
      // Example: with a child named Docs, "/Docs" and "/Docs/a.txt" match and store "/Docs".
      // "/Docsx/a" does not match, because a slash must follow the name.
      if (path.equals("/" + collectionName) || path.startsWith("/" + collectionName + "/") ) {
        isFolders = true;
      m_cxt.setCachedObject("foldersStartPath", "/" + collectionName);
      } else if ((destPath != null) && (destPath.equals("/" + collectionName) || destPath.startsWith("/" + collectionName + "/") )) {
        isFolders = true;
        m_cxt.setCachedObject("foldersDestStartPath", "/" + collectionName);
      }
    }

    return 0;
  }

  /**
   * Resolves a path under a top-level collection into the file ref's structure and data. It swaps
   * the binder's locals for the ref's metadata, runs COLLECTION_GET_REFERENCE, and copies the
   * resulting locals into the ref. It also records whether the ref is an existing item or
   * collection, attaches a DOC_INFO row for content, and restores the caller's locals. An empty
   * path, or one whose first element is not a top-level collection, returns 0.
   */
  protected int webdavGetLocationInformation() throws DataException, ServiceException
  {
    FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("webdavFileRef"));
    if (fileRef.getPathArray().length == 0 || !isRootFolderChild(fileRef.getPathArray()[0])) {
      return 0;
    }

    // This clone is put back both at the end and when the service fails, so the request's locals
    // are kept through the swap below.
    Properties savedLocalData = (Properties)  m_binder.getLocalData().clone();

    boolean IsMkCol = false;
    // IsMkCol is the only request local that is carried over into the swapped-in metadata.
    if ((m_binder.getLocal("IsMkCol") != null) && m_binder.getLocal("IsMkCol").equals("1")) {
      IsMkCol = true;
    }

    m_binder.setLocalData((Properties) fileRef.getMeta().clone());
    if (IsMkCol) {
      m_binder.putLocal("IsMkCol", "1");
    }

    String fileid = "-1";

    // contentid is the path element at position ref size minus 1. Example: with a ref size of 3
    // and path elements Docs, Sub and report.txt, it is report.txt. When the ref size is 0,
    // contentid stays "-1".
    if (fileRef.getRefSize() != 0) {
      fileid = fileRef.getPathArray()[fileRef.getRefSize()-1];
    }

    m_binder.putLocal("contentid", fileid);

    if (SystemUtils.isActiveTrace("webdav") && SystemUtils.m_verbose) {
        Report.trace("webdav", " galvorio.webdavGetLocationInformation() COLLECTION_GET_REFERENCE in binder="+m_binder, null);
    }

    // On failure, the caller's locals are restored before the exception is rethrown, so the
    // request binder does not keep the ref's metadata.
    try {
      ((Service)m_cxt).executeServiceSimple("COLLECTION_GET_REFERENCE");
    } catch (ServiceException | DataException e) {
      m_binder.setLocalData(savedLocalData);
      throw e;
    }

    if (SystemUtils.isActiveTrace("webdav") && SystemUtils.m_verbose) {
        Report.trace("webdav", " galvorio.webdavGetLocationInformation() COLLECTION_GET_REFERENCE out binder="+m_binder, null);
    }

    // The service's output locals become the ref's structure and the locals of its data. isContent
    // and isCollection default to false when they are absent.
    fileRef.setFileStructure(m_binder.getLocalData());
    fileRef.getData().setLocalData(m_binder.getLocalData());
    fileRef.setIsExistingFile(DataBinderUtils.getBoolean(m_binder, "isContent", false));
    fileRef.setIsExistingCollection(DataBinderUtils.getBoolean(m_binder, "isCollection", false));

    // Store DocInfo resultset
    String dID = m_binder.getLocal("dID");
    // Only content with a dID gets a DOC_INFO result set, and only when the QdocInfo query returns
    // a row. That result set is what hasDocInfo tests for.
    if (dID != null && DataBinderUtils.getBoolean(m_binder, "isContent", false)) {
      Map params = new HashMap();
      params.put("dID", dID);
      ResultSet rset = m_ws.createResultSet("QdocInfo", new MapParameters(params));
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      if (drset.first()) {
        fileRef.getData().addResultSet("DOC_INFO", drset);
      }
    }

    IsMkCol = false;
    // Restores the request's locals. The lookup results now live on the ref, not in the binder.
    m_binder.setLocalData(savedLocalData);
    return 1;
  }

  /**
   * True when a collection with exactly this name has parent ID -1, which places it directly under
   * the root. The name goes through createQuotableString before it is placed inside the quoted
   * literal.
   */
  private boolean isRootFolderChild(String firstFolderPathElement) throws DataException {
    String query = "SELECT dCollectionID FROM Collections WHERE dCollectionName='" + StringUtils.createQuotableString(firstFolderPathElement) + "' AND dParentCollectionID=-1";
    ResultSet rs = m_ws.createResultSetSQL(query);
    return rs != null && rs.first();
  }

  /**
   * Copies an item or collection to the destination ref. A locked source is refused with 423. The
   * OVERWRITE value decides what happens when the destination exists: F fails with 412, and T
   * deletes the destination first. Destination metadata is passed as "to"-prefixed locals. Source
   * metadata is passed either as DOC_INFO row values or as "from"-prefixed locals, and then the
   * chosen copy service runs.
   */
  protected int webdavCopy() throws DataException, ServiceException {
    FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(),
        m_cxt.getCachedObject("fileRef"));
    FoldersWDFileRef fileRefDest = new FoldersWDFileRef(new WebdavProfile(),
        m_cxt.getCachedObject("fileRefDest"));

    // Always begin with a locking check
    if (fileRef .isRealLocked()) {
        String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
        ServiceException se = new ServiceException(msg);
        // 423 is the WebDAV Locked status. Every status raised directly in this class uses the
        // error code -64.
        se.m_protocolCode = 423;
        se.m_errorCode = -64;
        throw se;
    }

    String strOverwrite = m_binder.getEnvironmentValue("OVERWRITE");
    if( strOverwrite == null ) {
        // A missing OVERWRITE value is treated as T, so an existing destination is replaced.
        strOverwrite = "T";
    }
    boolean bExists = false;

    // Values other than T or F (in any case) skip both branches. The destination is then not
    // deleted and the status becomes 201.
    if ( fileRefDest.doesExist()) {
        if( strOverwrite.equalsIgnoreCase("F") ) {
            String msg = LocaleUtils.encodeMessage("csUnableToOverwriteFlagIsFalse", null);
            ServiceException se = new ServiceException(msg);
            se.m_protocolCode = 412;
            se.m_errorCode = -64;
            throw se;
        }
        else if( strOverwrite.equalsIgnoreCase("T") ) {
            bExists = true;
            try {
                // The lock check runs before the delete. Any failure in this block that is not a
                // ServiceException becomes 403 Forbidden.
                CoreWDUtils.checkLock(m_cxt, fileRefDest.webdavfileRef());

                // This will throw a ServiceException if request fails
                webdavDeleteInvokeService(fileRefDest);

                // If both the source and dest are folders, we want to copy the source folder into the destinations
                // parent folder, causing a merge of dest with the source.
                    if (!fileRef.isFile() && !fileRefDest.isFile()) {
                        // After the delete, the "to" locals below are taken from the destination's
                        // parent ref.
                        fileRefDest = fileRefDest.getParent();
                    }
            } // Rethrow service exceptions, a failed delete among them
            catch( ServiceException e ) {
                throw e;
            }
            catch (Exception e) {
                String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
                ServiceException se = new ServiceException(msg);
                se.m_protocolCode = 403;
                se.m_errorCode = -64;
                throw se;
            }

        }
    }

    fileRefDest.setDependant(fileRef);
    m_binder.putLocal("current", "true");
    Properties refdestmeta = fileRefDest.getCoreWDMeta();
    // Each destination metadata key K is sent as "toK". For example, a dCollectionPath key would
    // go in as todCollectionPath.
    Enumeration e = refdestmeta.propertyNames();
    if (SystemUtils.m_verbose) {
        Report.trace("webdav", "GalvoRioFilter.webdavCopy(): m_binder.m_environment="+m_binder.m_environment,null);
        Report.trace("webdav", "GalvoRioFilter.webdavCopy(): m_binder.getEnvironmentValue(\"DESTINATION\")="+m_binder.getEnvironmentValue("DESTINATION"),null);
        Report.trace("webdav", "GalvoRioFilter.webdavCopy(): fileRefDest="+fileRefDest,null);
        Report.trace("webdav", "GalvoRioFilter.webdavCopy(): refdestmeta="+refdestmeta,null);
    }
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      // dDocName is not passed as a "to" value. After a file copy, the destination is given the
      // dDocName the binder holds once the service has run.
      if (!key.equals("dDocName"))
        m_binder.putLocal("to"+key, refdestmeta.getProperty(key));
    }

    String service_name = "COLLECTION_COPY_ITEM";

    // DocInfo resultset means is MasterFileRef
    if (fileRef.isFile() && hasDocInfo(fileRef)) {
      ResultSet docinfo = fileRef.getData().getResultSet("DOC_INFO");
      docinfo.first();
      // The DOC_INFO row's columns are copied into the locals without a prefix, and the service
      // stays COLLECTION_COPY_ITEM. Other refs send "from"-prefixed metadata and use
      // COLLECTION_COPY_ALL for files or COLLECTION_COPY_COLLECTION for collections.
      m_binder.getLocalData().putAll(ResultSetUtils.getCurrentRowProps(docinfo));
    } else {
      Properties refmeta = fileRef.getCoreWDMeta();
      e = refmeta.propertyNames();
      while(e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        m_binder.putLocal("from"+key, refmeta.getProperty(key));
      }
      service_name = fileRef.isFile() ? "COLLECTION_COPY_ALL" : "COLLECTION_COPY_COLLECTION";
    }

    ((Service)m_cxt).setConditionVar( "AlwaysAllowNestedTransactions", true );

    ((Service)m_cxt).executeServiceSimple(service_name);

    if (fileRef.isFile()) {
      fileRefDest.associate(m_binder.getLocal("dDocName"));
    }

    // 204 when an existing destination was replaced, 201 otherwise
    m_binder.putLocal("httpStatusReturnCode", "" + ( bExists ? 204 : 201 ));
    return 1;
  }

  /**
   * Answers GET on an existing collection with a 303 redirect to the collection page. The
   * URL-encoded collection path and the cached userString are appended to the URL. The root (path
   * size 0) goes to GOTO_ROOT_COLLECTION instead. Anything that is not an existing collection
   * returns 0 for default file handling.
   */
  protected int webdavGet() throws DataException, ServiceException {
    FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("webdavFileRef") );
    String userString = (String) m_cxt.getCachedObject("userString");

    // for now, only deal with collections
    // fall through to default handling if regular file
    if (!fileRef.isExistingCollection()) {
      return 0;
    }

    int nCollection = fileRef.getPathSize();
    String	redirect = DirectoryLocator.getCgiWebUrl( true );
    if( nCollection > 0 )
    {
      redirect += "?IdcService=GOTO_COLLECTION&collection="
        + StringUtils.urlEncodeEx(fileRef.toString(), false, "full", FileUtils.m_javaSystemEncoding) + userString;
    }
    else
    {

      redirect += "?IdcService=GOTO_ROOT_COLLECTION" + userString;
    }

    redirect( redirect );
    return 1;

  }

  /**
   * Only sets binder values: status 303 (See Other), the Location local and an HTML content type.
   * No response body is produced here.
   */
  protected void redirect(String redirect)
  {
    m_binder.putLocal("httpStatusReturnCode","303");
    m_binder.putLocal("Location", redirect);
    m_binder.m_contentType = "text/html";
  }

  /**
   * Checks in a new file under a folder path. It returns 0 unless webdavParsePath has set
   * foldersStartPath. It sets folderPath, using the target folder's path for a link, and refuses a
   * name that is a collection with 409. For a content item not yet in that folder, it runs
   * CHECKIN_UNIVERSAL filed under the folder's ID and answers 201. Links and existing content
   * return 0 for default handling.
   */
  protected int webdavPut() throws DataException, ServiceException {
    FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRef"));
    String foldersStartPath = (String)m_cxt.getCachedObject("foldersStartPath");
    if (foldersStartPath == null) {
      return 0;
    }

    // Passed FolderPath from fileReference
    m_binder.putLocal("folderPath", fileRef.getParent().getPath());

    // If this is a link, the folderPath should be the target folder, not the link folder
    if (fileRef.isLink()) {
      // For a link, the hierarchy metadata holds the target folder ID, and a page-merger script
      // call turns that ID into the folder's path.
      String folderID = fileRef.getMeta(CollectionAdminHandler.getHierarchyMeta());
      try {
        String linkedToItemsPath = ((Service)m_cxt).getPageMerger().evaluateScript("<$getCollectionPathFromID(" + folderID + ")$>");
      m_binder.putLocal("folderPath", linkedToItemsPath);
      } catch (Exception e) {
        throw new ServiceException(e );
      }
    }

    if( fileRef.isProvenCollection() || fileRef.isExistingCollection() ) {
        String msg = LocaleUtils.encodeMessage("csWebdavFolderExistsWithThatName", null);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 409;
        se.m_errorCode = -64;
        throw se;
    }

    // The parent path's folder ID is used both for the existence test and as the new item's
    // hierarchy value. For links it is still taken from the parent path, not from folderPath.
    long folderId = getFolderId(m_binder, fileRef.getParent().getPath());

    if( !fileRef.isLink() && !fileRef.doesContentExist(folderId, m_ws) ) {
        // Example: with WebdavIgnoreZeroBytePUT on, a PUT whose CONTENT_LENGTH is 0 skips the
        // checkin but still answers 201. A missing or unparsable length gives -1, so the checkin
        // runs.
        int contentLength = NumberUtils.parseInteger( m_binder.getEnvironmentValue( "CONTENT_LENGTH" ), -1 );
        boolean skipCheckinBecauseItHasNoContent = SharedObjects.getEnvValueAsBoolean( "WebdavIgnoreZeroBytePUT", false ) && 0 == contentLength;
        if ( !skipCheckinBecauseItHasNoContent ) {
            // on by default
            boolean setTitle = true;
            if ( SharedObjects.getEnvValueAsBoolean( "WebdavDoNotSetTitleToOriginalName", false ) ) {
                setTitle = false;
            }

            if ( setTitle ) {
                m_binder.putLocal("dDocTitle",fileRef.generateTitle());
            }
            m_binder.putLocal("primaryFile",fileRef.getOriginalFilename());
            m_binder.putLocal("IsAutoNumber", "1");
            m_binder.putLocal("IsPort", "true"); // Needed for CHECKIN
            m_binder.putLocal(CollectionAdminHandler.getHierarchyMeta(), String.valueOf(folderId)); // file it in the folder

            ((Service)m_cxt).setConditionVar( "AlwaysAllowNestedTransactions", true );
            ((Service)m_cxt).setCachedObject("UserDateFormat", LocaleResources.m_odbcFormat);
            ((Service)m_cxt).executeServiceSimple("CHECKIN_UNIVERSAL");
        }

        m_binder.putLocal("httpStatusReturnCode", "201");
        return 1;
    }
    return 0;
}

/**
 * Looks up a collection by path through temporary hasCollectionPath and dCollectionPath locals,
 * and removes them afterwards so later services on the same binder do not see them. Returns the ID
 * of the collection found.
 */
protected long getFolderId( DataBinder binder, String path ) throws ServiceException, DataException {
    CollectionUserHandler cuh = CollectionHelper.getCollectionHandler((Service)m_cxt);
    binder.putLocal("hasCollectionPath", "1");
    binder.putLocal("dCollectionPath", path);
    CollectionStructure col = cuh.getSpecifiedCollection("");
    binder.removeLocal("hasCollectionPath");
    binder.removeLocal("dCollectionPath");
    return col.getID();
}

    /**
     * Look for the docinfo resultset in the fileRef
     *
     * @param fileRef
     * @return true if the DOC_INFO resultset is present
     */
    public boolean hasDocInfo( FoldersWDFileRef fileRef ) {
        return fileRef.getData().getResultSet( "DOC_INFO" ) != null;
    }

    /**
     * Rewrite the file paths for enterprise search results.
     */
    protected int getEnterpriseSearchResults() throws DataException, ServiceException {
        // Runs only when the context is a Service and the request is flagged IsWebdav. It always
        // returns 0, so the search results continue through normal handling with the extra column
        // filled in.
        if (!(m_cxt instanceof Service)) {
            return 0;
        }
        Service service = (Service)m_cxt;

        if (DataBinderUtils.getBoolean( service.getBinder(), "IsWebdav", false)) {
            DataResultSet searchResults = (DataResultSet)service.getBinder().getResultSet( "SearchResults" );
            if (searchResults != null) {
                FieldInfo pathField = new FieldInfo();
                // Adds a webdavPath column when the result set lacks one. An existing column is
                // reused.
                if (!searchResults.getFieldInfo("webdavPath", pathField)) {
                    pathField.m_name = "webdavPath";
                    Vector v = new Vector();
                    v.addElement(pathField);
                    searchResults.mergeFieldsWithFlags( v, 3 );
                }
                FieldInfo collectionField = new FieldInfo();
                FieldInfo originalNameField = new FieldInfo();
                searchResults.getFieldInfo("xCollectionID", collectionField);
                searchResults.getFieldInfo("dOriginalName", originalNameField);
                // Caches each collection ID's path, so the info service runs once per distinct
                // collection. An ID whose lookup failed or gave no path is not cached and is tried
                // again on later rows.
                HashMap paths = new HashMap();
                for (searchResults.first(); searchResults.isRowPresent(); searchResults.next()) {
                    String xCollectionID = searchResults.getStringValue(collectionField.m_index);
                    if (xCollectionID != null && xCollectionID.length() > 0) {
                        String path = (String)paths.get(xCollectionID);
                        if (path == null) {
                            // Each lookup uses a new binder and service on the caller's workspace,
                            // so the caller's binder is untouched. The service gets the searching
                            // user's data before its security check.
                            DataBinder db = new DataBinder();
                            db.putLocal("dCollectionID", xCollectionID );
                            db.putLocal("hasCollectionID", "true" );
                            db.putLocal("mustExist", "false");
                            try {
                                ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
                                Service colservice = ServiceManager.createService(serviceData.m_classID,
                                                                               service.getWorkspace(), null, db, serviceData);
                                // The service is run step by step: delegates, user data, security
                                // check, then pre-, main and post-actions. The path is then read
                                // from its binder.
                                colservice.setSendFlags(true, true);
                                colservice.initDelegatedObjects();
                                colservice.setUserData(service.getUserData());
                                colservice.globalSecurityCheck();
                                colservice.preActions();
                                colservice.doActions();
                                colservice.postActions();
                                path = db.getLocal("dCollectionPath");
                                if (path != null && path.length() > 0) {
                                    paths.put(xCollectionID, path);
                                }
                            }
                            catch (Exception e) {
                                // A failed lookup is only traced, and that row's webdavPath stays
                                // unset.
                                Report.trace("webdav", "Unable to find path for collection.", e);
                            }
                        }
                        if (path != null && path.length() > 0) {
                            String dOriginalName = searchResults.getStringValue(originalNameField.m_index);
                            // Example: the path "/Projects/Specs/" and the name "plan.doc" give
                            // "/Projects/Specs/plan.doc". The two are joined with no separator
                            // added.
                            searchResults.setCurrentValue(pathField.m_index, path + dOriginalName);
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Delete the referenced item or collection.
     */
    protected int webdavDelete() throws DataException, ServiceException {
        // Deletes the referenced item or collection through the collection command and answers
        // 204. Files return 0 for default handling when WebDAVExpireWhenDelete is on or the ref is
        // a /core/tip path.
        FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(),
                                               m_cxt.getCachedObject("fileRef"));

        boolean doExpire = SharedObjects.getEnvValueAsBoolean("WebDAVExpireWhenDelete", false);

        if (fileRef.isFile() && (doExpire || fileRef.toString().startsWith("/core/tip"))) {
            return 0;
        }

        // This will throw a ServiceException when it fails
        webdavDeleteInvokeService(fileRef);

        // remember to clean up
        m_binder.removeLocal("RedirectParams");

        // 204 (No Content) is success
        m_binder.putLocal("httpStatusReturnCode", "204");

        return 1;
    }

    /**
     * Builds the command properties for the collection handler. Files go to COLLECTION_DELETE_ITEM
     * by dDocName, plus the folder hierarchy value when the ref's data has one. Collections go to
     * COLLECTION_DELETE by path. A dLinkID in the ref's data adds isLink=1 and that link ID.
     */
    private void webdavDeleteInvokeService(FoldersWDFileRef fileRef) throws DataException, ServiceException  {
        CollectionUserHandler cuh = CollectionHelper.getCollectionHandler((Service)m_cxt);
        String service_name = "COLLECTION_DELETE_ITEM";
        Properties commandProps = new Properties();
        if (fileRef.isFile()) {
            commandProps.put( "dDocName", fileRef.getFileID() );
            String collectionIDKey = CollectionAdminHandler.getHierarchyMeta();
            String collectionID = fileRef.getData().getLocal(collectionIDKey);
            if (collectionID != null) {
                commandProps.put(collectionIDKey, collectionID);
            }
        } else {
            service_name = "COLLECTION_DELETE";
            commandProps.put("dCollectionPath",fileRef.getPath());
            commandProps.put("hasCollectionPath", "true");
        }
        String dLinkID = fileRef.getData().getAllowMissing("dLinkID");
        if (dLinkID != null) {
            commandProps.put("isLink", "1");
            commandProps.put("dLinkID", dLinkID);
        }
        commandProps.put("IdcService",service_name);
        ((Service)m_cxt).setCachedObject("UserDateFormat", LocaleResources.m_odbcFormat);
        ((Service)m_cxt).setConditionVar( "AlwaysAllowNestedTransactions", true);
        DataBinder returndb = cuh.executeCommand(commandProps);
        if (returndb != null && returndb.getLocal("StatusCode") != null)  {
            ((Service)m_cxt).createServiceExceptionEx(null, returndb.getLocal("errorLocalized"),
                                                      Integer.parseInt(returndb.getLocal("StatusCode")));
        }
    }

    /**
     * Proppatch prepares the binder for updating the metadata of fileRef.
     */
    protected int webdavProppatch() throws DataException, ServiceException {
        FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRef"));

        // Only fills locals and always returns 0, leaving the update itself to default handling.
        // Files get dDocName and dID. Collections get their path and COLLECTION_UPDATE as
        // webdavProppatchServiceName. /core/tip files are left as they are.
        if (fileRef.isFile()) {
          if (fileRef.toString().startsWith("/core/tip")) {
              return 0;
          }
          m_binder.putLocal("dDocName", fileRef.getFileID());
          m_binder.putLocal("dID", fileRef.getData().getLocal("dID"));
        }
        else {
            m_binder.putLocal("dCollectionPath", fileRef.getPath());
            m_binder.putLocal("hasCollectionPath", "true");
            m_binder.putLocal("webdavProppatchServiceName", "COLLECTION_UPDATE");
        }

        return 0;
    }

    /**
      mkcol creates a new collection.
      * @throws zendatra.data.DataException
      * @throws zendatra.common.ServiceException
      */
    protected int webdavMkcol() throws DataException, ServiceException {
        FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRef"));
        // The new collection is named by its full path. COLLECTION_ADD runs through the request's
        // service, and the answer is 201.
        m_binder.putLocal("dCollectionPath", fileRef.getPath());
        m_binder.putLocal("hasCollectionPath", "true");
        ((Service)m_cxt).executeServiceSimple("COLLECTION_ADD");

        m_binder.removeLocal("RedirectParams");

        m_binder.putLocal("httpStatusReturnCode", "201");

        return 1;
    }

    /**
     * move moves a collection or item.
     *
     * @throws zendatra.data.DataException
     * @throws zendatra.common.ServiceException
     */
    protected int webdavMove() throws DataException, ServiceException {
        FoldersWDFileRef fileRef = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRef"));
        FoldersWDFileRef fileRefDest = new FoldersWDFileRef(new WebdavProfile(), m_cxt.getCachedObject("fileRefDest"));

        // Destination locals carry the "to" prefix. Items move into the destination's parent,
        // while collections replace todCollectionPath with the full destination path further down.
        m_binder.putLocal("todCollectionPath", fileRefDest.getParent().getPath());

        m_binder.putLocal("tohasCollectionPath", "true");

        String service = "COLLECTION_MOVE_ITEM";

        if (fileRef.isFile()) {
            // If dest path is the same as the source path it's simply a rename,
            // so pass the new name along.
            if (fileRefDest.getParent().getPath().equals(fileRef.getParent().getPath())) {
                // Example: moving /Docs/a.txt to /Docs/b.txt has the same parent, /Docs, on both
                // sides, so toContentName becomes b.txt. A move to /Other/a.txt passes no new
                // name.
                m_binder.putLocal("toContentName", fileRefDest.getLastRef());
            }
            if (fileRef.isLink()) {
                // A link item sends its link values with the Content prefix. A link collection
                // uses the fromCollection prefix instead.
                m_binder.putLocal("ContentdLinkID", fileRef.getMeta("dLinkID"));
                m_binder.putLocal("ContentisLink", "true");
            }

            // Define the location variables used by COLLECTION_MOVE_ITEM to tell what is
            // going to be moved; "/core/tip" refs keep them in the data rather than the local data.
            if (fileRef.toString().startsWith("/core/tip")) {
                m_binder.putLocal("dID", fileRef.getData().get("dID"));
                m_binder.putLocal("dDocName", fileRef.getData().get("dDocName"));
                m_binder.putLocal("dOriginalName", fileRef.getData().get("dOriginalName"));
            } else {
                m_binder.putLocal("dID", fileRef.getData().getLocal("dID"));
                m_binder.putLocal("dDocName", fileRef.getData().getLocal("dDocName"));
                m_binder.putLocal("dOriginalName", fileRef.getData().getLocal("dOriginalName"));
            }
        }
        else {
            service = "COLLECTION_MOVE_COLLECTION";
            m_binder.putLocal("todCollectionPath", fileRefDest.getPath());
            if (fileRef.isLink()) {
              m_binder.putLocal("fromCollectiondLinkID", fileRef.getMeta("dLinkID"));
              m_binder.putLocal("fromCollectionisLink", "true");
            }
            m_binder.putLocal("fromhasCollectionPath", "true");
            m_binder.putLocal("fromdCollectionPath", fileRef.getPath());
        }

        ((Service)m_cxt).setConditionVar( "AlwaysAllowNestedTransactions", true );

        ((Service)m_cxt).executeServiceSimple(service);

        // Item and collection moves both answer 201, whether or not the destination already
        // existed.
        m_binder.putLocal("httpStatusReturnCode", "201");

        return 1;
    }

    public static ResultSet getWebdavFieldViewDisplayValues(ResultSet rs, Service service)
          throws DataException, ServiceException {
        SchemaFieldConfig fieldConfig = (SchemaFieldConfig) SharedObjects.getTable("SchemaFieldConfig");
        SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
        int numFields = rs.getNumFields();
        String[] fields = new String[numFields];
        for (int x = 0; x < numFields; x++) {
          fields[x] = rs.getFieldName(x);
        }
        DataResultSet drs = new DataResultSet(fields);
        for (rs.first(); rs.isRowPresent(); rs.next()) {
          Vector values = new Vector();
          for (int x = 0; x < numFields; x++) {
            String fieldName = rs.getFieldName(x);
            String fieldValue = rs.getStringValue(x);
            String result = fieldValue;
            SchemaFieldData field = (SchemaFieldData) fieldConfig.getData(fieldName);
            if ((field != null) && (field.get("dIsOptionList").equals("1"))) {
              String viewName = field.get("dOptionListKey");
              if ((viewName != null) && (viewName.startsWith("view://"))) {
                viewName = viewName.substring(7);
                SchemaViewData viewData = (SchemaViewData) views.getData(viewName);
                String optionListType = field.get("dOptionListType");
                // Any list type containing "multi", multi2 included, takes the split-and-join
                // path.
                if ((optionListType != null) && (optionListType.indexOf("multi") >= 0)) {
                    // This is a multiselect field which requires us to do special mapping
          String storageSep = field.get("MultiselectStorageSeparator", ", ");
          String displaySep = field.get("MultiselectDisplaySeparator", ", ");
          // Split it up, get mapped strings, and join them again
                    Object[] keys = parseList(fieldValue, storageSep).toArray();
          IdcStringBuilder displayStringBuilder = new IdcStringBuilder();
          for (int i = 0; i < keys.length; ++i) {
            String key = (String) keys[i];
                      String displayString = getWebdavViewDisplayValue(viewData, key, service);
            if (displayString == null) {
              // Unmapped keys are traced in verbose mode, and always for multi2 types.
              if( SystemUtils.m_verbose || (optionListType.indexOf("multi2") >= 0)) {
                SystemUtils.trace("schemapagecreation",
                            "Could not map inside multivalue, internal value '" + key + "' to display value "
                                      + "using the view " + viewName );
              }
                        displayString = key;
            }
            if (i > 0) {
              displayStringBuilder.append(displaySep);
            }
            displayStringBuilder.append(displayString);
          }
                    result = displayStringBuilder.toString();
                } else {
                    // For single-value fields, a null from the lookup falls back to the stored
                    // value.
                    result = getWebdavViewDisplayValue(viewData, fieldValue, service);
                    if (result == null) {
                        if (SystemUtils.m_verbose || (optionListType != null && optionListType.indexOf("multi2") >= 0)) {
                          SystemUtils.trace("schemapagecreation",
                                  "Could not map inside multivalue, internal value '" + fieldValue + "' to display value "
                                          + "using the view " + viewName );
                        }
                        result = fieldValue;
                    }
                }
              }
            }
            values.add(result);
          }
          drs.addRow(values);
        }
        return drs;
      }

      /**
       * Looks the key up in the view by primary key and computes the display value from the
       * returned row. It returns null when the view is missing, when the lookup throws (which is
       * traced), or when a non-empty key finds no row. An empty key with no row gives "", as does
       * a row that has no displayable field.
       */
      public static String getWebdavViewDisplayValue(SchemaViewData data, String key, ExecutionContext context)
          throws ServiceException {
        if (data == null) {
          return null;
        }
        String theValue = null;
        ResultSet rset = null;
        try {
          Map args = new HashMap();
          args.put("primaryKey", new String[] { key });
          rset = data.getViewValues(args);
        } catch (DataException e) {
          SystemUtils.traceDumpException("schemapagecreation", "unable to get values from view '" + data.m_name + "' with key '" + key + "'", e);
        }

        if ((rset != null) && (rset.isRowPresent())) {
          theValue = data.computeDisplayValue(rset, context, 1);
          if (theValue == null) {
            SystemUtils.trace("schemapagecreation", "Unable to find a displayable field for view '" + data.m_name);
            theValue = "";
          }
        } else if (key.length() == 0) {
          theValue = "";
        }

        return theValue;
      }

      /**
       * Splits the value at every occurrence of sep and drops empty pieces, including a trailing
       * one. Example: "a, , b, " with sep ", " gives a, then an empty piece that is skipped, then
       * b, and then an empty remainder, so the result is a and b.
       */
      public static List parseList(String value, String sep)
      {
        int sepLength = sep.length();
        int index;
        List keys = new ArrayList();
        while ((index = value.indexOf(sep)) >= 0) {
          String key = value.substring(0, index);
          value = value.substring(index + sepLength);
          if (key.length() == 0) continue;
          keys.add(key);
        }

        if (value.length() > 0) {
          keys.add(value);
        }

        return keys;
      }
      /**
       * Returns a fixed release-information string and ignores its argument.
       */
      public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 113172 $"; }

}
