package collections;

import zendatra.common.AppObjectRepository;
import zendatra.common.EnvUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcCounterUtils;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.DocFieldUtils;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Provides server-side meta data for collection system
 * implementation of common services
 */
abstract public class CollectionAdminHandler extends CollectionServiceHandler
{
	public static final String m_collectionMetaTable = "ColMeta";
	public static final String m_collectionsTable = "Collections";
	public static final String m_LinksTable = "Links";

	public static boolean m_bVirtualfs = false;


	public void setDefaultConfig( String strKey, String strValue )
	{
		// Only keys that are not yet set are filled in, so configured values always win.
		if( SharedObjects.getSafeEnvironment().getProperty( strKey ) == null )
		{
			SharedObjects.putEnvironmentValue( strKey , strValue );
		}
	}

	// Setup non-configurable variables here
	static boolean bEvent = false;
    static Object initial = new Object();

	// Web url map functions, looked up at class load
	private static Method m_methodLoadWebUrlMap = null;
	private static Method m_methodSaveWebUrlMap = null;
	public static boolean m_bRunOncePerInstance = false;

	protected static int m_adminSync [] = new int []{0};
    static final String[] trueFalseFieldEnvs = new String[] {
	    "CollectionHiddenMeta",
	    "CollectionReadOnlyMeta",
	    "CollectionInhibitUpdateMeta",
	    "CollectionForceFolderSecurityMeta"};
    static final String countBadTrueFalseFieldSql = "SELECT COUNT(*) FROM TABLE WHERE METAFIELD = '1' OR  METAFIELD = '0'";
    static final String FOLDER_TRUEFALSE_VIEW = "view://Folders.TrueFalseView";
    static final String updateBadTrueFieldSql = "UPDATE TABLE SET METAFIELD='TRUE' WHERE METAFIELD = '1'";
    static final String updateBadFalseFieldSql = "UPDATE TABLE SET METAFIELD='FALSE' WHERE METAFIELD = '0'";
    static final String[] updateBadSqlList = new String[] {
    		updateBadTrueFieldSql,
    		updateBadFalseFieldSql};

	/**
	 * The web URL map utilities are looked up by reflection. If the class or its methods are
	 * missing, both Method fields stay null and the load and save calls throw.
	 */
	static
	{
		try
		{
			Class webUrlMapUtils = Class.forName( "weburlmap.WebUrlMapUtils" );
			m_methodLoadWebUrlMap = webUrlMapUtils.getMethod( "loadWebUrlMap", DataBinder.class );
			m_methodSaveWebUrlMap = webUrlMapUtils.getMethod( "saveWebUrlMap", DataBinder.class );
		}
		catch( ClassNotFoundException cnfe )
		{
			// web url mapping is not available
		}
		catch( NoSuchMethodException nsme )
		{
			// web url mapping is not available
		}
	}

	/**
     * Default constructor for subclasses
     */
	public CollectionAdminHandler() throws ServiceException, DataException
	{
		if( SystemUtils.isActiveTrace( "folderscache" ) && SystemUtils.m_verbose )
		{
			Report.trace( "folderscache", "Active " + CollectionStructure.getNumActive() + "   Accessible (m_htIDtoCol): " + CollectionStructure.m_htIDtoCol.size(), null );
		}
		// Config defaults are filled in every time, but the Refresh listener is registered only
		// once for the class, guarded by bEvent.
		synchronized (initial)
		{
			setDefaultConfig( "CollectionCopyEnabled", "false" );
			setDefaultConfig( "CollectionDynamicInherit", "false" );
			setDefaultConfig( "CollectionPropagateCollections", "true" );
			setDefaultConfig( "CollectionAllowPropagateFromInhibited", "true" );
			setDefaultConfig( "ExploreStandardLook", "true" );
			setDefaultConfig( "CollectionLogging", "true" );
			setDefaultConfig( "CollectionNestedDelete", "true" );

			if( bEvent )
			{
				return;
			}

            EventCallback ec = new EventCallback()
            {
				public void onEvent( Event e )
				{
					try
					{
						CollectionUserHandler cuh = e.m_userHandler;
						if( cuh == null )
						{
							cuh = CollectionHelper.getCollectionHandler( HelperHandler.createService() );
							if( cuh == null || cuh.getWorkspace() == null || !HelperHandler.doesTableExist( cuh.getWorkspace(), m_collectionMetaTable ) )
							{
								return;
							}
						}
						CollectionStructure col = cuh.getRootCollection();
						if( col == null )
						{
							return;
						}
						String strAction = e.getValue( 0 );
						if( strAction == null )
						{
							return;
						}
						String strID = e.getValue( 1 );
						// The target is resolved only when an ID is given. The single-item actions
						// do nothing when the ID is missing or unknown.
						CollectionStructure target = ( strID != null )?col.getByIDIfExists( cuh, Long.valueOf( strID ).longValue() ):null;
						if( strAction.equals( "RefreshAll" ) )
						{
						    col.refreshAllEx();
						}
						else if( strAction.equals( "RefreshAllContent" ) )
						{
						    col.refreshAllContentEx( cuh );
						}
						else if( target != null )
						{
							if( strAction.equals( "RefreshSingle" ) )
							{
								target.refreshEx( cuh );
							}
							else if( strAction.equals( "RefreshContentSingle" ) )
							{
								target.refreshContentEx( cuh );
							}
							else if( strAction.equals( "RefreshCollectionsSingle" ) )
							{
								target.refreshCollectionsEx( cuh );
							}
						}
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
					}
				}
            };
            EventManager.addListener( "Refresh", ec );
            bEvent = true;
        }
	}

	/**
	 * Load the weburlmap meta data using weburlmap runtime tools
	 * @param db
	 * @throws ServiceException
	 */
	public static void loadWebUrlMap( DataBinder db ) throws ServiceException
	{
		try
		{
			if( m_methodLoadWebUrlMap == null )
			{
				throw new ServiceException( "!csWebUrlMappedFolderFunctionNotAvailable" );
			}
			// Any failure, including the missing-function case above, is wrapped as
			// csFoldersInternalError.
			m_methodLoadWebUrlMap.invoke( null, db );
		}
		catch( Exception invokeException )
		{
			throw new ServiceException( "!csFoldersInternalError", invokeException );
		}
	}

	/**
	 * Determine if there are any weburlmapped folders
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static boolean hasWebUrlMappedFolders() throws DataException, ServiceException
	{
	    DataResultSet rs = getWebUrlMappedFolders();
	    return( rs != null && rs.getNumRows() > 0 );
	}

	/**
	 * Get the cached weburlmapped folders, loading them on first use
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet getWebUrlMappedFolders() throws DataException, ServiceException
	{
		// Returns null when the feature is disabled. hasWebUrlMappedFolders treats null as having
		// no folders.
		if( !SharedObjects.getEnvValueAsBoolean( "WebUrlMappedFoldersEnabled", false ) )
		{
			return null;
		}
		DataResultSet webUrlMappedFolders = SharedObjects.getTable( "WebUrlMappedFolders" );
		if( webUrlMappedFolders == null )
		{
			webUrlMappedFolders = initWebUrlMappedFolders();
		}
		return webUrlMappedFolders;
	}

	/**
	 * lazy initialization of weburlmapped folders
	 * weburlmapped folders are important to browse
	 * or retreive content from the web server
	 * @return
	 * @throws ServiceException
	 */
	static DataResultSet initWebUrlMappedFolders() throws DataException, ServiceException
	{
		SubjectCallbackAdapter sc = new SubjectCallbackAdapter()
		{
			public void refresh( String subject ) throws DataException, ServiceException
			{
			    DataResultSet folderRulesRs = loadAndgetWebUrlMappedFoldersRs();
			    if( folderRulesRs != null )
			    {
			    	SharedObjects.putTable( "WebUrlMappedFolders", folderRulesRs );
			    }
			}
		};
		// The callback keeps the shared table current after rule changes; it also stores this
		// first load in the table.
		SubjectManager.registerCallback( "weburlmaprulesupdate", sc );
		sc.refresh( "weburlmaprulesupdate" );
	    return ( DataResultSet )SharedObjects.getTable( "WebUrlMappedFolders" );
	}

	/*
	 * load weburlmap rules from weburlmap data files
	 * and parse out the relevent web-mapped folders
	 */
	static DataResultSet loadAndgetWebUrlMappedFoldersRs() throws DataException, ServiceException
	{
	    DataBinder weburlmapBinder = new DataBinder();
	    loadWebUrlMap( weburlmapBinder );
	    ResultSet webUrlMapRules = weburlmapBinder.getResultSet( "WebUrlMapRules" );
	    return webUrlMapRules != null? getWebUrlMappedFoldersRs( webUrlMapRules ) : null;
	}

	/**
	 * Save the weburlmap meta data using weburlmap runtime tools
	 * @param db
	 * @throws ServiceException
	 */
	public static void saveWebUrlMap( DataBinder db ) throws ServiceException
	{
		try
		{
			if( m_methodSaveWebUrlMap == null )
			{
				throw new ServiceException( "!csWebUrlMappedFolderFunctionNotAvailable" );
			}
			m_methodSaveWebUrlMap.invoke( null, db );
		}
		catch( Exception invokeException )
		{
			throw new ServiceException( "!csFoldersInternalError", invokeException );
		}
	}

	/**
	 * Should the configuration be cached
	 * @return
	 */
	public static boolean isCached()
	{
		return SharedObjects.getEnvValueAsBoolean( "CollectionUseCache", false );
	}

	/**
	 * Should the marked folders be cached
	 * @return
	 */
	public boolean areMarkedFoldersCached()
	{
		return SharedObjects.getEnvValueAsBoolean( "CollectionUseMarkedFolderCache" , true);
	}

	/**
	 * Is the system locked
	 * if the system is locked, no manipulators
	 * of collection meta data are allowed
	 */
	protected boolean isSystemLocked()
	{
		return SharedObjects.getEnvValueAsBoolean( "CollectionSystemLocked", false );
	}

	/**
	 * Initialize collections environment
	 */
	public void init( Service service ) throws ServiceException, DataException
	{
		super.init( service );
		DocFieldUtils.setFieldTypes( m_binder );
	}


    static class SubjectCallbackWorkspaceAdapter extends SubjectCallbackAdapter
    {
    	public Workspace m_workspace;
    	public void setWorkspace( Workspace ws )
    	{
    		m_workspace = ws;
    	}
    }

	/**
	 * Prime collection meta data
	 * @param ws
	 * @throws DataException
	 */
	public static void primeMeta( Workspace ws ) throws DataException
	{
		resetMetadata( ws );
		// The callback is registered each time this method runs, so repeated priming adds more
		// "databaseupdate" listeners.
		SubjectCallbackWorkspaceAdapter sc = new SubjectCallbackWorkspaceAdapter()
		{
			public void refresh( String subject ) throws DataException, ServiceException
			{
				if( m_workspace != null )
				{
				    CollectionSearchHandler.resetMetadata( ws );
				}
				else
				{
					System.out.println( "no workspace!" );
				}
			}
		};
		sc.setWorkspace( ws );
		SubjectManager.registerCallback( "databaseupdate", sc );
	}

	/**
	 * Get the current user data style desired
	 * @return
	 */
	protected String getStyle()
	{
		String strStyle = m_binder.getLocal( "exploreStyle" );
		if( strStyle == null )
		{
			strStyle = SharedObjects.getEnvironmentValue( "exploreStyle" );
			if( strStyle == null )
			{
				strStyle = "virtualfs";
			}
		}
		return strStyle;
	}

	/**
	 * Read web url maps and put them into the current binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void readWebUrlMap() throws DataException, ServiceException
	{
		loadWebUrlMap( m_binder );
	}


	/**
	 * Fill in the latest web-mapped folders
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void filterMappedFolders() throws DataException, ServiceException
	{
	    m_binder.addResultSet( "WebUrlMappedFolders", getWebUrlMappedFoldersRs( m_binder.getResultSet( "WebUrlMapRules" ) ) );
		String webserver = SharedObjects.getEnvironmentValue( "WebServer" );
		Report.trace( "folders", " *** WebServer=" + webserver, null );
		// In app-server hosting the relative web root loses its first character, normally the
		// leading slash.
		String urlMapPrefix = EnvUtils.isHostedInAppServer() ? SharedObjects.getEnvironmentValue( "HttpRelativeWebRoot" ).substring(1) : "";
		Report.trace( "folders", " *** urlMapPrefix=" + urlMapPrefix, null );
		m_binder.putLocal( "UrlMapPrefix", urlMapPrefix );
	}

	/**
	 * Actual code to parse and convert weburlmap agreements into relevant
	 * web-mapped folders
	 * @param rulesRs
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet getWebUrlMappedFoldersRs( ResultSet rulesRs ) throws DataException, ServiceException
	{
	    String folderRulesRsCols[] = {"wwMappedFolder", "wwFolderWebUrl", "wwKey", "wumrUrlPattern", "wwFolderWebUrlActiveStatus"};
	    DataResultSet folderRulesRs = new DataResultSet( folderRulesRsCols );

	    boolean useSsl = SharedObjects.getEnvValueAsBoolean( "UseSSL", false );
	    String proto = useSsl ? "https://" : "http://";
	    String httpWebMapBaseRoot = proto + SharedObjects.getEnvironmentValue( "HttpServerAddress" ) + "/" ;
	    rulesRs.first();
	    while( rulesRs.isRowPresent() )
	    {
	        // We are looking for rules whose pattern contains
	        // 'IdcService=COLLECTION_GET_FILE' and 'folderPath='
	        //
	        // From these we construct:
	        // a) FolderPath = everything after the last instance of 'folderPath=', up to any '<'
	        // b) FolderWebUrl = base web root + the url-encoded key (slashes kept)
	        //
		    if( rulesRs.getStringValue( 2 ).contains( "IdcService=COLLECTION_GET_FILE" ) && rulesRs.getStringValue( 2 ).contains( "folderPath=" ) )
		    {
		        ArrayList row = new ArrayList();

		        String urlKey = rulesRs.getStringValue( 0 );
		        String urlRule = rulesRs.getStringValue( 2 );
		        // The folder path is taken from the last "folderPath=" and ends at the first "<".
		        // For "...folderPath=/a/b<x" that gives "/a/b".
		        String folderPath = urlRule.substring( urlRule.lastIndexOf( "folderPath=" ) );
		        folderPath = folderPath.substring( "folderPath=".length() );
		        int endOfFolderPath = folderPath.indexOf( "<" );
		        if (endOfFolderPath > -1) {
		        	folderPath = folderPath.substring(0, endOfFolderPath);
		        }
		        row.add( folderPath );

		        // The key is URL-encoded but encoded slashes are put back, so "a/b c" keeps its
		        // slash in the web URL.
		        String folderWebUrl = httpWebMapBaseRoot + StringUtils.replaceString( StringUtils.urlEncodeEx( urlKey, false ), "%2f", "/", 0 );
		        row.add( folderWebUrl );
		        row.add( urlKey );
		        row.add( urlRule );
		        row.add( getFolderWebUrlActiveStatus( folderWebUrl ) );
		        folderRulesRs.addRowWithList( row );
		    }
	        rulesRs.next();
	    }
	    return folderRulesRs;
	}

	protected static String getFolderWebUrlActiveStatus( String folderWebUrl )
	{
	    String status = "csUnknownError";
	    try
	    {
	        URL url = new URL( folderWebUrl );
	        // This opens a live HTTP connection for each mapped folder, so building the list costs
	        // one request per rule.
	        InputStream s = url.openConnection().getInputStream();
	        s.close();
	        status = "active";
	    }
	    catch( FileNotFoundException fnfe )
	    {
	        status = "inactive";
	    }
	    catch( IOException ioe )
	    {
	        // A 401 response means the URL exists but needs a login, so it counts as active. Other
	        // IO errors leave csUnknownError.
	        if (ioe.getMessage().contains("401"))
	    	{
	        	// exists but is not accessible without login
	        	status = "active";
	    	}
	    	else
	    	{
	            Report.trace( "folders", " *** FolderWebUrlActiveStatus for "+folderWebUrl + "="+ioe.getMessage(), ioe );
	    	}
	    }
	    return status;
	}

	/**
	 * Adding the current mapped folder with an associated weburlmap key
	 * It's usually a good convention, to have the weburlmap key be the
	 * same as the folder path.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void addMappedFolderToWebUrlMap() throws DataException, ServiceException
	{
	    // Retrieve the weburlmap rules
		loadWebUrlMap( m_binder );
		ResultSet rulesRs = m_binder.getResultSet( "WebUrlMapRules" );

		// The key must be unique
		String prefix = m_binder.getLocal( "mdUrlKey" );

		String editUrlMapping = m_binder.getLocal( "editUrlMapping" );
		// The key must be unique, but for the rule being edited. An existing key raises an exception before the rules are copied.
		if (!prefix.equals(editUrlMapping) && ResultSetUtils.findValue(rulesRs, "wumrKey", prefix, "wumrKey") != null)
		{
		    m_service.createServiceException( null, LocaleUtils.encodeMessage( "csCollectionWebMapFolderUrlKeyExists", null, prefix ) );
		}

		// Copy the rules
		DataResultSet rulesRsNew = new DataResultSet();
		rulesRsNew.copy( rulesRs, 0 );

		// remove the add component name from the copied Generic Weburlmap agreement
		String fieldNames [] = { "idcComponentName" };
		rulesRsNew.removeFields( fieldNames );

		//if not a new one, we need to remove the old one first...
		if (!editUrlMapping.equals("0"))
		{
			removePrefixRow(rulesRsNew, editUrlMapping);
		}

		// Create the folderPath element using the template in the environment
		// setting CollectionWebUrlMapTemplate
		String mdValuePath = m_binder.getLocal( "mdValuePath" );

		String mapTemplate = SharedObjects.getEnvironmentValue("CollectionWebUrlMapTemplate");

		// Only the first folderPath placeholder in the template is replaced.
		String map = mapTemplate.replaceFirst( "<!--folderPath-->", Matcher.quoteReplacement( mdValuePath ) );

		// Add the prefix to the copy of the rules
		Vector v = new Vector();
		v.addElement( prefix );
		v.addElement( "suffix" );
		v.addElement( map );

		rulesRsNew.addRow(v);

		// Save the modified rules
		DataBinder binder = new DataBinder();
		binder.addResultSet( "WebUrlMapRules", rulesRsNew );
		saveWebUrlMap( binder );

		// Notify anyone who cares
		SubjectManager.notifyChanged( "weburlmaprulesupdate" );
		SubjectManager.forceRefresh( "weburlmaprulesupdate" );
	}

	/**
	 * Remove a mapped folder from the current weburlmap weburlmap agreements
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void removeMappedFolderFromWebUrlMap() throws DataException, ServiceException
	{
		// Retrieve the weburlmap rules
		loadWebUrlMap( m_binder );
		ResultSet rulesRs = m_binder.getResultSet( "WebUrlMapRules" );

		String prefix = m_binder.getLocal( "mdDeleteKey" );

		if( ResultSetUtils.findValue( rulesRs, "wumrKey", prefix, "wumrKey" ) == null )
		{
		    m_service.createServiceException( null, LocaleUtils.encodeMessage( "csCollectionWebMapFolderUrlKeyDoesNotExist", null, prefix ) );
		}

		// Copy the rules
		DataResultSet rulesRsNew = new DataResultSet();
		rulesRsNew.copy( rulesRs, 0 );

		// remove the remove component name from the copied Generic Weburlmap agreement
		String fieldNames [] = { "idcComponentName" };
		rulesRsNew.removeFields( fieldNames );

		//need to remove the old one first...
		removePrefixRow(rulesRsNew, prefix);

		// Save the modified rules
		DataBinder binder = new DataBinder();
		binder.addResultSet( "WebUrlMapRules", rulesRsNew );
		saveWebUrlMap( binder );
		// Notify anyone who cares
		SubjectManager.notifyChanged( "weburlmaprulesupdate" );
		SubjectManager.forceRefresh( "weburlmaprulesupdate" );
	}

   /**
    * @func removePrefixRow
    * @brief removes the weburlmap row based on the prefix ID
    * @param rulesRsNew
    * @param prefix
    */
	private void removePrefixRow(DataResultSet rulesRsNew, String prefix)
	{
		rulesRsNew.first();
		while(rulesRsNew.isRowPresent())
		{
			// The cursor moves forward only when no row is deleted, because deleteCurrentRow
			// leaves the cursor on the row that follows.
			if (rulesRsNew.getStringValueByName("wumrKey").equals(prefix))
			{
				rulesRsNew.deleteCurrentRow();
			}
			else
			{
			  rulesRsNew.next();
			}
		}
	}

	/**
	 * Determine if this instance of the folders application has certain meta data types
	 * this enables certain queues in the folders UI to be visible or invisible
	 * those queues include query-based dynamic folders and hierarchical folders
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void setHasTypes() throws DataException, ServiceException
	{
		m_binder.removeLocal( "hasQueryBased" );
		m_binder.removeLocal( "hasHierarchicalBased" );
		// The advanced style always shows query folders. virtualfs shows them only when query
		// folders are enabled and exist, and it also always shows hierarchical folders.
		if( getStyle().equals( "advanced" ) )
		{
			m_binder.putLocal( "hasQueryBased", "true" );
		}
		else if( getStyle().equals( "virtualfs" ) )
		{
			if( SharedObjects.getEnvValueAsBoolean( "AllowFolders_gQueryFolders", false ) && CollectionStructure.hasQueryBased( this ) )
			{
				m_binder.putLocal( "hasQueryBased", "true" );
			}
		}
		if( getStyle().equals( "virtualfs" ) )
		{
			m_binder.putLocal( "hasHierarchicalBased", "true" );
		}
	}


	protected boolean isDynamicInherit()
	{
		return getBool( SharedObjects.getEnvironmentValue( "CollectionDynamicInherit" ), false );
	}

	/**
	 * Is the copy command enabled on folders
	 * @return
	 */
	protected boolean isCopyEnabled()
	{
		return getBool( SharedObjects.getEnvironmentValue( "CollectionCopyEnabled" ), true );
	}
	protected boolean isMoveEnabled()
	{
		return getBool( SharedObjects.getEnvironmentValue( "CollectionMoveEnabled" ), true );
	}
	protected boolean isDeleteEnabled()
	{
		return getBool( SharedObjects.getEnvironmentValue( "CollectionDeleteEnabled" ), true );
	}

    /**
     * Is folder security enabled
     * @return
     */
    protected static boolean isForceSecurityEnabled() {
        return SharedObjects.getEnvValueAsBoolean(
            "CollectionForceFolderSecurityEnabled", false);
    }
	/**
	 * Return the current environment value for CollectionMeta
	 * this is the field that links a content item to a folder
	 * @return
	 */
	public String getCollectionHierarchyMeta()
	{
		return getHierarchyMeta();
	}

	public static String getHierarchyMeta()
	{
		String meta = SharedObjects.getEnvironmentValue( "CollectionMeta" );
		if( meta == null )
		{
			return "xCollectionID";
		}
		return meta;
	}

	protected String getInhibitUpdateMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionInhibitUpdateMeta" );
	}
	protected String getStructuredMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionStructuredMeta" );
	}
	protected String getReadOnlyMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionReadOnlyMeta" );
	}
	protected String getHiddenMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionHiddenMeta" );
	}
	static String getForceFolderSecurityMeta()
	{
		if( !isForceSecurityEnabled() )
		{
			return null;
		}
		return SharedObjects.getEnvironmentValue( "CollectionForceFolderSecurityMeta" );
	}

	protected String getTrashDeleterMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionTrashDeleter" );
	}

	protected String getTrashDeleteDateMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionTrashDeleteDate" );
	}

	protected String getTrashDeleteLocationMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionTrashDeleteLocation" );
	}

	protected String getTrashDeleteOldName()
	{
		return SharedObjects.getEnvironmentValue( "CollectionTrashDeleteOldName" );
	}

	/**
	 * What meta field holds the webdav link
	 * @return
	 */
	protected String getWebDAVServerMeta()
	{
		return SharedObjects.getEnvironmentValue( "CollectionWebDAVServer" );
	}

	public void getCollectionIDMeta()
	{
		m_binder.putLocal( "collectionIDMeta", getHierarchyMeta() );
	}

	/**
	 * Get the mapping of system meta fields to user-configured meta fields
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected Hashtable getMetaMapping() throws ServiceException, DataException
	{
		return getMetaMapping( true, true );
	}
	protected Hashtable getMetaMapping( boolean includeIsHidden, boolean includeReadOnlyMeta ) throws ServiceException, DataException
	{
		Hashtable p = new Hashtable();
		String strHidden = getHiddenMeta();
		if( strHidden != null )
		{
			m_binder.putLocal( "hiddenMeta",  strHidden );
			if( includeIsHidden )
			{
				p.put( "ishidden", new MetaConvert( strHidden, 3 ) );
			}
		}
		String strReadOnly = getReadOnlyMeta();
		if( strReadOnly != null )
		{
			m_binder.putLocal( "readOnlyMeta",  strReadOnly );
			if( includeReadOnlyMeta )
			{
				p.put( "isreadonly", new MetaConvert( strReadOnly, 3 ) );
			}
		}
		// Trash location field
		String strLocation = getTrashDeleteLocationMeta();
		if( strLocation != null  )
		{
			m_binder.putLocal( "trashLocationMeta",  strLocation );
		}
		return p;
	}

	/**
	 * Get the converted value of a mapped meta field for the current row
	 * @return
	 */
	protected String getStandardProperties( MetaConvert mc, ResultSet rs )
	{
		if( mc.getTargetName().equals( "isfolder" ) )
		{
			String reverse = mc.convert( ResultSetUtils.getValue( rs, mc.getName() ) );
			// isfolder is the inverse of the converted value: "0" becomes "1", and any other value
			// becomes "0".
			if( reverse.equals( "0" ) )
			{
				return "1";
			}
			else
			{
				return "0";
			}
		}
		else if( mc.getTargetName().equals( "iscollection" ) )
		{
			String collectionname = ResultSetUtils.getValue( rs, "dCollectionName" );
			if( collectionname != null )
			{
				return "1";
			}
			else
			{
				return "0";
			}
		}

		String strRet = mc.convert( ResultSetUtils.getValue( rs, mc.getName() ) );
		if( mc.getName().equals( getHiddenMeta() ) )
		{
			String hidden = ResultSetUtils.getValue( rs, mc.getName() );

			// If do not display hidden and strRet  =0
			// Or if there is a sys hidden envirnoment and
			// the value of hidden is 1
			if( ( isDisplayDisabled() && strRet != null && strRet.equals( "0" ) ) ||
				( ( hidden != null ) && getBool( hidden ) ) )
			{
				return "1";
			}
			else
			{
				return strRet;
			}
		}
		else
		{
			return strRet;
		}
	}

	/**
	 * Get meta mapping but incorporate a MEMORY data set for use with the search component
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadMetaMapping() throws ServiceException, DataException
	{
		String[] fields = { "type", "name" };
		DataResultSet drs = new DataResultSet( fields );
		Vector row = null;
		Hashtable p = getMetaMapping();
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String key = ( String )( e.nextElement() );
			MetaConvert value = ( MetaConvert )p.get( key );
			row = new Vector();
			row.addElement( key );
			row.addElement( value.getName() );
			drs.addRow( row );
		}
		m_binder.addResultSet( "METAMAPPING", drs );
	}

	/**
	 * Allows for renaming of columns for standard captions
	 * @param theRs
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected ResultSet mapResultSetColumns( ResultSet theRs ) throws ServiceException, DataException
    {
				return mapResultSetColumns(theRs, true);
    }
	protected ResultSet mapResultSetColumns( ResultSet theRs, boolean includeIshidden ) throws ServiceException, DataException
	{
		ResultSetWrapper rsw = new ResultSetWrapper( theRs );
		Hashtable p = getMetaMapping( includeIshidden, true );
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String key = ( String )( e.nextElement() );
			MetaConvert value = ( MetaConvert )p.get( key );
			Column column = new Column( key , value )
			{
				public String getStringValue( ResultSet rs, int row )
				{
					return getStandardProperties( ( MetaConvert )getObject(), rs );
				}
			};
			rsw.addColumn( column );
		}
		return rsw;
	}

	/**
	 * Properties version
	 * @param meta
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected Properties mapMeta( Properties meta ) throws ServiceException, DataException
	{
		Hashtable p = getMetaMapping();
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String key = ( String )( e.nextElement() );
			MetaConvert value = ( MetaConvert )p.get( key );
			String curvalue = meta.getProperty( value.getName() );
			if( curvalue != null )
			{
				meta.put( key, value.convert( curvalue ) );
			}
		}
		return meta;
	}

	/**
	 * Does meta exist?
	 *
	 * @depends  CollectionSearchHandler
	 * @param String meta the meta field to check existance
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected boolean doesMetaExist( String meta ) throws ServiceException, DataException
	{
		// A missing field triggers one reload of metadata before the field is reported as absent.
		if( !isMeta( meta ) )
		{
			resetMetadata( m_service.getWorkspace() );
			if( !isMeta( meta ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies meta existence
	 * @param meta
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void verifyMeta( String meta ) throws ServiceException, DataException
	{
		if( !doesMetaExist( meta ) )
		{
			m_service.createServiceException( null, LocaleUtils.encodeMessage( "csCollectionMetaFieldNotDefined", null, meta ) );
		}
	}

	/**
	 * Synchronize collection meta table so it has fields
	 * in defined meta fields
	 * @param ws
	 *
	 * @depends  CollectionSearchHandler
	 * @throws DataException
	 */
	public static void syncCollectionMetaTable( Workspace ws ) throws DataException
	{
		if( !doesTableExist( ws, m_collectionMetaTable ) )
		{
			return;
		}

		ResultSet rs = ws.createResultSet( "QmetaFieldInfo", null );
		DataResultSet docmetars = new DataResultSet();
		docmetars.copy( rs );
		rs = ws.createResultSet( "QcollectionMetaFieldInfo", null );

		ResultSet colmetars = rs;
		Vector deleteFields = new Vector();
		Vector addFields = new Vector();
		Vector changeFields = new Vector();
		for( int i = 0; i < docmetars.getNumFields(); i++ )
		{
			FieldInfo fi = new FieldInfo();
			docmetars.getIndexFieldInfo( i, fi );
			String name = docmetars.getFieldName( i );
			// Fields whose names start with "d" are skipped in both directions, so only custom
			// meta fields are added, changed or removed in the collection meta table.
			if( name.toLowerCase().startsWith( "d" ) )
			{
				continue;
			}
			int j;
			boolean bFound = false;
			for( j = 0; j < colmetars.getNumFields(); j++ )
			{
				String colname = colmetars.getFieldName( j );
				if( colname.equalsIgnoreCase( name ) )
				{
					FieldInfo colfi = new FieldInfo();
					colmetars.getIndexFieldInfo( j, colfi );
					// A type mismatch is recorded as a change. updateCollectionMetaTableDesign
					// applies it as a drop followed by an add of the same column.
					if( colfi.m_type != fi.m_type )
					{
						changeFields.addElement( fi );
					}
					bFound = true;
					break;
				}
			}
			if( !bFound )
			{
				addFields.addElement( fi );
			}
		}
		for( int i = 0; i < colmetars.getNumFields(); i++ )
		{
			String name = colmetars.getFieldName( i );
			if( name.toLowerCase().startsWith( "d" ) )
			{
				continue;
			}
			int j;
			boolean bFound = false;
			for( j = 0; j < docmetars.getNumFields(); j++ )
			{
				String docname = docmetars.getFieldName( j );
				if( docname.equalsIgnoreCase( name ) )
				{
					bFound = true;
					break;
				}
			}
			if( !bFound )
			{
				FieldInfo fi = new FieldInfo();
				colmetars.getIndexFieldInfo( i, fi );
				deleteFields.addElement( fi );
			}
		}
		updateCollectionMetaTableDesign( ws, m_collectionMetaTable, new String[] { "dCollectionID" }, addFields, changeFields, deleteFields );
	}

	/**
	 * Automatically update collection meta data table to reflect
	 * current MetaFieldInfo resultset table of the current document
	 * MetaFields.
	 * @throws DataException
	 */
	public void updateCollectionMetaTable() throws DataException
	{
        MetaFieldData mData = ( MetaFieldData )SharedObjects.getTable( "DocMetaDefinition" );
		ResultSet metaFields = m_binder.getResultSet( "MetaFieldInfo" );
		Vector addFields = new Vector();
		Vector changeFields = new Vector();
		Vector deleteFields = new Vector();
		mData.createDiffList( metaFields, addFields, changeFields, deleteFields );
		for( int i = 0; i < deleteFields.size(); ++i )
		{
			String field = ( ( FieldInfo )deleteFields.elementAt( i ) ).m_name;
			// Fields starting with "d" or "D" are never dropped from the collection meta table.
			// The index is stepped back after each removal so that no element is skipped.
			if( field.startsWith( "d" ) || field.startsWith( "D" ) )
			{
				deleteFields.removeElementAt( i );
				i--;
			}
        }
		updateCollectionMetaTableDesign( m_service.getWorkspace(), m_collectionMetaTable, new String[] { "dCollectionID" }, addFields, changeFields, deleteFields );
	}

	/**
	 * Update a given collection meta table
	 * @param tableName
	 * @param keys
	 * @param addFields
	 * @param changeFields
	 * @param delFields
	 * @throws DataException
	 */
	protected static void updateCollectionMetaTableDesign( Workspace ws, String tableName, String [] keys, Vector addFields, Vector changeFields, Vector delFields ) throws DataException
	{
		// Listeners are notified and the cached metadata is reset before the table is altered.
		SubjectManager.notifyChanged( "databaseupdate" );
		resetMetadata( ws );

		int nadd = addFields.size();
		int nchange = changeFields.size();
		int ndel = delFields.size();
		// Changed fields go at the end of both arrays: added after the new fields and deleted
		// after the removed ones. With 2 adds, 1 change and 3 deletes there are 3 add entries and
		// 4 delete entries.
		FieldInfo addInfo[] = new FieldInfo[nadd + nchange];
		String delStrs[] = new String[nchange + ndel];
		int i;
		for( i = 0; i < nadd; i++ )
		{
			addInfo[i] = ( FieldInfo )addFields.elementAt( i );
		}
		for( i = 0; i < ndel; i++ )
		{
			delStrs[i] = ( ( FieldInfo )delFields.elementAt( i ) ).m_name;
		}
		for( i = 0; i < nchange; i++ )
		{
			FieldInfo fi = ( FieldInfo )changeFields.elementAt( i );
			addInfo[nadd + i] = fi;
			delStrs[ndel + i] = fi.m_name;
		}
		ws.alterTable( tableName, addInfo, delStrs, keys );
		// the cached field tables are rebuilt from the new design
		for( String cached : new String[] { "collections.HelperHandlerFieldNameSetCaseSensitive", "collections.HelperHandlerFieldNameSetCaseIgnore", "collections.HelperHandlerFieldInfoList" } )
		{
			AppObjectRepository.removeObject( cached );
		}
	}

	/**
	 * Get the set of admin configuration options
	 * @return
	 */
	private String[] getAdminConfigs()
	{
		String options[] = { "maxCollections", "maxContentPerCollection", "virtualCollectionMeta" };
		return options;
	}

	/**
	 * Constructs a metacompare structure for comparisons
	 * @param meta meta field to build for
	 * @param value value of the standard comparison
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected MetaCompare getMetaCompare( String meta, String value ) throws ServiceException, DataException
	{
		MetaCompare comp = new MetaCompare( meta, value );
		if( isOfType( meta, "text" ) || isOfType( meta, "memo" ) || isOfType( meta, "bigtext" ) )
		{
			comp.setText();
		}
		if( isOfType( meta, "int" ) )
		{
			comp.setInt();
		}
		if( isOfType( meta, "date" ) )
		{
			comp.setDate();
		}
		return comp;
	}

	protected MetaCompare primeDefaultMetaCompare( MetaCompare comp )
	{
		if( comp.isText() )
		{
			comp.setStringCompare( "Matches", comp.getValue()  );
		}
		if( comp.isInt() )
		{
		    String compareValue = comp.getValue();
			comp.setIntCompare( compareValue, compareValue );
		}
		if( comp.isDate() )
		{
            String compareValue = comp.getValue();
			comp.setDateCompare( compareValue, compareValue );
		}
		return comp;
	}
	protected MetaCompare primeMetaCompare( MetaCompare comp )
	{
		if( comp.isText() )
		{
			comp.setStringCompare( m_binder.getLocal( "op" + comp.getName() ), m_binder.getLocal( "compare" + comp.getName() ) );
		}
		if( comp.isInt() )
		{
			comp.setIntCompare( m_binder.getLocal( "compareLess" + comp.getName() ), m_binder.getLocal( "compareGreater" + comp.getName() ) );
		}
		if( comp.isDate() )
		{
			comp.setDateCompare( m_binder.getLocal( "compareBefore" + comp.getName() ), m_binder.getLocal( "compareAfter" + comp.getName() ) );
		}
		return comp;
	}

	/**
	 * Get the defined collections for content items
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected DataResultSet getDefaultCollections() throws ServiceException, DataException
	{
		DataResultSet drscollection = SharedObjects.getTable( "DefaultCollectionsStructure" );
		if( drscollection == null || drscollection.isEmpty() )
		{
			DataBinder db = new DataBinder();
			// The stored hda table is used when present. Otherwise a default tree is built from
			// the document types, plus recent, my-content and "all" folders, and then saved.
			if( ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false ) )
			{
				ResultSet drs = db.getResultSet( "DefaultCollectionsStructure" );
				if( drs != null )
				{
					return (DataResultSet)db.getResultSet( "DefaultCollectionsStructure" );
				}
			}
			CollectionStructure root = new CollectionStructure( this, "", CollectionStructure.QUERY_BASED_COLLECTION, 0 );
			ResultSet docTypes = m_workspace.createResultSet( "QdocTypes", new PropParameters( new Properties() ) );
			if( docTypes != null && !docTypes.isEmpty() )
			{
				do
				{
					// Use the doc type description as the folder name
					String key = ResultSetUtils.getValue( docTypes, "dDocType" );
					String desc = ResultSetUtils.getValue( docTypes, "dDescription" );
					// The document type key stands in for an empty description, and types whose
					// name is already a folder are skipped.
					if( desc == null || desc.length() == 0 )
					{
						desc = key;
					}
					if( root.getChild( this, desc ) == null )
					{
						CollectionStructure col = new CollectionStructure( this, desc, CollectionStructure.QUERY_BASED_COLLECTION, root );
						col.addMeta( primeDefaultMetaCompare( getMetaCompare( "dDocType", key ) ) );
					}
				} while( docTypes.next() );
			}

			MetaCompare comp = new MetaCompare( "dInDate", "<$dateCurrent()$>" );
			// Only the "after" bound is set, so this folder matches items released since one day
			// before now.
			comp.setDateCompare( null, "<$dateCurrent(-1)$>" );
            new CollectionStructure( this, LocaleResources.localizeMessage( "!csCollectionContentReleasedWithinTheDay", m_service ), CollectionStructure.QUERY_BASED_COLLECTION, root ).addMeta( comp );

			comp = new MetaCompare( "dDocAuthor", "<$dUser$>" );
			comp.setStringCompare( "Matches", "<$dUser$>" );
            new CollectionStructure( this, LocaleResources.localizeMessage( "!csCollectionMyContent", m_service ), CollectionStructure.QUERY_BASED_COLLECTION, root ).addMeta( comp );

			//And "all" for all content items
			new CollectionStructure( this, "all", CollectionStructure.QUERY_BASED_COLLECTION, root );

			setDefaultCollections( root.generateProperties( this ) );
			drscollection = SharedObjects.getTable( "DefaultCollectionsStructure" );
		}
		return drscollection;
	}

	/**
	 * Get the standard collections tree
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected CollectionStructure getRootCollection() throws ServiceException, DataException
	{
	    return null;
	}

	/**
	 * Get the standard collections tree
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected CollectionStructure getRootCollection( ResultSet rs ) throws ServiceException, DataException
	{
	    CollectionStructure root = new CollectionStructure( this, "", CollectionStructure.HIERARCHY_COLLECTION, 0 );
		if( SharedObjects.getEnvValueAsBoolean( "AllowFolders_gQueryFolders", false ) )
		{
            m_adminCollection = CollectionHelper.resultsetToProperties( rs );
	        root.loadQuery( this );
		}
		return root;
	}

	/**
	 * Get the defined precompiled meta configuration
	 * @throws ServiceException
	 * @throws DataException
	 */
	private DataResultSet getMetaConfig() throws ServiceException, DataException
	{
		DataResultSet drscollection = SharedObjects.getTable( "CollectionMetaConfig" );
		if( drscollection == null || drscollection.isEmpty() )
		{
			DataBinder db = new DataBinder();
			if( ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false ) )
			{
				ResultSet drs = db.getResultSet( "CollectionMetaConfig" );
				if( drs != null )
				{
					return (DataResultSet)db.getResultSet( "CollectionMetaConfig" );
				}
			}
			Properties p = new Properties();
			p.put( "dDocType", "collection,0" );
			p.put( "dDocName", "file,0" );
			p.put( "dDocTitle", "file,1" );
			setMetaConfig( p );
			drscollection = SharedObjects.getTable( "CollectionMetaConfig" );
		}
		return drscollection;
	}

	/**
	 * Get the default root collection
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	public CollectionStructure getDefaultRootCollection() throws ServiceException, DataException
	{
        ResultSet defaultCollectionsRs = ( SharedObjects.getEnvValueAsBoolean( "AllowFolders_gQueryFolders", false ) ) ? getDefaultCollections() : null;
        return getRootCollection( defaultCollectionsRs );
	}

	/**
	 * Remove the default collection
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void removeDefaultCollection() throws ServiceException, DataException
	{
		CollectionStructure root = getDefaultRootCollection();
		removeFolder( root );
		setDefaultCollections( root.generateProperties( this ) );
	}

	/**
	 * return a set of user-passed configuration information with user/admin defaults
	 * as a properties object
	 * @throws ServiceException
	 * @throws DataException
	 */
	private Properties getAdminConfig() throws ServiceException, DataException
	{
		DataResultSet drscollection = SharedObjects.getTable( "CollectionAdminConfig" );
		if( drscollection == null || drscollection.isEmpty() )
		{
			DataBinder db = new DataBinder();
			if( ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false ) )
			{
				ResultSet drs = db.getResultSet( "CollectionAdminConfig" );
				if( drs != null )
				{
					return CollectionHelper.resultsetToProperties( drs );
				}
			}
			Properties p = new Properties();
			p.put( "maxCollections", "20" );
			p.put( "maxContentPerCollection", "100" );
			setAdminConfig( p );
			drscollection = SharedObjects.getTable( "CollectionAdminConfig" );
		}
		return CollectionHelper.resultsetToProperties( drscollection );
	}

	/**
	 * Fill in any undefined meta data in the local data with the
	 * system default fields if enabled
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void fillInUndefinedMetaFromSystem() throws ServiceException, DataException
	{
		boolean bFill = getBool( SharedObjects.getEnvironmentValue( "CollectionSystemDefaultsEnabled" ), true );
		if( bFill )
		{
			Properties p = getStaticAdminMetaConfig();
			Enumeration e = p.keys();
			while( e.hasMoreElements() )
			{
				String key = ( String )( e.nextElement() );
				String current = m_binder.getLocal( key );
				boolean currentHasNoValue = current == null || current.length() == 0;
				String value = p.getProperty( key );
				boolean sysDefaultHasValue = value != null && value.length() > 0;
				if( currentHasNoValue && sysDefaultHasValue )
				{
					m_binder.putLocal( key, value );
				}
			}
		}
	}
	/*
	 * This method merges the system default metadata
	 * into the current local data.
	 */
	public void loadStaticAdminMetaConfig() throws ServiceException, DataException
	{
		CollectionHelper.merge( m_binder.getLocalData(), getStaticAdminMetaConfig() );
	}

	/**
	 * Get the system default metadata from the CollectionStaticAdminMetaConfig
	 * table, loading it from the admin configuration if it is not cached,
	 * with dates translated to the user date format
	 */
	private Properties getStaticAdminMetaConfig() throws ServiceException, DataException
	{
		DataResultSet drscollection = SharedObjects.getTable( "CollectionStaticAdminMetaConfig" );
		if( drscollection == null || drscollection.isEmpty() )
		{
			DataBinder db = new DataBinder();
			if( ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false ) )
			{
				drscollection = (DataResultSet)db.getResultSet( "CollectionStaticAdminMetaConfig" );
				if( drscollection != null )
				{
					SharedObjects.putTable( "CollectionStaticAdminMetaConfig", drscollection );
				}
			}
			// With no stored defaults an empty set is saved, so later calls find a table and the
			// UI can edit it.
			if( drscollection == null || drscollection.isEmpty() )
			{
				// No stored defaults: store an empty set so the user can change it in the ui
				Properties p = new Properties();
				setStaticAdminMetaConfig( p );
				drscollection = SharedObjects.getTable( "CollectionStaticAdminMetaConfig" );
			}
		}
		// Format to export from hda
		IdcDateFormat inputDateFormat = drscollection.getDateFormat();
		if( inputDateFormat == null )
		{
			inputDateFormat = LocaleResources.getSystemLocale().m_dateFormat;
			if( inputDateFormat == null )
			{
				inputDateFormat = ( IdcDateFormat )m_service.getLocaleResource( 3 );
			}
			drscollection.setDateFormat( inputDateFormat );
		}

		return translateDates( inputDateFormat,( IdcDateFormat )m_service.getLocaleResource( 3 ), CollectionHelper.resultsetToProperties( drscollection ) );
	}

	/**
	 * Save all defined meta as the system default metadata
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void saveStaticAdminMetaConfig() throws ServiceException, DataException
	{
		Properties p = getAllDefinedMeta();
		setStaticAdminMetaConfig( p );
	}

	protected void setStaticAdminMetaConfig( Properties p ) throws ServiceException, DataException
	{
		DataBinder db = loadAdminConfig();
		// Dates are converted from the client format to the binder's locale format before saving,
		// which mirrors the translation done when reading.
		DataResultSet drs = CollectionHelper.propertiesToResultSet( translateDates( m_service.getClientDateFormat(),
                                                                                    db.getLocaleDateFormat(), p ));
		// Translate to import in DataBinder
		drs.setDateFormat( db.getLocaleDateFormat() );
		db.removeResultSet( "CollectionStaticAdminMetaConfig" );
		db.addResultSet( "CollectionStaticAdminMetaConfig", drs );
		saveAdminConfig( db );
		SharedObjects.putTable( "CollectionStaticAdminMetaConfig", drs );
	}

	/**
	 * Set the static admin configuration data set
	 */
	protected void setStaticAdminConfig( Properties p ) throws ServiceException, DataException
	{
		DataBinder db = loadAdminConfig();
		DataResultSet drs = CollectionHelper.propertiesToResultSet( p );
		db.removeResultSet( "CollectionStaticAdminConfig" );
		db.addResultSet( "CollectionStaticAdminConfig", drs );
		saveAdminConfig( db );
		SharedObjects.putTable( "CollectionStaticAdminConfig", drs );
	}


	/**
	 * Set the combined adminimistration configuration for meta fields
	 * @param p
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void setMetaConfig( Properties p ) throws ServiceException, DataException
	{
		//filter properties to only have defined meta
		String[] fields = { "dName", "value" };
		DataResultSet drs = new DataResultSet( fields );
		Vector meta = getAllMeta();
		for( int i = 0; i < meta.size(); i++ )
		{
			String dName = ( ( Meta )meta.elementAt( i ) ).getName();
			String value = p.getProperty( dName );
			Vector row = new Vector();
			if( value != null )
			{
				row.addElement( dName );
				row.addElement( value );
				drs.addRow( row );
			}
		}
		DataBinder db = loadAdminConfig();
		db.removeResultSet( "CollectionMetaConfig" );
		db.addResultSet( "CollectionMetaConfig", drs );
		saveAdminConfig( db );
		SharedObjects.putTable( "CollectionMetaConfig", drs );
	}

	/**
	 * Set the administation configuration
	 * @param p
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void setAdminConfig( Properties p ) throws ServiceException, DataException
	{
        // values
		int value;
		int maxFolderLimit = SharedObjects.getEnvironmentInt( "CollectionMaxFoldersLimit", 1000 );
		// check that value is within range of limits
		value = CollectionHelper.verifyInt( p, "maxCollections" );
		// maxCollections must lie in [2, CollectionMaxFoldersLimit], whose default is 1000. Values
		// outside that range raise an exception, and StatusReason names the failing setting.
		if( value > maxFolderLimit || value < 2 )
		{
			m_binder.putLocal( "StatusReason", "csCollectionMaxCollectionsLimit" );
			m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionMaxCollectionsLimit", null, maxFolderLimit ), -1 );
		}
		int maxContentLimit = SharedObjects.getEnvironmentInt( "CollectionMaxContentLimit", 1000 );
		value = CollectionHelper.verifyInt( p, "maxContentPerCollection" );
		// maxContentPerCollection has the same range rule against CollectionMaxContentLimit, whose
		// default is 1000.
		if( value > maxContentLimit || value < 2 )
		{
			m_binder.putLocal( "StatusReason", "csCollectionMaxContentPerCollectionLimit" );
			m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionMaxContentPerCollectionLimit", null, maxContentLimit ), -1 );
		}

		DataBinder db = loadAdminConfig();
		DataResultSet drs = CollectionHelper.propertiesToResultSet( p );
		db.removeResultSet( "CollectionAdminConfig" );
		db.addResultSet( "CollectionAdminConfig", drs );
		saveAdminConfig( db );
		SharedObjects.putTable( "CollectionAdminConfig", drs );
	}

	/**
	 * Load the administration configuration hda binder object
	 * update it with the latest SharedObjects version, if necessary
	 * @throws ServiceException
	 * @throws DataException
	 */
	public DataBinder loadAdminConfig() throws ServiceException, DataException
	{
		DataBinder dbRet = null;
		synchronized( m_adminSync )
		{
			// The cached binder is shared. Callers get a copy of its local data and each result
			// set, so their edits do not change the cache until saveAdminConfig runs.
			DataBinder db = ( DataBinder )SharedObjects.getObject( "Collection", "CollectionAdminConfig" );
			if( db == null )
			{
				// On first load a callback is registered, so later "collectionadminconfig"
				// notifications reread the hda file into the cache.
				SubjectCallbackAdapter sc = new SubjectCallbackAdapter()
				{
					public void refresh( String subject )
					throws DataException, ServiceException
					{
						DataBinder db_refresh = new DataBinder();
						ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db_refresh, false, false );
						// The locale date format is set to the file's own date format, so dates
						// read from the hda file are not converted twice.
						db_refresh.m_localeDateFormat = db_refresh.m_blDateFormat;
						SharedObjects.putObject( "Collection", "CollectionAdminConfig", db_refresh );
					}
				};
				SubjectManager.registerCallback( "collectionadminconfig", sc );
				sc.refresh( null );
				db = new DataBinder();
				ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false );
				db.m_localeDateFormat = db.m_blDateFormat;
				SharedObjects.putObject( "Collection", "CollectionAdminConfig", db );
			}
			dbRet = db.createLocaleEquivalentDataBinder();
			dbRet.setLocalData( ( Properties )db.getLocalData().clone() );
			Enumeration e = db.getResultSetList();
			while( e.hasMoreElements() )
			{
				String strKey = ( String )e.nextElement();
				ResultSet rs = db.getResultSet( strKey );
				DataResultSet drs = new DataResultSet();
				drs.copy( rs );
				// Each copied result set is rewound, so callers start at the first row.
				drs.first();
				dbRet.addResultSet( strKey, drs );
			}
		}
		return dbRet;
	}
    /**
     * Save the passed in binder as the CollectionAdminConfig
     * @param db
     * @throws ServiceException
     * @throws DataException
     */
	protected static void saveAdminConfig( DataBinder db ) throws ServiceException, DataException
	{
		// Writing the file, updating the cache and notifying all happen under the same lock as
		// loadAdminConfig, so a reader never sees a half-written config.
		synchronized( m_adminSync )
		{
			ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, true, false );
			SharedObjects.putObject( "Collection", "CollectionAdminConfig", db );
			SubjectManager.notifyChanged( "collectionadminconfig" );
		}
	}

	/**
	 * Set the administration configuration for collections
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void setCollectionAdminConfig() throws ServiceException, DataException
	{
		String strSettings = m_binder.getLocal( "setsetting" );
		String strMeta = m_binder.getLocal( "setmeta" );
		boolean bSettings = getBool( strSettings );
		boolean bMeta = getBool( strMeta );
		if( bMeta )
		{
			setMetaConfig( m_binder.getLocalData() );
		}
		if( bSettings )
		{
			setAdminConfig( getAllConfig( getAdminConfigs() ) );
		}
	}

	/**
	 * Reset the folderID counter level using inputs from the
	 * collectionresetfolderscounter form. The number entered must be
	 * between 0 and 999999999999 inclusive, and the user must acknowledge that
	 * use of a lower value may result in potential ID conflicts for
	 * existing folders unless the user-specified value exceeds the highest
	 * in-use folderID.
	 */
	public void resetFoldersCounter() throws ServiceException, DataException
	{
		String colID = getCollectionCounterInitValue();
		// The stored counter init value is split into 1,000,000-wide ranges, and the level is the
		// range number; an init value of 3000000 gives level 3. A non-numeric value such as "?"
		// from an empty query throws NumberFormatException here.
		long currentCountLevel = Long.parseLong( colID ) / 1000000L;
		long requestedCountLevel = -1;
		String resetCounterInfoState = "";
		try
		{
			requestedCountLevel = Long.parseLong( m_binder.getLocal( "newFolderID" ) );
		}
		catch (NumberFormatException nfe)
		{
			resetCounterInfoState = "counterResetErr";
		}
		// Levels run from 0 to 999999999999 inclusive, so the range floor (level times 1,000,000)
		// stays within a long. A parse failure and an out-of-range value both report
		// counterResetErr and leave the counter unchanged.
		if (resetCounterInfoState.equals("counterResetErr") || requestedCountLevel < 0 || requestedCountLevel > 999999999999L)
		{
			resetCounterInfoState = "counterResetErr";
			// Return values to display message on client
			m_binder.putLocal( "resetCounterInfoState", resetCounterInfoState );
			return;
		}
		// Asking for the level already in use changes nothing and reports counterResetSkip.
		if (currentCountLevel == requestedCountLevel)
		{
			resetCounterInfoState = "counterResetSkip";
		}
		else
		{
			boolean isWarningRequired;
			long nextFolderID;
			// The requested level becomes the first ID of its range; level 5 gives a floor of
			// 5000000.
			long rangeFloor = requestedCountLevel * 1000000L;
			// Check whether we need to warn the user
			nextFolderID = getNextFolderIdForCountRange( rangeFloor );
			// The warning is skipped only when the client sends warningAcknowledged. Otherwise any
			// folder outside the defaults forces a warning before the counter is moved.
			if (getBool( m_binder.getLocal( "warningAcknowledged" ) ))
			{
				isWarningRequired = false;
			}
			else
			{
				ResultSet rs = getWorkspace().createResultSet (
						"QCollectionExcludeDefaultFoldersCount",
						new PropParameters( new Properties() ) );
				// An empty or missing count is taken as zero folders, so a system with no user
				// folders is reset without a warning.
				long numFolders = ( rs == null || rs.isEmpty() ? 0L : Long.parseLong( rs.getStringValue(0) ) );
				isWarningRequired = numFolders > 0;
			}
			if (isWarningRequired)
			{
				resetCounterInfoState = "counterResetWarn";
				ResultSet rs = getWorkspace().createResultSet (
						"QCollectionLowestFolderID",
						new PropParameters( new Properties() ) );
				// A "?" is sent back when the lowest or highest folder ID cannot be read, so the
				// client always gets something to show.
				String lowestFolderID = ( rs == null || rs.isEmpty() ? "?" : rs.getStringValue(0) );
				rs = getWorkspace().createResultSet (
						"QCollectionHighestFolderID",
						new PropParameters( new Properties() ) );
				String highestFolderID = ( rs == null || rs.isEmpty() ? "?" : rs.getStringValue(0) );
				// Return values to display on client
				m_binder.putLocal( "lowestFolderID", lowestFolderID );
				m_binder.putLocal( "highestFolderID", highestFolderID );
				m_binder.putLocal( "newFolderStartID", Long.toString(nextFolderID) );
			}
			else
			{
				// Register the counter and return values to display on client
				resetCounterInfoState = "counterResetDone";
		    	// The counter is registered only on this path, after the range check and after any
		    	// warning has been acknowledged.
		    	IdcCounterUtils.registerCounter( getWorkspace(), "ColID", nextFolderID, 1 );
				m_binder.putLocal( "newNextFolderID", Long.toString(nextFolderID) );
			}
		}
		// Return values to display message on client
		m_binder.putLocal( "resetCounterInfoState", resetCounterInfoState );
	}

	private long getNextFolderIdForCountRange( long rangeFloor ) throws DataException
	{
		// The upper bound is the start of the next 1,000,000 range. Both 5000000 and 5123456 give
		// 6000000, so the query covers [floor, next range).
		long rangeHi = ( ( rangeFloor / 1000000L ) + 1 ) * 1000000L;
		String query = "SELECT MAX(dCollectionID) FROM Collections WHERE dCollectionID >="
				+ Long.toString(rangeFloor) + " AND dCollectionID < " + Long.toString(rangeHi);
		ResultSet rs = getResultSetSQL( query );
		// With no folders in the range the MAX value is empty. That case gives floor + 1, so an
		// empty range at 5000000 starts at 5000001.
		String prevFolderID = rs.getStringValue(0).trim();
		prevFolderID = ( prevFolderID != null && prevFolderID.trim().length() > 0 ? prevFolderID : null );
		return ( prevFolderID == null ? rangeFloor + 1 : Long.parseLong(prevFolderID) + 1 );
	}

	/**
	 * Reset the folderID counter to follow the highest folderID
	 * in the current counter range.
	 *
	 * No warning to user, no syntax check, and no "an ID is set higher" check.
	 */
	public void resetFoldersCounterPostImport() throws DataException
	{
		String colID = getCollectionCounterInitValue();
		// Unlike resetFoldersCounter, the stored init value is used as the range floor directly
		// and not divided into a level.
		long rangeFloor = Long.parseLong( colID );
		long nextFolderID = getNextFolderIdForCountRange( rangeFloor );
		IdcCounterUtils.registerCounter( getWorkspace(), "ColID", nextFolderID, 1 );
	}

	/**
	 * Increase the folderID counter level when a folder is created
	 * with a given folderID inside the current counter range
	 */
	public void adjustFoldersCounterIfNeeded( long newFolderID ) throws DataException
	{
		String colID = getCollectionCounterInitValue();
		long rangeFloor = Long.parseLong( colID );
		// The folder ID counts only when it falls in the current range [floor, next range). IDs
		// outside it never move the counter.
		long rangeHi = ( ( rangeFloor / 1000000L )	+ 1 ) * 1000000L;
		if( newFolderID < rangeHi && newFolderID >= rangeFloor  )
		{
			long nextFolderID = getNextFolderIdForCountRange( rangeFloor );
			// The counter is raised only when the new ID is at or past the next free ID, so IDs
			// below it leave the counter unchanged.
			if (newFolderID >= nextFolderID)
			{
				IdcCounterUtils.registerCounter( getWorkspace(), "ColID", newFolderID + 1, 1 );
			}
		}
	}

	/**
	 * Get the administration configuration for collections
	 * This enables the user to see current state of configuration for the collections module.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getCollectionAdminConfig() throws ServiceException, DataException
	{
		DataResultSet drscollection = getMetaConfig();
		// Combine the different settings found
		CollectionHelper.merge( m_binder.getLocalData(), getAdminConfig() );
		String[] fields = { "dName", "dCaption", "value" };
		DataResultSet drs = new DataResultSet( fields );
		Vector meta = getAllMeta();
		for( int i = 0; i < meta.size(); i++ )
		{
			boolean found = false;
			drscollection.first();
			do
			{
				if( ( ( Meta )meta.elementAt( i ) ).getName().equals( drscollection.getStringValue( 0 ) ) )
				{
					Vector row = new Vector();
					row.addElement( ( ( Meta )meta.elementAt( i ) ).getName() );
					row.addElement( ( ( Meta )meta.elementAt( i ) ).getCaption() );
					row.addElement( drscollection.getStringValue( 1 ) );
					drs.addRow( row );
					found = true;
					break;
				}
			} while( drscollection.next() );

			if( !found )
			{
				String strCaption = ( ( Meta )meta.elementAt( i ) ).getCaption();
				if( strCaption != null && strCaption.length() != 0 )
				{
					Vector row = new Vector();
					row.addElement( ( ( Meta )meta.elementAt( i ) ).getName() );
					row.addElement( ( ( Meta )meta.elementAt( i ) ).getCaption() );
					row.addElement( "pool,0" );
					drs.addRow( row );
				}
			}
		}

		// Add Messages and information on welcome screen for "resetfolderscounter" display
		m_binder.putLocal( "currentColIDInitValue", getCollectionCounterInitValue() );
		// Add Messages and information on welcome screen for "temporary rights" display
		m_binder.putLocal( "UserHasTempFolderDeleteRights", ( ( userHasTempFolderDeleteRights() ) ? "true" : "false" ) );
		// Add Messages and information on welcome screen for "temporary rights" display, which send the correct # of minutes
		m_binder.putLocal( "TempFolderDeleteRightsMinutes", "" + getTempFolderDeleteRightsMinutes() );
		// Information of the collection creator fields to be setted
		putnumEmptyCreatorFields( "numberOfUnsetCreatorFields" );

		// Information on bad values for folder true/false options.
		if ( SharedObjects.getEnvValueAsBoolean( "BadTrueFalseValuesTest" , false) )  {
			m_binder.putLocal( "NumberFolderBadTrueFalseValues", getNumberFolderBadTrueFalseValues() );
			m_binder.putLocal( "NumberContentItemBadTrueFalseValues", getNumberContentItemBadTrueFalseValues() );
			m_binder.putLocal( "TrueFalseFieldsWithBadView", getTrueFalseFieldsWithBadView() );
		}

		m_binder.addResultSet( "metadata", drs );
		setHasTypes();
	}

	private String getTrueFalseFieldsWithBadView() throws DataException {
		String fieldsWithWrongView = "";

		DataBinder binder = new DataBinder();
		for (String configuredMetaName : trueFalseFieldEnvs) {
			String metaName = SharedObjects.getEnvironmentValue (configuredMetaName);
			if (metaName == null) {
				// these names are also used as default field names.
				metaName = configuredMetaName;
			}
			binder.putLocal ("dName", metaName);
		    ResultSet rset = m_workspace.createResultSet ("Qmetadef", binder);

		    if ( (rset != null) && rset.first() ) {
		        String optionlist = rset.getStringValueByName( "dOptionListKey" );
		        if (!FOLDER_TRUEFALSE_VIEW.equals(optionlist)) {
		        	// Field names are joined with spaces, and upgradeBadTrueFalseValues splits
		        	// them on spaces again.
		        	fieldsWithWrongView += metaName + " ";
		        }
		    }
		}
		return fieldsWithWrongView;
	}

	private static String getNumberBadTrueFalseValues( String theTable, Workspace ws ) throws DataException
	{
		// Check that the table exists.
		if( !HelperHandler.doesTableExist( ws, theTable ) ) {
		    return "0";
		}

		// get all fields in the table.
		FieldInfo[] metaFields = ws.getColumnList( theTable );

		// loop through all envs defined true/false
		int numLegacyTrueFalseItems = 0;
		for( String configuredMetaName : trueFalseFieldEnvs ) {
			String metaName = SharedObjects.getEnvironmentValue ( configuredMetaName );
			// An unset environment name falls back to the setting name itself, used as the field
			// name.
			if( metaName == null ) metaName  = configuredMetaName;
			boolean hasField = false;

			for ( FieldInfo metaField : metaFields ) {
			    if (metaField.m_name.equalsIgnoreCase(metaName)) {
			        hasField = true;
			    }
			}

			if (hasField) {
				String sql = StringUtils.replaceString( countBadTrueFalseFieldSql, "TABLE", theTable, 0 );
				sql = StringUtils.replaceString( sql, "METAFIELD", metaName, 0 );
				ResultSet rs = ws.createResultSetSQL( sql );
				if( ( rs != null )  &&  ( !rs.isEmpty() ) ) {
					numLegacyTrueFalseItems = numLegacyTrueFalseItems + Integer.parseInt( rs.getStringValue( 0 ) );
				}
			}

		}
	    return Integer.toString( numLegacyTrueFalseItems );
	}

	private String getNumberFolderBadTrueFalseValues() throws DataException
	{
		return getNumberBadTrueFalseValues( m_collectionMetaTable, m_workspace );
	}

	private String getNumberContentItemBadTrueFalseValues() throws DataException
	{
		return getNumberBadTrueFalseValues( "DocMeta", m_workspace );
	}

	public static boolean legacyTrueFalseValuesFound(Workspace ws) throws DataException {
		return
		(!getNumberBadTrueFalseValues( m_collectionMetaTable, ws ).equals("0")) ||
		(!getNumberBadTrueFalseValues( "DocMeta", ws ).equals("0"))
		;
	}

	public void upgradeBadTrueFalseValues() throws ServiceException, DataException {
		updateBadTrueFalseValues( m_collectionMetaTable );
		updateBadTrueFalseValues( "DocMeta" );
		String[] fieldsWithBadView = getTrueFalseFieldsWithBadView().split( " " );
		for (String updateField : fieldsWithBadView) {
			DataBinder binder = new DataBinder();
			binder.putLocal( "dName", updateField);
			ResultSet rset = m_workspace.createResultSet( "Qmetadef", binder );
			if( ( rset == null ) || !rset.first() ) {
				continue;
			}
			String optionlist = rset.getStringValueByName( "dOptionListKey" );
			if( !FOLDER_TRUEFALSE_VIEW.equals( optionlist ) )
			{
				Properties props = ResultSetUtils.getCurrentRowProps( rset );
				props.put( "dOptionListKey", FOLDER_TRUEFALSE_VIEW );
				props.put( "dDefaultValue", "FALSE" );
				MetaFieldUtils.updateMetaDataFromProps( m_workspace, m_service, props, updateField, false );
			}
		}
	}

	private String updateBadTrueFalseValues( String theTable ) throws DataException
	{
		// Check that the table exists.
		if( !HelperHandler.doesTableExist( m_workspace, theTable ) ) {
		    return "0";
		}

		// get all fields in the table.
		FieldInfo[] metaFields = m_workspace.getColumnList( theTable );

		// loop through all envs defined true/false
		int numLegacyTrueFalseItems = 0;
		for( String configuredMetaName : trueFalseFieldEnvs ) {
			String metaName = SharedObjects.getEnvironmentValue ( configuredMetaName );
			if( metaName == null )
			{
				metaName  = configuredMetaName;
			}
			boolean hasField = false;

			for ( FieldInfo metaField : metaFields ) {
			    if (metaField.m_name.equalsIgnoreCase(metaName)) {
			        hasField = true;
			    }
			}

			if (hasField) {
				// The legacy values "1" and "0" are rewritten as TRUE and FALSE in each true/false
				// field that exists in the table.
				for (String updateBadSql : updateBadSqlList) {
					String sql = StringUtils.replaceString( updateBadSql, "TABLE", theTable, 0 );
					sql = StringUtils.replaceString( sql, "METAFIELD", metaName, 0 );
					m_workspace.executeSQL( sql );
				}
			}
		}
	    return Integer.toString( numLegacyTrueFalseItems );
	}

	/**
	 * Check for rights temporarily granted to a user to mark a collection.
	 * <p>
	 * These rights will be granted only for a certain time, defined by
	 * CollectionsTempMarkedCollectionRightsMinutes.
	 */
	protected boolean userHasTempMarkedCollectionRights()
	{
		return userHasTempRights ("TempMarkedCollectionRights",
			SharedObjects.getEnvironmentInt ("CollectionsTempMarkedCollectionRightsMinutes", 5));
	}

	/**
	 * Check for rights temporarily granted to a user to delete a folder.
	 * <p>
	 * These rights will be granted only for a certain time.
	 */
	protected boolean userHasTempFolderDeleteRights()
	{
		return userHasTempRights ("TempFolderDeleteRights", getTempFolderDeleteRightsMinutes());
	}

	/**
	 * Returns the number of minutes for temporary rights of deleting a folder
	 * which are defined by CollectionsTempFolderDeleteRightsMinutes.
	 */
	protected int getTempFolderDeleteRightsMinutes ()
	{
		return SharedObjects.getEnvironmentInt ("CollectionsTempFolderDeleteRightsMinutes", 15);
	}

	/**
	 * Check for granted temporary rights. As long as these rights are valid specific
	 * actions for a folder is allowed for the user.
	 * <p>
	 * The rights are stored in an map, with the user name as key, and the timestamp
	 * when they were granted as value. After the time as defined by <code>tempRightsExpirePeriodInMinutes</code>
	 * the entry will be deleted.
	 *@param tmpRightsObject identifies the type of rights stored as objects in the shared objects
	 *@param tempRightsExpirePeriodInMinutes period in minutes of how lang these rights are valid
	 */
	protected boolean userHasTempRights (String tmpRightsObject, long tempRightsExpirePeriodInMinutes)
	{
		// The rights map is shared across requests through SharedObjects and is keyed by user
		// name.
		HashMap rightsMap = (HashMap) SharedObjects.getObject("Collections", tmpRightsObject);
		if (rightsMap == null)
		{
			return false;
		}
		Long timeStamp = (Long)rightsMap.get (getService().getUserData().m_name);
		if (timeStamp == null)
		{
			return false;
		}
		// Minutes are converted to milliseconds; 15 minutes is 900000 ms.
		long tempRightsExpirePeriodInMs = tempRightsExpirePeriodInMinutes * 60l * 1000l;
		long timePointRightsExpire = timeStamp + tempRightsExpirePeriodInMs;
		// Expired entries are removed from the shared map when they are checked, so a stale grant
		// is dropped on first use after it expires.
		if (System.currentTimeMillis() > timePointRightsExpire)
		{
			rightsMap.remove( getService().getUserData().m_name );
			return false;
		}
		return true;
	}

	/**
	 * Grant or remove temporary rights. As long as these rights are valid, deleting a folder
	 * is allowed for the user.
	 */
		public void setTempFolderDeleteRights() throws ServiceException, DataException
		{
			// Any value of isGrantTmpFolderDelete grants the right, even an empty one. Only a
			// missing value removes it.
			String isGrantTmpFolderDelete = m_binder.getLocal( "isGrantTmpFolderDelete" );
			if (isGrantTmpFolderDelete != null)
			{
				grantTempFolderDeleteRights();
			}
			else
			{
				removeTempFolderDeleteRights();
			}
		}

	/**
	 * Grant temporary rights. As long as these rights are valid, marking a collection
	 * is allowed for the user.
	 */
		public void grantTempMarkedCollectionRights() throws ServiceException, DataException
		{
			grantTempRights ("TempMarkedCollectionRights");
		}

	/**
	 * Grant temporary rights. As long as these rights are valid, deleting a folder
	 * is allowed for the user.
	 */
	public void grantTempFolderDeleteRights() throws ServiceException, DataException
	{
		grantTempRights ("TempFolderDeleteRights");
	}

	/**
	 * Grant temporary rights. As long as these rights are valid specific
	 * actions for a folder is allowed for the user.
     *<p>
     *The grant time is stored as cached objects.
	 */
	protected void grantTempRights (String tmpRightsObject)
	   throws ServiceException, DataException
	{
		// The map is created and stored on the first grant. Later grants overwrite the same user's
		// timestamp, which restarts the period.
		HashMap rightsMap = (HashMap) SharedObjects.getObject("Collections", tmpRightsObject);
		if (rightsMap == null)
		{
			rightsMap = new HashMap();
			SharedObjects.putObject ("Collections", tmpRightsObject, rightsMap);
		}
		rightsMap.put (getService().getUserData().m_name, new Long(System.currentTimeMillis()));
	}

	/**
	 * Remove temporary rights for deleting a folder.
	 */
	public void removeTempFolderDeleteRights() throws ServiceException, DataException
	{
		removeTempRights("TempFolderDeleteRights");
	}

	/**
	 * Remove temporary rights.
     *<p>
     *This rights will be removed and the cached objects will be updated.
	 */
	protected void removeTempRights (String tmpRightsObject)
	   throws ServiceException, DataException
	{
		HashMap rightsMap = (HashMap) SharedObjects.getObject("Collections", tmpRightsObject);
		if (rightsMap != null)
		{
			rightsMap.remove (getService().getUserData().m_name);
		}
	}

	/**
	 * Obtains the initial value of the counter for the creation of folders
	 */
	protected String getCollectionCounterInitValue() throws DataException
	{
		ResultSet rs = getWorkspace().createResultSet( "QFoldersCounterInitValue", new PropParameters( new Properties() ) );
		return( rs == null || rs.isEmpty() ? "?" : rs.getStringValue(0)  );
	}

	/**
	 * Add or edit a folder to the current list of folders
	 * user should not manually create a folder, should use
	 * the interface provided by this service
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void addFolder( CollectionStructure root ) throws ServiceException, DataException
    {
		CollectionStructure col = new CollectionStructure( this, m_binder.getLocal( "collection" ).trim(), CollectionStructure.QUERY_BASED_COLLECTION, root );
        Properties p = getAllDefinedMetaWithoutCollectionFields(false);
        Enumeration e = p.propertyNames();
        while( e.hasMoreElements() )
        {
            String meta = ( String )e.nextElement();
            String value = m_binder.getLocal( meta );
            col.addMeta( primeMetaCompare( getMetaCompare( meta, value ) ) );
        }
        // removeFolder runs after the new folder is added, so a rename keeps the new entry and
        // drops the old one.
        removeFolder( root );
    }

	/**
	 * Load the current default collection
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadDefaultCollection() throws ServiceException, DataException
	{
		CollectionStructure root = getDefaultRootCollection();
		loadCollection( root );
	}

	/**
	 * Load a specified collection
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void loadCollection( CollectionStructure root	) throws ServiceException, DataException
	{
		String strCollection = m_binder.getLocal( "collection" );
		if( strCollection == null || strCollection.length() == 0 )
		{
			return;
		}
		CollectionStructure col = root.getChildIgnoreCase( this, strCollection );
		CollectionHelper.merge( m_binder.getLocalData(), col.getCriteria( this, true ) );
	}

	/**
	 * Remove a folder from the current list of folders
	 * user should not manually delete a folder, should use
	 * the interface provided by this service
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void removeFolder( CollectionStructure root ) throws ServiceException, DataException
	{
		String col = m_binder.getLocal( "collection" );
		String oldcol = m_binder.getLocal( "oldcollection" );
		// The old folder is removed when it is renamed or when the new name is blank. Saving under
		// the same name keeps it.
		if( oldcol != null && oldcol.length() != 0 && ( !oldcol.equals( col ) || col == null || col.length() == 0 ) )
		{
			root.removeChild( this, oldcol );
		}
	}

	/**
	 * Assign a new default collection
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void saveDefaultCollection() throws ServiceException, DataException
	{
		CollectionStructure root = getDefaultRootCollection();
		addFolder( root );
		setDefaultCollections( root.generateProperties( this ) );
	}
	/**
	 * Set the list of default collections
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void setDefaultCollections( Properties p )
	throws ServiceException, DataException
	{
		DataResultSet drs = CollectionHelper.propertiesToResultSet( p );
		DataBinder db = loadAdminConfig();
		db.removeResultSet( "DefaultCollectionsStructure" );
		db.addResultSet( "DefaultCollectionsStructure", drs );
		saveAdminConfig( db );
		SharedObjects.putTable( "DefaultCollectionsStructure", drs );
	}

	/**
	 * @return The number of collections allowed for administration
	 */
	protected int getMaxCollectionsAllowed() throws ServiceException, DataException
	{
		String strNum = getAdminConfig().getProperty( "maxCollections" );
		if( strNum == null || strNum.length() == 0 )
		{
			return -1;
		}
		return Integer.valueOf( strNum ).intValue();
	}

	/**
	 * @return The maximum number of content items that we can place
	 *         into any collection
	 */
    @Override
	protected int getMaxContentPerCollectionAllowed() throws ServiceException, DataException
	{
		String strNum = getAdminConfig().getProperty( "maxContentPerCollection" );
		if( strNum == null || strNum.length() == 0 )
		{
			return -1;
		}
		return Integer.valueOf( strNum ).intValue();
	}

	/**
	 * Get only the "active" collections
	 * @param type, can be collection or file (set of file meta)
	 * @throws ServiceException
	 * @throws DataException
	 * @return <#collections> or <#fileTypeMeta> in rows of "name" columns
	 */
	protected DataResultSet getType( String type ) throws ServiceException, DataException
	{
		DataResultSet drscollection = getMetaConfig();
		String[] fields = { "value" };
		DataResultSet drs = new DataResultSet( fields );
		if( drscollection != null && !drscollection.isEmpty() )
		{
			int nColl = 0;
			String coll[] = new String[drscollection.getNumRows()];
			drscollection.first();
			do
			{
				String key = drscollection.getStringValue( 0 );
				String value = drscollection.getStringValue( 1 );// pool,index or collection,index
				// Values have the form "type,index", for example "collection,2", and the index
				// gives the folder's slot in the output order.
				int index = value.indexOf( ',' );
				if( value.substring( 0, index ).equals( type ) )
				{
					nColl++;
					index = value.lastIndexOf( ',' );
					int pos = Integer.valueOf( value.substring( index + 1 ) ).intValue();
					coll[pos] = key;
				}
			} while( drscollection.next() );
			// Only the first nColl slots are read, so an index at or past the match count is
			// dropped.
			for( int i = 0; i < nColl; i++ )
			{
				if( coll[i] != null )
				{
					Vector row = new Vector();
					row.addElement( coll[i] );
					drs.addRow( row );
				}
			}
		}
		drs.first();
		if( drs.isEmpty() && type.equals( "file" ) )
		{
			Vector row = new Vector();
			row.addElement( "dDocName" );
			drs.addRow( row );
		}
		return drs;
	}

	/**
	 * sets the META mapping for the set of available "collections" column in the current binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getCollections() throws ServiceException, DataException
	{
		m_binder.addResultSet( "COLLECTIONS", getType( "collection" ) );
	}

	/**
	 * sets the META mapping for the set of "filename" related meta fields
	 * in the current binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getFileNameMeta() throws ServiceException, DataException
	{
		m_binder.addResultSet( "filenamemeta", getType( "file" ) );
	}

	/**
	 * Get the remaining advanced meta in order after the ordered potential order
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected Vector getRegularList() throws ServiceException, DataException
	{
		// An explicit order from the request takes precedence. Otherwise the configured collection
		// meta is used, with dDocAuthor when none is configured.
		Vector list = CollectionHelper.getSlashSeparatedList( m_binder.getLocal( "advancedMetaOrder" ) );
		if( list != null )
		{
			return list;
		}
		list = new Vector();
		ResultSet rs = getType( "collection" );
		if( rs != null && !rs.isEmpty() )
		{
			do
			{
				list.addElement( rs.getStringValue( 0 ) );
			} while( rs.next() );
		}
		else
		{
			list.addElement( "dDocAuthor" );
		}
		return list;
	}

	/**
	 * Get the remaining filename meta in order after the ordered potential order
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected Vector getRegularFilenameList() throws ServiceException, DataException
	{
		Vector list = CollectionHelper.getSlashSeparatedList( m_binder.getLocal( "filenameMetaOrder" ) );
		if( list != null )
		{
			return list;
		}
		list = new Vector();
		ResultSet rs = getType( "file" );
		if( rs != null && !rs.isEmpty() )
		{
			do
			{
				list.addElement( rs.getStringValue( 0 ) );
			} while( rs.next() );
		}
		return list;
	}

	// Query folder properties loaded by getRootCollection
	Properties m_adminCollection = null;

    public Properties getQueryProperties() {
        return m_adminCollection;
    }
    public Workspace getWorkspace()
	{
		return m_workspace;
	}
	public String getCollectionTableName()
	{
		return m_collectionsTable;
	}
	public String getCollectionMetaTableName()
	{
		return m_collectionMetaTable;
	}
	public String getLinksTableName()
	{
		return m_LinksTable;
	}

	public boolean isDisplayDisabled()
	{
		return getBool( m_binder.getLocal( "displayDisabled" ) );
	}

	public long getAvailableCollectionID()
	{
		return getNextID( "ColID" );
	}

	public long getAvailableLinkID()
	{
		return getNextID( "LinkID" );
	}

	public String getValueOfType( String type, String value )
	{
		try
		{
			return getDatabaseStyleOfType( type, value, null, DB_UPDATE );
		}
		catch( Exception e )
		{
			return null;
		}
	}
	public String getValueOfBased( String type, String value )
	{
		try
		{
			return getDatabaseStyle( type, value, null, DB_INSERT );
		}
		catch( Exception e )
		{
			return null;
		}
	}

    static final String countEmptyCreatorFieldSql = "SELECT COUNT(*) FROM Collections WHERE dCollectionCreator IS NULL or dCollectionCreator  = ''";

    private void putnumEmptyCreatorFields( String binderField ) throws DataException {
    	String numEmptyCreatorFields = "0";
	    ResultSet rs = m_workspace.createResultSetSQL(countEmptyCreatorFieldSql);
		if ( (rs != null) && (!rs.isEmpty()) )
		{
			numEmptyCreatorFields = rs.getStringValue(0);
		}
		m_binder.putLocal( binderField, numEmptyCreatorFields );
    }

    /**
     * Fills empty collection creator fields and reports the number of
     * empty creator fields before and after.
     * <p>
     * The binder variables setCollectionCreatorFromParent and
     * setCollectionCreatorDefaultValue control the optional steps.
     * </p>
     */
    public void initCollectionCreatorField() throws ServiceException, DataException  {
    	putnumEmptyCreatorFields( "NumberOfUnsetCreatorFieldsBeforeService" );
        initializeCollectionCreatorField( m_workspace, m_binder );
    	putnumEmptyCreatorFields( "NumberOfUnsetCreatorFieldsAfterService" );
    }

    public static void initializeCollectionCreatorField( Workspace ws, DataBinder binder ) throws DataException  {
        // Step 1 : fill creator field with the existing owner or modifier field
        String sqlUpdateFromCollectionOwner = "UPDATE Collections SET dCollectionCreator=dCollectionOwner WHERE " + countEmptyCreatorFieldSql.substring( 39 );
        String sqlUpdateFromCollectionModifier = "UPDATE Collections SET dCollectionCreator=dCollectionModifier WHERE " + countEmptyCreatorFieldSql.substring( 39 );
        // The owner is tried first. The modifier update then matches only rows that are still
        // empty after the owner copy.
        ws.executeSQL( sqlUpdateFromCollectionOwner );
        ws.executeSQL( sqlUpdateFromCollectionModifier );

        // Step 2 : fill creator field with the parent's creator field, using a correlated subquery
            if ( getBool(  binder.getAllowMissing( "setCollectionCreatorFromParent" ) ) ) {
	            // This correlated subquery copies the creator from the parent, skipping parents
	            // whose creator is '-'. It runs only when setCollectionCreatorFromParent is set.
	            ws.executeSQL( "UPDATE Collections C1 SET dCollectionCreator=(SELECT dCollectionCreator FROM Collections C2 WHERE C1.dParentCollectionID = C2.dCollectionID AND C2.dCollectionCreator <> '-') WHERE " + countEmptyCreatorFieldSql.substring( 39 ) );
            }

        // optional step : fill creator field with a default value supplied in binder.
            String defaultCreator = binder.getAllowMissing( "setCollectionCreatorDefaultValue" );
            if ( defaultCreator != null ) {
                // The default value is quoted before it goes into the SQL. Only rows that are
                // still empty after the earlier steps are changed.
                ws.executeSQL( "UPDATE Collections SET dCollectionCreator='" + StringUtils.createQuotableString( defaultCreator ) + "' WHERE " + countEmptyCreatorFieldSql.substring( 39 ) );
            }
    }

  	public Vector getUpdateEnabledMeta() throws ServiceException, DataException
	{
		DataBinder db = loadAdminConfig();
		ResultSet rs = getInheritMetaResultSet( db );
		Vector list = new Vector();
		if( rs != null && !rs.isEmpty() )
		{
			rs.first();
			do
			{
				list.addElement( rs.getStringValue( 0 ) );
			} while( rs.next() );
		}
		return list;
	}

	public void getInheritMetadata() throws ServiceException, DataException
	{
		DataBinder db = loadAdminConfig();
		m_binder.addResultSet( "INHERIT_META", getInheritMetaResultSet( db ) );
	}
	protected ResultSet getInheritMetaResultSet( DataBinder db )
	throws ServiceException, DataException
	{
		String strRS = "INHERIT_META";
		ResultSet rs = db.getResultSet( strRS );
		if( rs == null )
		{
			String[] fields = { "dInherit" };
			rs = new DataResultSet( fields );
			db.addResultSet( strRS, rs );
		}
		return rs;
	}
	public void setInheritMetadata() throws ServiceException, DataException
	{
		DataBinder db = loadAdminConfig();
		String[] fields = { "dInherit" };
		DataResultSet drs = new DataResultSet( fields );
		Properties p = getAllDefinedMeta();
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String strMeta = ( String )e.nextElement();
			Vector row = new Vector();
			row.addElement( strMeta );
			drs.addRow( row );
		}
		db.addResultSet( "INHERIT_META", drs );
		saveAdminConfig( db );
	}

	/**
	 * Set meta fieds which are defined by the environment
	 * InitializeInheritFields, as inheritable
	 * InitializeInheritFields is set with a comma separated list of meta field names
	 */
	public static void initializeInheritMetadata() throws ServiceException, DataException {
		String inheritFields = SharedObjects.getEnvironmentValue( "InitializeInheritFields" );
		if ( ( inheritFields == null ) || ( inheritFields.length() == 0 ) )
		{
			return;
		}
		DataBinder db = new DataBinder();
		ResourceUtils.serializeDataBinder( getCollectionDir(), "collectionadminconfig.hda", db, false, false );
		String[] fields = { "dInherit" };
		DataResultSet drs = new DataResultSet( fields );
		Properties propsInitializeInheritFields = new Properties();
		// The list is split on commas with no trimming, so spaces become part of the field names.
		String [] inheritField = inheritFields.split( "," );
		for( String field : inheritField ) {
			propsInitializeInheritFields.put( field, "true" );
		}
		Properties p = getAllDefinedMeta( propsInitializeInheritFields, null );
		Report.trace( "foldersinstall", "initializeInheritMetadata():  Fields initialized as inheritable for propagation: " + p, null );
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String strMeta = ( String )e.nextElement();
			Vector row = new Vector();
			row.addElement( strMeta );
			drs.addRow( row );
		}
		db.addResultSet( "INHERIT_META", drs );
		saveAdminConfig( db );
	}

	/**
	 * Initialize fields with system default fields which are defined
	 * by the environment InitializeSystemDefaultFields
	 * InitializeSystemDefaultFields is set with a list of meta field name/value pairs
	 * The new pairs replace the current system default fields
	 */
	public static void initializeSystemDefaultFields() throws ServiceException, DataException {
		String systemDefaultFields = SharedObjects.getEnvironmentValue( "InitializeSystemDefaultFields" );
		if ( ( systemDefaultFields == null ) || ( systemDefaultFields.length() == 0 ) )
		{
			// Set a default field name/value pair set: doc type and security group
			systemDefaultFields = "dDocType^Document,dSecurityGroup^Public";
		}
		DataBinder db = new DataBinder();
		ResourceUtils.serializeDataBinder(getCollectionDir(), "collectionadminconfig.hda", db, false, false);
		// start from scratch from properties, so removing previous values
		Properties propsSystemDefaultFields = new Properties();
		String [] systemDefaultField = systemDefaultFields.split( "," );
		for( String fieldValuePair : systemDefaultField ) {
			// Each entry is "name^value". Entries with an empty name or an empty value are
			// ignored, so "x^" adds nothing.
			int pos = fieldValuePair.indexOf( '^' );
			if ( ( pos > 0 ) && ( fieldValuePair.length() > pos + 1 ) )
			{
				propsSystemDefaultFields.put( fieldValuePair.substring( 0, pos ), fieldValuePair.substring( pos + 1 ) );
			}
		}
		Report.trace( "foldersinstall", "initializeSystemDefaultFields():  Fields to set: " + propsSystemDefaultFields, null );
		DataResultSet drs = CollectionHelper.propertiesToResultSet( propsSystemDefaultFields );
		db.removeResultSet("CollectionStaticAdminMetaConfig");
		db.addResultSet("CollectionStaticAdminMetaConfig", drs);
		saveAdminConfig( db );
		SharedObjects.putTable("CollectionStaticAdminMetaConfig", drs);
	}


	/**
	 * This get service is to get the folder history report, after the date and time the report is
	 * taken. The date format is <yyyy-MM-dd> <hh:mm:ss>
	 *
	 * If a date and time is provided, the report starts two minutes before it;
	 * otherwise it starts seven minutes before the current time.
	 *
	 * The number of the result rows are limited to 1000
	 */
	public void getFolderHistoryReport() throws ServiceException, DataException
	{
		// Only admin users may run the report. Others get csInsufficientPrivilege.
		if ( !SecurityUtils.isUserOfRole( m_service.getUserData(), "admin" ) )
		{
			String msg = LocaleUtils.encodeMessage( "csInsufficientPrivilege", null );
			m_service.createServiceException(null, msg);
		}

		Date d = null;
		long startTime;
		String actionDate = m_binder.getLocal( "actionDateGreaterThan" );
		if ( actionDate != null && actionDate.length() > 0 )
		{
			d = LocaleUtils.parseODBC( actionDate );
			// With a given date the report starts 2 minutes earlier, which is 120000 ms. Without
			// one it starts 7 minutes before now, which is 420000 ms.
			startTime = d.getTime() - 2*60*1000;
		}
		else
		{
	        d = new Date(); // get current time
	        startTime = d.getTime()- 7*60*1000;
		}
		m_binder.putLocal( "dataSource", "FolderHistory" );
		m_binder.putLocal( "whereClause", "dActionDate >= " + LocaleUtils.formatODBC( new Date(startTime) ) );
		m_binder.putLocal( "MaxQueryRows", "1000" );
		m_binder.putLocal( "resultName", "HistoryReport" );
		m_service.createResultSetSQL();
	}

	/**
	 * Method that allows people who implement this interface
	 * to override the content that may be loaded.  One may
	 * implement this method for special cases where they are
	 * persisting the collection content in some other intelligent
	 * way
	 * @param col
	 * @param bSecure
	 * @return
	 *
	 * @depends  CollectionSearchHandler
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public ResultSet loadContentInCollection( CollectionStructure col, boolean bSecure )
	throws ServiceException, DataException
	{
		return null;
	}


	/**
	 * Return a result set of all mount points
	 * @param db
	 * @return
	 */
	public DataResultSet getMountResultSet( DataBinder db )
	{
		DataResultSet drs = ( DataResultSet )db.getResultSet( "MountedCollections" );
		if( drs == null )
		{
			String[] fields = { "dCollectionID", "mountpoint" };
			drs = new DataResultSet( fields );
			db.addResultSet( "MountedCollections", drs );
		}
		drs.first();
		return drs;
	}

	/**
	 * Execute the specified command
	 * @param p
	 * @return
	 */
	public DataBinder executeCommand( Properties p )
	{
		DataBinder db1 = null;
		try
		{
			db1 = m_binder.createShallowCopy();
			db1.setLocalData( p );
			executeCommand( ( String )p.get( "IdcService" ), db1, true, false );
			return db1;
		}
		catch( Exception e )
		{
			DataBinder db = new DataBinder();
			// db1 is copied before the command runs. On failure its StatusCode is kept and the
			// message and stack go into a new binder.
			String strCode = db1.getLocal( "StatusCode" );
			if( strCode != null )
			{
				db.putLocal( "StatusCode", strCode );
			}
			String msg = e.getMessage();
			if( msg != null )
			{
				db.putLocal( "error", msg );
				db.putLocal( "errorLocalized", LocaleResources.localizeMessage( msg, m_service ) );
			}
			else
			{
				String unknown = "!csCollectionUnknownServerError";
				db.putLocal( "error", unknown );
				db.putLocal( "errorLocalized", LocaleResources.localizeMessage( unknown, m_service ) );
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			String stack = sw.toString();
			if( stack != null )
			{
				db.putLocal( "stack", stack );
			}
			return db;
		}
	}

	/**
	 * Get all possible meta names
	 * @return
	 */
	public Vector getPossibleMeta()
	{
		try
		{
			return getAllMetaNames();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gets the write security clause that's currently valid
	 *
	 * @return String the write security clause
	 */
	public String getWriteSecurityClause()
	{
		Properties local = null;
		try
		{
			// call determineDocumentWhereClause with an empty local data
			local = ( Properties )m_binder.getLocalData().clone();
			m_binder.getLocalData().clear();
			String write = m_service.determineDocumentWhereClause( m_service.getUserData(), 2, false /*includejoins*/ );
			m_binder.setLocalData( local );
			// An empty clause means no restriction, so the added public and author terms are
			// skipped.
			if( write.length() == 0 )
			{
				return "";
			}
			// allow public files
			write += " OR (" + CollectionHelper.getIsNullClause( "dDocAuthor", ( short )6 ) + " AND " + CollectionHelper.getIsNullClause( "dSecurityGroup", ( short )6 ) + " AND " + CollectionHelper.getIsNullClause( "dDocAccount", ( short )6 ) + ")";
			// allow same author writes also
			UserData ud = m_service.getUserData();
			if( ud != null )
			{
				// The user's own documents are always writable, and the name is quoted before it
				// goes into the SQL.
				write += " OR " + "dDocAuthor" + "=";
				write += "'" + StringUtils.createQuotableString( ud.m_name ) + "'";
			}
			return "(" + write + ")";
		}
		catch( Exception e )
		{
			e.printStackTrace( System.out );
			if( local != null )
			{
				m_binder.setLocalData( local );
			}
			return null;
		}
	}

	/**
	 * Gets the read security clause that's currently valid
	 *
	 * @return String the read security clause
	 * @throws DataException
	 * @throws ServiceException
	 */
	public String getReadSecurityClause() throws DataException, ServiceException
	{
		// allow same author writes also
		UserData ud = m_service.getUserData();
		Properties local = null;
		try
		{
			// call determineDocumentWhereClause with an empty local data
			local = ( Properties )m_binder.getLocalData().clone();
			m_binder.getLocalData().clear();
			String read = m_service.determineDocumentWhereClause( m_service.getUserData(), 1, false /*includejoins*/ );
			m_binder.setLocalData( local );
			if( read.length() == 0 )
			{
				return "";
			}
			// allow public files to be read
			read += " OR " + "(" + CollectionHelper.getIsNullClause( "dSecurityGroup", ( short )6 ) + " AND " + CollectionHelper.getIsNullClause( "dDocAccount", ( short )6 ) + ")";
			if( ud != null )
			{
				read += " OR " + "dDocAuthor" + "=";
				read += "'" + StringUtils.createQuotableString( ud.m_name ) + "'";
			}
			return "(" + read + ")";
		}
		catch( Exception e )
		{
			e.printStackTrace( System.out );
			if( local != null )
			{
				m_binder.setLocalData( local );
			}
		}
		// If building the clause fails, read access falls back to unsecured documents plus the
		// user's own.
		String read = CollectionHelper.getIsNullClause( "dSecurityGroup", ( short )6 ) + " AND " + CollectionHelper.getIsNullClause( "dDocAccount", ( short )6 );
		// allow same author writes also
		if( ud != null )
		{
			read += " OR " + "dDocAuthor" + "=";
			read += "'" + StringUtils.createQuotableString( ud.m_name ) + "'";
		}
		return "(" + read + ")";
	}

	protected String caseCorrected( String dbQuery )
	{
		if( SharedObjects.getEnvValueAsBoolean( "DatabasePreserveCase", false ) )
		{
			return "PRESERVECASE." + dbQuery;
		}
		return dbQuery;
	}
	public void reassessSecurity()
	{
		m_service.setPromptForLoginIfAnonymous();
	}
	public Service getService()
	{
		return m_service;
	}
	/**
	 * Add security metafields to the result set if need be
	 * @param rs
	 * @param bReadOnly
	 * @return
	 */
	public ResultSet addSecurity( ResultSet rs, boolean bReadOnly )
	{
		return null;
	}


	protected boolean isWebView()
	{
		return getBool( m_binder.getLocal( "webview" ) );
	}

	protected boolean requestingReleasedOnly()
	{
		return getBool( m_binder.getLocal( "CollectionReleasedOnly" ) );
	}

	public static Object idcVersionInfo( Object arg )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 96344 $";
	}
}
