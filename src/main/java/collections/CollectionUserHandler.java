package collections;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The folder handler the services and filters attach by name: it gives the folder tree of the
 * current request, resolves the folder a request names, and holds the content side of the folder
 * operations of CollectionStructure.
 */
public class CollectionUserHandler extends CollectionAdminHandler
{
	/** mark of the trash folder, kept in dCollectionMark like the other marked folders */
	static final String TRASH_MARK = "TRASH";
	static final String TRASH_NAME = "Trash";

	// guards the creation of the shared roots
	static final Object m_rootSync = new Object();

	// per handler (per request) roots, used when the configuration is not cached
	CollectionStructure m_root = null;
	CollectionStructure m_rootWebView = null;

	// caches of the non-hierarchy folders of this request, see CollectionStructure.getCache
	CollectionProfileCache m_profileCache = null;

	public CollectionUserHandler() throws ServiceException, DataException
	{
		super();
	}

	/**
	 * The root of the folder tree (id -1). Its children are loaded from the folder tables on first
	 * use. With CollectionUseCache the root is shared in SharedObjects under the keys that
	 * CollectionStructure.refreshCollections resets, else it lives as long as this handler.
	 */
	public CollectionStructure getRootCollection() throws ServiceException, DataException
	{
		boolean bWebView = ( m_binder != null ) && isWebView();
		if( !isCached() )
		{
			CollectionStructure root = bWebView ? m_rootWebView : m_root;
			if( root == null )
			{
				root = new CollectionStructure( this, "", CollectionStructure.HIERARCHY_COLLECTION, 0 );
				if( bWebView )
				{
					m_rootWebView = root;
				}
				else
				{
					m_root = root;
				}
			}
			return root;
		}
		String key = bWebView ? "rootCollectionWebView" : "rootCollection";
		synchronized( m_rootSync )
		{
			CollectionStructure root = ( CollectionStructure )SharedObjects.getObject( "collections", key );
			if( root == null )
			{
				root = new CollectionStructure( this, "", CollectionStructure.HIERARCHY_COLLECTION, 0 );
				SharedObjects.putObject( "collections", key, root );
			}
			return root;
		}
	}

	public CollectionStructure getRoot() throws ServiceException, DataException
	{
		return getRootCollection();
	}

	/**
	 * The trash folder: the folder marked TRASH. When there is none, a disabled folder that is
	 * not stored anywhere stands in for it, so callers can test getEnable().
	 */
	public CollectionStructure getTrash() throws ServiceException, DataException
	{
		CollectionStructure trash = getRootCollection().getMarked( this, TRASH_MARK );
		if( trash == null )
		{
			trash = new CollectionStructure( this, TRASH_NAME, CollectionStructure.HIERARCHY_COLLECTION, 0 );
			trash.setEnable( false );
		}
		return trash;
	}

	public CollectionStructure getSpecifiedCollection() throws ServiceException, DataException
	{
		return getSpecifiedCollection( "" );
	}

	/**
	 * The folder the request names, with the given key prefix ("", "to" or "from"): by id
	 * (hasCollectionID; dCollectionID, else the hierarchy field), by GUID (hasCollectionGUID), or
	 * by names (hasCollectionPath/dCollectionPath or level0..N) walked down from the root.
	 * Returns null when no such folder exists.
	 */
	public CollectionStructure getSpecifiedCollection( String prefix ) throws ServiceException, DataException
	{
		if( getBool( m_binder.getLocal( prefix + "hasCollectionID" ) ) )
		{
			String strID = m_binder.getLocal( prefix + "dCollectionID" );
			if( strID == null || strID.trim().length() == 0 )
			{
				strID = m_binder.getLocal( prefix + getCollectionHierarchyMeta() );
			}
			if( strID == null || strID.trim().length() == 0 )
			{
				return null;
			}
			long id;
			try
			{
				id = Long.parseLong( strID.trim() );
			}
			catch( NumberFormatException e )
			{
				return null;
			}
			return getCollectionIfExists( id );
		}
		if( getBool( m_binder.getLocal( prefix + "hasCollectionGUID" ) ) )
		{
			String guid = m_binder.getLocal( prefix + "dCollectionGUID" );
			if( guid == null || guid.length() == 0 )
			{
				return null;
			}
			guid = guid.toUpperCase();
			CollectionStructure root = getRootCollection();
			CollectionStructure col = root.getByGUIDIfExists( this, guid );
			if( col != null )
			{
				return col;
			}
			Properties p = new Properties();
			p.put( "dCollectionGUID", guid );
			ResultSet rs = m_workspace.createResultSet( "QcollectionByGUID", new PropParameters( p ) );
			if( rs == null || rs.isEmpty() )
			{
				return null;
			}
			return root.getByGUID( this, guid );
		}
		return getCollectionByNames( getSpecifiedCollections( prefix ) );
	}

	/**
	 * The folder with this id, or null when there is none.
	 */
	CollectionStructure getCollectionIfExists( long id ) throws ServiceException, DataException
	{
		CollectionStructure root = getRootCollection();
		CollectionStructure col = root.getByIDIfExists( this, id );
		if( col != null )
		{
			return col;
		}
		Properties p = new Properties();
		p.put( "dCollectionID", String.valueOf( id ) );
		ResultSet rs = m_workspace.createResultSet( "QcollectionByID", new PropParameters( p ) );
		if( rs == null || rs.isEmpty() )
		{
			return null;
		}
		return root.getByID( this, id );
	}

	/**
	 * Walks the names down from the root; empty names are skipped, so no names gives the root.
	 */
	CollectionStructure getCollectionByNames( Vector names ) throws ServiceException, DataException
	{
		CollectionStructure col = getRootCollection();
		if( names == null )
		{
			return col;
		}
		for( int i = 0; i < names.size() && col != null; i++ )
		{
			String name = ( String )names.elementAt( i );
			if( name == null || name.length() == 0 )
			{
				continue;
			}
			col = col.getChildIgnoreCase( this, name );
		}
		return col;
	}

	public CollectionProfileCache getCache()
	{
		if( m_profileCache == null )
		{
			m_profileCache = new CollectionProfileCache();
		}
		return m_profileCache;
	}

	/**
	 * Called once the caches of a folder were dropped: its request cache is dropped too, so it is
	 * built again on next use.
	 */
	public void refreshed( CollectionStructure col )
	{
		if( m_profileCache != null && col != null )
		{
			m_profileCache.m_table.remove( col );
		}
	}

	/**
	 * The content items filed in the folder (latest revisions), secured when bSecure. The
	 * folder's content cache is set from them.
	 */
	public ResultSet loadContentInCollection( CollectionStructure col, boolean bSecure )
		throws ServiceException, DataException
	{
		DataResultSet drs = new DataResultSet();
		if( col.getType() == CollectionStructure.HIERARCHY_COLLECTION )
		{
			ResultSet rs = getAllContentMatching( m_workspace, getContentMatch( col ), isWebView(), bSecure, false );
			drs.copy( rs );
			col.setContent( this, drs );
		}
		drs.first();
		return drs;
	}

	Properties getContentMatch( CollectionStructure col )
	{
		Properties match = new Properties();
		match.put( getCollectionHierarchyMeta(), String.valueOf( col.getID() ) );
		return match;
	}

	/**
	 * The number of content items filed in the folder, in any state but expired or deleted.
	 * Links are left out: the caller counts them.
	 */
	public int getNumContent( CollectionStructure col ) throws ServiceException, DataException
	{
		if( col.getType() != CollectionStructure.HIERARCHY_COLLECTION || col.getID() <= 0 )
		{
			return 0;
		}
		ResultSet rs = getAllContentMatching( m_workspace, getContentMatch( col ), false, false, true );
		Set names = new HashSet();
		if( rs != null && rs.first() )
		{
			do
			{
				names.add( ResultSetUtils.getValue( rs, "dDocName" ) );
			} while( rs.next() );
		}
		return names.size();
	}

	public ResultSet addContentSecurity( ResultSet rs ) throws ServiceException
	{
		return addSecurity( rs, doContentSecurity(), isWebView(), isCollectionSecurityReadOnly() );
	}

	public ResultSet addSecurityFolderOverrides( ResultSet rs, boolean bSecurity, boolean bReadOnly ) throws ServiceException
	{
		return addSecurity( rs, bSecurity, isWebView(), bReadOnly );
	}

	/**
	 * Updates one content item through the host update service: the item's values with values
	 * laid over them.
	 */
	public void update( Properties item, Properties values, boolean bSecure ) throws ServiceException, DataException
	{
		Properties p = new Properties();
		CollectionHelper.merge( p, item );
		CollectionHelper.merge( p, values );
		p.put( "IdcService", "UPDATE_DOCINFO" );
		DataBinder db = new DataBinder();
		db.setLocalData( p );
		executeCommand( "UPDATE_DOCINFO", db, bSecure, false );
	}

	/**
	 * Takes the content out of a folder that is being deleted: into the trash when there is an
	 * enabled trash folder outside of this folder, else the items are deleted.
	 * @return false if an item could not be taken out
	 */
	public boolean removeContent( CollectionStructure col ) throws ServiceException, DataException
	{
		if( col.getType() != CollectionStructure.HIERARCHY_COLLECTION || col.getID() <= 0 )
		{
			return true;
		}
		CollectionStructure trash = getTrash();
		if( trash.getEnable() && trash.getID() > 0 && !col.isAncestor( this, trash ) )
		{
			return moveContentToTrash( col, trash );
		}
		return deleteContent( col );
	}

	boolean moveContentToTrash( CollectionStructure col, CollectionStructure trash ) throws ServiceException, DataException
	{
		boolean bAll = true;
		Properties values = new Properties();
		values.put( getCollectionHierarchyMeta(), String.valueOf( trash.getID() ) );
		putTrashMeta( values, getTrashDeleterMeta(), getService().getUserData() != null ? getService().getUserData().m_name : null );
		IdcDateFormat fmt = getDateFormat();
		Date now = new Date();
		putTrashMeta( values, getTrashDeleteDateMeta(), ( fmt != null ) ? fmt.format( now ) : LocaleUtils.formatODBC( now ) );
		putTrashMeta( values, getTrashDeleteLocationMeta(), col.getSlashSeparatedPath( this ) );
		DataResultSet items = new DataResultSet();
		items.copy( getAllContentMatching( m_workspace, getContentMatch( col ), false, false, true ) );
		if( items.first() )
		{
			do
			{
				Properties item = HelperHandler.getPropertiesEx( items, true );
				Properties itemValues = ( Properties )values.clone();
				putTrashMeta( itemValues, getTrashDeleteOldName(), item.getProperty( "dOriginalName" ) );
				try
				{
					update( item, itemValues, true );
				}
				catch( ServiceException e )
				{
					Report.trace( "folders", "unable to move " + item.getProperty( "dDocName" ) + " into the trash", e );
					bAll = false;
				}
			} while( items.next() );
		}
		col.refreshContentEx( this );
		trash.refreshContentEx( this );
		return bAll;
	}

	void putTrashMeta( Properties values, String meta, String value ) throws ServiceException, DataException
	{
		if( meta != null && meta.length() != 0 && value != null && isMeta( meta ) )
		{
			values.put( meta, value );
		}
	}

	/**
	 * Deletes the revisions of the items in the folder, latest first, until none is left.
	 */
	boolean deleteContent( CollectionStructure col ) throws ServiceException, DataException
	{
		boolean bAll = true;
		Set done = new HashSet();
		while( true )
		{
			DataResultSet items = new DataResultSet();
			items.copy( getAllContentMatching( m_workspace, getContentMatch( col ), false, false, true ) );
			boolean bDeleted = false;
			if( items.first() )
			{
				do
				{
					String dID = ResultSetUtils.getValue( items, "dID" );
					if( dID == null || !done.add( dID ) )
					{
						continue;
					}
					DataBinder db = new DataBinder();
					db.putLocal( "IdcService", "DELETE_BYREV_REVISION" );
					db.putLocal( "dID", dID );
					db.putLocal( "dDocName", ResultSetUtils.getValue( items, "dDocName" ) );
					try
					{
						executeCommand( "DELETE_BYREV_REVISION", db, true, false );
						bDeleted = true;
					}
					catch( ServiceException e )
					{
						Report.trace( "folders", "unable to delete revision " + dID, e );
						bAll = false;
					}
				} while( items.next() );
			}
			if( !bDeleted )
			{
				break;
			}
		}
		col.refreshContentEx( this );
		return bAll;
	}

	/**
	 * Fills the copy of a folder: the content items of src and its content links become content
	 * links in dst.
	 */
	public void collectionCopyContent( CollectionStructure src, CollectionStructure dst ) throws ServiceException, DataException
	{
		if( src.getType() != CollectionStructure.HIERARCHY_COLLECTION || dst.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			return;
		}
		String owner = ( getService().getUserData() != null ) ? getService().getUserData().m_name : "-";
		ResultSet items = loadContentInCollection( src, false );
		if( items.first() )
		{
			do
			{
				String revClassID = ResultSetUtils.getValue( items, "dRevClassID" );
				String name = ResultSetUtils.getValue( items, "dOriginalName" );
				if( revClassID == null || revClassID.length() == 0 )
				{
					continue;
				}
				if( name == null || name.length() == 0 )
				{
					name = ResultSetUtils.getValue( items, "dDocName" );
				}
				dst.forceLink( this, name, CollectionStructure.CONTENT_LINK, Long.parseLong( revClassID ), owner );
			} while( items.next() );
		}
		Hashtable links = src.getContentLinksCache( this );
		if( links != null )
		{
			Vector list = new Vector( links.values() );
			for( int i = 0; i < list.size(); i++ )
			{
				dst.forceCopyLink( this, ( CollectionLink )list.elementAt( i ) );
			}
		}
	}

	/**
	 * Archive import: an item that names its folder by path is filed in the local folder of that
	 * path; an item whose folder id is unknown here gets folder 0 when ClearCollectionIDIfInvalid
	 * is set (else the check-in validation reports it).
	 */
	public void preProcessCheckinArchive() throws ServiceException, DataException
	{
		String meta = getCollectionHierarchyMeta();
		String path = m_binder.getLocal( "dCollectionPath" );
		if( path != null && path.length() != 0 )
		{
			CollectionStructure col = getCollectionByNames( CollectionHelper.getSlashSeparatedList( path ) );
			if( col != null && col.getType() == CollectionStructure.HIERARCHY_COLLECTION && col.getID() > 0 )
			{
				m_binder.putLocal( meta, String.valueOf( col.getID() ) );
				return;
			}
		}
		String strID = m_binder.getLocal( meta );
		long id;
		try
		{
			id = ( strID == null ) ? 0 : Long.parseLong( strID.trim() );
		}
		catch( NumberFormatException e )
		{
			return;
		}
		if( id > 0 && getCollectionIfExists( id ) == null
			&& SharedObjects.getEnvValueAsBoolean( "ClearCollectionIDIfInvalid", false ) )
		{
			Report.warning( "system", LocaleUtils.encodeMessage( "csCollectionIgnoreBadFolderOnCheckin", null,
				m_binder.getLocal( "dID" ), m_binder.getLocal( "dDocName" ), strID ), null );
			m_binder.putLocal( meta, "0" );
		}
	}

	/**
	 * Makes sure the default folders exist: the default query folder definitions when query
	 * folders are allowed, and the trash folder when the trash is set up (SetupTrashBinSettings).
	 */
	public void verifyDefaultFolders() throws ServiceException, DataException
	{
		if( SharedObjects.getEnvValueAsBoolean( "AllowFolders_gQueryFolders", false ) )
		{
			getDefaultRootCollection();
		}
		if( SharedObjects.getEnvValueAsBoolean( "SetupTrashBinSettings", false ) )
		{
			CollectionStructure root = getRootCollection();
			if( root.getMarked( this, TRASH_MARK ) == null )
			{
				Properties meta = new Properties();
				meta.put( "dCollectionMark", TRASH_MARK );
				root.forceChild( this, meta, TRASH_NAME, CollectionStructure.HIERARCHY_COLLECTION, null, false, null,
					CollectionStructure.NEW_FOLDER_ID );
			}
		}
	}

	/**
	 * Action: may the item of the binder be filed in the folder it names? The folder must exist,
	 * the user must be able to write it, and no other item in it may have the same file name.
	 */
	public void canPlaceInCollection() throws ServiceException, DataException
	{
		DataBinder saved = m_binder;
		m_binder = m_service.getBinder();
		try
		{
			CollectionStructure col = getSpecifiedCollection();
			if( col == null )
			{
				String id = m_binder.getLocal( "dCollectionID" );
				if( id == null )
				{
					id = m_binder.getLocal( getCollectionHierarchyMeta() );
				}
				setStatusReason( "csCollectionDoesNotExist:" + id );
				m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionDoesNotExist", null, id ), -16 );
			}
			if( col.getID() <= 0 )
			{
				return;
			}
			if( !col.canWrite( this ) )
			{
				reassessSecurity();
				setStatusReason( "csCollectionUnableToPlaceInCollection:" + col.getSlashSeparatedPath( this ) );
				m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionUnableToPlaceInCollection", null,
					col.getSlashSeparatedPath( this ) ), -18 );
			}
			String name = m_binder.getLocal( "dOriginalName" );
			if( name == null || name.length() == 0 )
			{
				// a new check-in names its file only by the uploaded path
				name = m_binder.getLocal( "primaryFile" );
				if( name != null )
				{
					name = name.substring( Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( '\\' ) ) + 1 );
				}
			}
			if( name != null && name.length() != 0 )
			{
				String docName = m_binder.getLocal( "dDocName" );
				Properties match = getContentMatch( col );
				match.put( "dOriginalName", name );
				ResultSet rs = getAllContentMatching( m_workspace, match, false, false, true );
				if( rs != null && rs.first() )
				{
					do
					{
						String other = ResultSetUtils.getValue( rs, "dDocName" );
						if( other != null && !other.equalsIgnoreCase( docName ) )
						{
							String path = col.getSlashSeparatedPath( this );
							setStatusReason( "csCollectionContentAlreadyExists:" + name + "," + path );
							m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionContentAlreadyExists", null,
								name, path ), -17 );
						}
					} while( rs.next() );
				}
			}
		}
		finally
		{
			m_binder = saved;
		}
	}
}
