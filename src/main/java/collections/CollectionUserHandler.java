package collections;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.SimpleResultSetFilter;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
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
	/**
	 * Web-view requests get a root of their own, so the two trees never mix.
	 */
	CollectionStructure m_rootWebView = null;

	// caches of the non-hierarchy folders of this request, see CollectionStructure.getCache
	CollectionProfileCache m_profileCache = null;

	public CollectionUserHandler() throws ServiceException, DataException
	{
		super();
	}

	// Folder services

	/** Folder fields the folder services set themselves; a request's values for them are not metadata. */
	static final String[] FOLDER_OWN_FIELDS = { "dCollectionID", "dParentCollectionID", "dCollectionName", "dCollectionType",
		"dCollectionQueries", "dCollectionCreator", "dCollectionModifier", "dCreateDate", "dLastModifiedDate" };

	/** Fields of the Collections table that the insert of CollectionStructure.forceChild leaves out. */
	static final String[] FOLDER_LATER_FIELDS = { "dCollectionOwner", "dCollectionMark", "dPromptForMetadata" };

	/**
	 * Action (COLLECTION_ADD): creates the folder dCollectionName in the folder given by
	 * dParentCollectionID (-1: top level) or dParentCollectionPath; else the request names the new
	 * folder by its own path (hasCollectionPath and dCollectionPath, or level0..N, as WebDAV
	 * does), whose last name is created in the folder above. The request's folder fields become
	 * its metadata; a parent that forces its security passes it on. Answers with the new folder's
	 * reference.
	 */
	public void addCollection() throws ServiceException, DataException
	{
		String name = m_binder.getLocal( "dCollectionName" );
		String parentID = m_binder.getLocal( "dParentCollectionID" );
		String parentPath = m_binder.getLocal( "dParentCollectionPath" );
		CollectionStructure parent;
		if( parentID != null && parentID.trim().length() != 0 )
		{
			// An id takes precedence over a path; text that does not parse as an id is refused.
			parent = getCollectionIfExists( parseCollectionID( parentID ) );
		}
		else
		{
			// Without dParentCollectionPath, the request's own folder path names the new folder:
			// its last name replaces dCollectionName.
			Vector names = CollectionHelper.getSlashSeparatedList( parentPath );
			if( names == null )
			{
				names = getSpecifiedCollections( "" );
				if( names != null && names.size() != 0 )
				{
					name = ( String )names.remove( names.size() - 1 );
				}
			}
			// The parent path is rebuilt here only for the refusal message.
			parentPath = ( names == null ) ? "/" : CollectionHelper.getSlashSeperatedString( names );
			parent = asStored( getCollectionByNames( names ) );
		}
		if( parent == null )
		{
			// The code below dereferences parent, so it relies on this refusal throwing.
			refuseMissingCollection( ( parentID != null ) ? parentID : parentPath );
		}
		if( name == null || name.trim().length() == 0 )
		{
			setStatusReason( "csCollectionFolderHasNoName" );
			throw new ServiceException( "!csCollectionFolderHasNoName" );
		}
		// Only hierarchy folders can hold folders.
		if( parent.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			refuse( "csCollectionUnableToCreateCollection", -18 );
		}
		if( parent.getChildIgnoreCase( this, name ) != null )
		{
			// folder names are looked up ignoring case, so they must be unique that way too
			String path = parent.getSlashSeparatedPath( this );
			// Folder names are looked up ignoring case, so "Docs" is refused where "docs" exists.
			setStatusReason( "csCollectionAlreadyExists:" + name + "," + path );
			m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionAlreadyExists", null, name, path ), -17 );
		}
		verifyCollectionLimit( parent );
		Properties meta = getRequestedFolderMeta();
		// An owner the request does not give defaults to the calling user.
		if( meta.getProperty( "dCollectionOwner" ) == null && m_service.getUserData() != null )
		{
			meta.put( "dCollectionOwner", m_service.getUserData().m_name );
		}
		Properties parentMeta = parent.getAssociatedMeta( this );
		// The child takes the parent's security and is marked to force it too, so forced security
		// passes down each new level.
		if( HelperHandler.isForceSecurityEnabled( parentMeta ) )
		{
			meta.putAll( getForcedSecurity( parentMeta ) );
			meta.put( getForceFolderSecurityMeta(), "TRUE" );
		}
		CollectionStructure col = parent.forceChild( this, meta, name, CollectionStructure.HIERARCHY_COLLECTION, null, true, null,
			CollectionStructure.NEW_FOLDER_ID );
		// These fields are left out of the insert made by forceChild, so they are set on the new
		// folder in a second step.
		Properties later = new Properties();
		for( int i = 0; i < FOLDER_LATER_FIELDS.length; i++ )
		{
			String value = meta.getProperty( FOLDER_LATER_FIELDS[i] );
			if( value != null )
			{
				later.put( FOLDER_LATER_FIELDS[i], value );
			}
		}
		if( !later.isEmpty() )
		{
			col.forceMeta( this, getMetaWithDatabaseStyle( later ), false, null, false, false );
			// Read again so the reference below shows the stored values.
			col = getCollectionIfExists( col.getID() );
		}
		col.folderHistoryInfo( this, "create" );
		putCollectionReference( col, "" );
	}

	/**
	 * Action (COLLECTION_GET_COLLECTION and the info services): the folder the request names as
	 * the result set COLLECTION, with its security and isLink columns.
	 */
	public void getCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getRequestedCollection( "", true );
		if( col != null )
		{
			verifyCanRead( col );
			// The binder gets its own DataResultSet, filled from the folder's result set.
			m_binder.addResultSet( "COLLECTION", copyResultSet( col.getAsResultSet( this, true ) ) );
		}
	}

	/**
	 * Action (COLLECTION_GET_INFO, COLLECTION_INFO, COLLECTION_DISPLAY): the folder's fields as
	 * local values with its reference, dCollectionPath and collectionType; the result sets PATH
	 * (the folders from the top down to it) and MOUNTS (its mount points). With mustExist=false
	 * an unknown folder gives nothing.
	 */
	public void getCollectionInfo() throws ServiceException, DataException
	{
		CollectionStructure col = getRequestedCollection( "", true );
		if( col == null )
		{
			return;
		}
		verifyCanRead( col );
		Properties self = col.getSelf( this, false );
		// Every stored field goes into local data first; the reference values written next take
		// precedence over any key they share.
		for( String key : self.stringPropertyNames() )
		{
			m_binder.putLocal( key, self.getProperty( key ) );
		}
		putCollectionReference( col, "" );
		m_binder.putLocal( "collectionType", col.getTypeName() );
		m_binder.addResultSet( "PATH", copyResultSet( col.getPathAsResultSet( this ) ) );
		DataResultSet mounts = new DataResultSet();
		// Only the mount rows whose dCollectionID equals this folder's id are kept.
		mounts.copyFiltered( getMountResultSet( loadAdminConfig() ), "dCollectionID", new SimpleResultSetFilter( String.valueOf( col.getID() ) ) );
		m_binder.addResultSet( "MOUNTS", mounts );
	}

	/**
	 * Action (COLLECTION_GET_COLLECTIONS, COLLECTION_DISPLAY): the folders and folder links in the
	 * folder as the result set COLLECTIONS (sorted by orderby and direction), then the filter
	 * loadCollectionsInCollection.
	 */
	public void getCollectionChildren() throws ServiceException, DataException
	{
		CollectionStructure col = getRequestedCollection( "", true );
		if( col == null )
		{
			return;
		}
		ResultSet rs = col.getChildrenAsResultSet( this, m_binder.getLocal( "orderby" ), m_binder.getLocal( "direction" ) );
		// Read permission is checked only when no children set came back.
		if( rs == null )
		{
			verifyCanRead( col );
		}
		m_binder.addResultSet( "COLLECTIONS", copyResultSet( rs ) );
		PluginFilters.filter( "loadCollectionsInCollection", m_workspace, m_binder, m_service );
	}

	/**
	 * Action (COLLECTION_DISPLAY, COLLECTION_GET_CONTENTS): the items and content links filed in
	 * the folder, with their security and isLink columns, as the result set CONTENTS; then the
	 * filter loadContentInCollection.
	 */
	public void displayCollectionContents() throws ServiceException, DataException
	{
		CollectionStructure col = getRequestedCollection( "", true );
		if( col == null )
		{
			return;
		}
		verifyCanRead( col );
		// Loads the folder's content cache first; getContentAsResultSet reads from it.
		loadContentInCollection( col, true );
		ResultSet rs = col.getContentAsResultSet( this, m_binder.getLocal( "orderby" ), m_binder.getLocal( "direction" ), true );
		m_binder.addResultSet( "CONTENTS", ( rs == null ) ? new DataResultSet() : copyResultSet( rs ) );
		PluginFilters.filter( "loadContentInCollection", m_workspace, m_binder, m_service );
	}

	/**
	 * Action (COLLECTION_GET_REFERENCE): what the request's path names. A folder (level0..N, a
	 * path or an id; contentid, the path's last name, -1 for the top) answers isCollection and its
	 * reference (hasCollectionID, dCollectionID, dCollectionPath, level0..N, numlevels, and
	 * isLink, dLinkID when reached through a folder link); a last name that is no folder is looked
	 * up among the items and content links of the folder above (isContent, dDocName, dID,
	 * dOriginalName, isLink, dLinkID). The folders named with the prefixes to and from get their
	 * reference under that prefix. Nothing found is no error: WebDAV asks before it creates.
	 */
	public void getCollectionReference() throws ServiceException, DataException
	{
		// The to and from folders are answered first, under their prefixes, before the request's
		// main folder.
		String[] prefixes = { "to", "from" };
		for( int i = 0; i < prefixes.length; i++ )
		{
			CollectionStructure col = isCollectionSpecified( prefixes[i] ) ? asStored( getSpecifiedCollection( prefixes[i] ) ) : null;
			if( col != null )
			{
				putCollectionReference( col, prefixes[i] );
			}
		}
		// Both flags start false, so an answer that finds nothing still carries them.
		m_binder.putLocal( "isCollection", "false" );
		m_binder.putLocal( "isContent", "false" );
		String name = m_binder.getLocal( "contentid" );
		Vector names = getSpecifiedCollections( "" );
		String last = ( names == null || names.isEmpty() ) ? null : ( String )names.lastElement();
		CollectionStructure col = asStored( getSpecifiedCollection( "" ) );
		if( col == null )
		{
			return;
		}
		CollectionStructure holder = null;
		// A contentid that is -1 or equals the path's last name (ignoring case) means the folder
		// itself; any other contentid is a name inside that folder.
		if( name != null && !name.equals( "-1" ) && !name.equalsIgnoreCase( last ) )
		{
			holder = col;
			last = name;
			col = asStored( holder.getChildIgnoreCase( this, name ) );
			if( col == null )
			{
				// The name is no folder, so it is looked up as an item or content link.
				putContentReference( holder, name );
				return;
			}
		}
		else if( last != null )
		{
			// The folder above the named one is kept, to find whether the last name was reached
			// through a folder link.
			names.removeElementAt( names.size() - 1 );
			holder = asStored( getCollectionByNames( names ) );
		}
		putCollectionReference( col, "" );
		// The root (-1) has no levels. "/A/B/" gives level0=A, level1=B and numlevels=2.
		Vector levels = ( col.getID() == -1 ) ? new Vector() : CollectionHelper.getSlashSeparatedList( col.getSlashSeparatedPath( this ) );
		for( int i = 0; i < levels.size(); i++ )
		{
			m_binder.putLocal( "level" + i, ( String )levels.elementAt( i ) );
		}
		m_binder.putLocal( "numlevels", String.valueOf( levels.size() ) );
		m_binder.putLocal( "isCollection", "true" );
		m_binder.putLocal( "useOriginalName", String.valueOf( col.useOriginalName() ) );
		// A folder link in the holder with the last name means the folder was reached through that
		// link.
		CollectionLink link = ( holder == null ) ? null : holder.getLinkIgnoreCase( this, last );
		if( link != null && link.getType() == CollectionStructure.COLLECTION_LINK )
		{
			m_binder.putLocal( "isLink", "true" );
			m_binder.putLocal( "dLinkID", String.valueOf( link.getLinkID() ) );
		}
	}

	/**
	 * The item, else the content link, named name in the folder, as COLLECTION_GET_REFERENCE
	 * answers it.
	 */
	void putContentReference( CollectionStructure col, String name ) throws ServiceException, DataException
	{
		// Only hierarchy folders hold content.
		if( col.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			return;
		}
		Properties match = getContentMatch( col );
		// The item is matched by its folder and its file name.
		match.put( "dOriginalName", name );
		ResultSet rs = getAllContentMatching( m_workspace, match, false, true, false );
		if( rs == null || !rs.first() )
		{
			// A content link with that name is used only when no item matched.
			CollectionLink link = col.getLinkIgnoreCase( this, name );
			if( link == null || link.getType() != CollectionStructure.CONTENT_LINK )
			{
				return;
			}
			rs = link.m_rs;
			m_binder.putLocal( "isLink", "true" );
			m_binder.putLocal( "dLinkID", String.valueOf( link.getLinkID() ) );
		}
		String[] keys = { "dDocName", "dID", "dOriginalName" };
		for( int i = 0; i < keys.length; i++ )
		{
			String value = ResultSetUtils.getValue( rs, keys[i] );
			if( value != null )
			{
				m_binder.putLocal( keys[i], value );
			}
		}
		// The holding folder's reference is answered along with the item.
		putCollectionReference( col, "" );
		m_binder.putLocal( "isContent", "true" );
		m_binder.putLocal( "useOriginalName", String.valueOf( col.useOriginalName() ) );
	}

	/**
	 * Action (COLLECTION_UPDATE): renames the folder to dCollectionName when given and sets the
	 * request's folder fields as its metadata (a folder history row each); when the folder forces
	 * its security and the request sets security fields, that security is forced onto its
	 * subtree.
	 */
	public void updateCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getRequestedCollection( "", false );
		if( col.getID() <= 0 || col.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			refuse( "csCollectionUnableToUpdateCollection", -18 );
		}
		String name = m_binder.getLocal( "dCollectionName" );
		// Compared with case, so a change of case alone is still a rename.
		if( name != null && !name.equals( col.getName() ) )
		{
			col.forceName( this, name, null );
			// The folder is read again after each change so the next step sees the stored state.
			col = getCollectionIfExists( col.getID() );
		}
		Properties meta = getRequestedFolderMeta();
		if( !meta.isEmpty() )
		{
			col.forceMeta( this, getMetaWithDatabaseStyle( meta ), true, null, true, false );
			col = getCollectionIfExists( col.getID() );
		}
		Properties self = col.getAssociatedMeta( this );
		// The subtree is forced only when the folder forces its security, has a group, and the
		// request touched a security field.
		if( HelperHandler.isForceSecurityEnabled( self ) && self.getProperty( "dSecurityGroup" ) != null
			&& ( meta.containsKey( "dSecurityGroup" ) || meta.containsKey( "dDocAccount" ) || meta.containsKey( getForceFolderSecurityMeta() )
				|| !Collections.disjoint( meta.keySet(), getDocMetaSecurityFields() ) ) )
		{
			Properties pSec = getForcedSecurity( self );
			// The subtree's rows get a fresh modification time with the forced values.
			pSec.put( "dLastModifiedDate", LocaleUtils.formatODBC( new Date() ) );
			col.forceSecurityOnSubtree( this, pSec, null );
		}
		putCollectionReference( col, "" );
	}

	/**
	 * Action (COLLECTION_MOVE_COLLECTION): moves the folder the request names (keys with the
	 * prefix from, else without one) into the folder named with the prefix to; when that folder
	 * does not exist, its path's last name is the moved folder's new name in the folder above. A
	 * folder link (fromCollectionisLink, fromCollectiondLinkID) is moved or renamed instead.
	 */
	public void moveCollection() throws ServiceException, DataException
	{
		if( !isMoveEnabled() )
		{
			refuse( "csCollectionUnableToMoveCollection", -18 );
		}
		// The folder to move is named with keys prefixed from when there are any, else with
		// unprefixed keys.
		String from = isCollectionSpecified( "from" ) ? "from" : "";
		if( getBool( m_binder.getLocal( "fromCollectionisLink" ) ) )
		{
			Vector names = getSpecifiedCollections( from );
			// name[0] starts as the link's path name; getDestination replaces it when the to path
			// ends in a new name.
			String[] name = { ( names == null || names.isEmpty() ) ? null : ( String )names.lastElement() };
			CollectionStructure holder = getLinkHolder( from );
			CollectionLink link = holder.getLink( this, parseCollectionID( m_binder.getLocal( "fromCollectiondLinkID" ) ) );
			if( link == null )
			{
				setStatusReason( "csCollectionLinkDoesNotExist" );
				throw new ServiceException( "!csCollectionLinkDoesNotExist" );
			}
			CollectionStructure dest = getDestination( name );
			// Renamed only when the name differs, before the link's parent is set.
			if( name[0] != null && !name[0].equals( link.getName() ) )
			{
				holder.forceNameLink( this, link, name[0] );
			}
			// The parent is set even when dest is the link's current folder.
			holder.forceParentLink( this, link, dest );
			return;
		}
		CollectionStructure col = getRequestedCollection( from, false );
		if( col.getID() <= 0 || col.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			refuse( "csCollectionUnableToMoveCollection", -18 );
		}
		String[] name = { col.getName() };
		// getDestination may replace name[0] with the last name of a to path that does not exist.
		CollectionStructure dest = getDestination( name );
		// The rename runs before the move, on the folder's current parent.
		if( !name[0].equals( col.getName() ) )
		{
			col.forceName( this, name[0], null );
			col = getCollectionIfExists( col.getID() );
		}
		col.forceParent( this, dest, null );
		// Read again by id so the reference shows the moved folder.
		putCollectionReference( getCollectionIfExists( col.getID() ), "" );
	}

	/**
	 * Action (COLLECTION_COPY_COLLECTION): copies the folder the request names
	 * (prefix from, else none) with its folders and content into the folder named with the prefix
	 * to, as COLLECTION_MOVE_COLLECTION finds it; a folder history row for the copy.
	 */
	public void copyCollection() throws ServiceException, DataException
	{
		if( !isCopyEnabled() )
		{
			refuse( "csCollectionUnableToCopyCollection", -18 );
		}
		CollectionStructure col = getRequestedCollection( isCollectionSpecified( "from" ) ? "from" : "", false );
		if( col.getID() <= 0 || col.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			refuse( "csCollectionUnableToCopyCollection", -18 );
		}
		String[] name = { col.getName() };
		CollectionStructure dest = getDestination( name );
		// The folder limit is checked on the destination, where the copy will go.
		verifyCollectionLimit( dest );
		// name[0] holds the new name when the to path ended in one, else the source's name.
		CollectionStructure copy = col.forceGetCopy( this, name[0], dest, null );
		copy.folderHistoryInfo( this, "copy" );
		putCollectionReference( copy, "" );
	}

	/**
	 * Action (COLLECTION_DELETE): deletes the folder the request names with its folders, links
	 * and content (into the trash when there is one; see removeContent), or only the folder link
	 * isLink, dLinkID. CollectionStructure.forceDelete refuses what may not go.
	 */
	public void deleteCollection() throws ServiceException, DataException
	{
		if( !isDeleteEnabled() )
		{
			refuse( "csCollectionUnableToDeleteCollection", -18 );
		}
		if( getBool( m_binder.getLocal( "isLink" ) ) )
		{
			getLinkHolder( "" ).forceDeleteLink( this, parseCollectionID( m_binder.getLocal( "dLinkID" ) ) );
			return;
		}
		CollectionStructure col = getRequestedCollection( "", false );
		// The path is read before the delete, because the folder is gone afterwards.
		String path = col.getSlashSeparatedPath( this );
		col.forceDelete( this, false );
		m_binder.putLocal( "dCollectionPath", path );
	}

	/**
	 * Action (COLLECTION_GET_USER_CONFIG): the user's folder defaults for new items (defaults) and
	 * for new revisions (revisiondefaults), from the profile topic collectionuserconfig.
	 */
	public void getUserConfig() throws ServiceException, DataException
	{
		String[] sets = { "defaults", "revisiondefaults" };
		for( int i = 0; i < sets.length; i++ )
		{
			Properties p = topicToProperties( "collectionuserconfig", sets[i], true );
			String[] fields = { sets[i] + "_key", sets[i] + "_value" };
			DataResultSet drs = new DataResultSet( fields );
			// stringPropertyNames includes default properties; the row order is not fixed.
			for( String key : p.stringPropertyNames() )
			{
				Vector row = new Vector();
				row.addElement( key );
				row.addElement( p.getProperty( key ) );
				drs.addRow( row );
			}
			m_binder.addResultSet( sets[i], drs );
		}
	}

	/**
	 * Action (COLLECTION_UPDATE_STRUCTURE): drops the cached folder tree, so it is read again.
	 */
	public void refreshStructure() throws ServiceException, DataException
	{
		getRootCollection().refreshAllEx();
	}

	/**
	 * The folder the request names with the key prefix ("", "from" or "to"); an action parameter,
	 * when given, names a local value holding the folder's path instead (GOTO_COLLECTION). An
	 * unknown folder is refused, or gives null when bOptional and the request says mustExist=false.
	 */
	CollectionStructure getRequestedCollection( String prefix, boolean bOptional ) throws ServiceException, DataException
	{
		// An action parameter names a local value holding a path; that path takes precedence over
		// the prefixed keys.
		String pathKey = ( m_currentAction != null && m_currentAction.getNumParams() > 0 ) ? m_currentAction.getParamAt( 0 ) : null;
		String path = ( pathKey == null ) ? null : m_binder.getLocal( pathKey );
		CollectionStructure col = asStored( ( path != null ) ? getCollectionByNames( CollectionHelper.getSlashSeparatedList( path ) )
			: getSpecifiedCollection( prefix ) );
		// An unknown folder is refused unless the caller allows it and the request gives
		// mustExist=false; mustExist defaults to true.
		if( col == null && !( bOptional && !getBool( m_binder.getLocal( "mustExist" ), true ) ) )
		{
			refuseMissingCollection( ( path != null ) ? path : getCollectionDescription( prefix ) );
		}
		return col;
	}

	/**
	 * The folder as stored: one found by its names (getChildIgnoreCase gives the name as asked,
	 * without the stored fields and parent id) is read again by its id.
	 */
	CollectionStructure asStored( CollectionStructure col ) throws ServiceException, DataException
	{
		if( col == null || col.getID() <= 0 || col.m_htSelf != null )
		{
			return col;
		}
		return getCollectionIfExists( col.getID() );
	}

	/** Does the request name a folder with the key prefix? */
	boolean isCollectionSpecified( String prefix )
	{
		return getBool( m_binder.getLocal( prefix + "hasCollectionID" ) ) || getBool( m_binder.getLocal( prefix + "hasCollectionGUID" ) )
			|| getBool( m_binder.getLocal( prefix + "hasCollectionPath" ) ) || m_binder.getLocal( prefix + "level0" ) != null;
	}

	/** How the request names its folder, for messages: its id, GUID or path. */
	String getCollectionDescription( String prefix ) throws ServiceException, DataException
	{
		String[] keys = { "dCollectionID", "dCollectionGUID", "dCollectionPath" };
		for( int i = 0; i < keys.length; i++ )
		{
			String value = m_binder.getLocal( prefix + keys[i] );
			if( value != null && value.length() != 0 )
			{
				return value;
			}
		}
		Vector names = getSpecifiedCollections( prefix );
		return ( names == null ) ? "/" : CollectionHelper.getSlashSeperatedString( names );
	}

	/**
	 * The folder to move or copy into (keys with the prefix to): an existing folder, else the
	 * folder above the path named, whose last name then goes into name[0].
	 */
	CollectionStructure getDestination( String[] name ) throws ServiceException, DataException
	{
		if( !isCollectionSpecified( "to" ) )
		{
			setStatusReason( "csCollectionPathNotSpecified" );
			throw new ServiceException( "!csCollectionPathNotSpecified" );
		}
		CollectionStructure dest = asStored( getSpecifiedCollection( "to" ) );
		Vector names = getSpecifiedCollections( "to" );
		// When the to path names no folder, its last name is taken off and the folder above
		// becomes the destination. "/A/B/New" with no New gives /A/B and name "New".
		if( dest == null && names != null && names.size() != 0 )
		{
			String last = ( String )names.remove( names.size() - 1 );
			dest = asStored( getCollectionByNames( names ) );
			name[0] = last;
		}
		if( dest == null )
		{
			refuseMissingCollection( getCollectionDescription( "to" ) );
		}
		return dest;
	}

	/** The folder holding the folder link the request names by its path (or the folder named). */
	CollectionStructure getLinkHolder( String prefix ) throws ServiceException, DataException
	{
		Vector names = getSpecifiedCollections( prefix );
		// Without names the link holder is the requested folder itself; otherwise the last name,
		// the link's own name, is dropped.
		if( names == null )
		{
			return getRequestedCollection( prefix, false );
		}
		if( !names.isEmpty() )
		{
			names.removeElementAt( names.size() - 1 );
		}
		CollectionStructure holder = asStored( getCollectionByNames( names ) );
		if( holder == null )
		{
			refuseMissingCollection( getCollectionDescription( prefix ) );
		}
		return holder;
	}

	/** The folder's reference values with the key prefix: getReference, name, parent, GUID and path. */
	void putCollectionReference( CollectionStructure col, String prefix ) throws ServiceException, DataException
	{
		Properties ref = col.getReference( this );
		for( String key : ref.stringPropertyNames() )
		{
			m_binder.putLocal( prefix + key, ref.getProperty( key ) );
		}
		// Written after the getReference values, so these take precedence over any key they share.
		m_binder.putLocal( prefix + "dCollectionName", col.getName() );
		m_binder.putLocal( prefix + "dParentCollectionID", String.valueOf( col.getParentID( this ) ) );
		m_binder.putLocal( prefix + "dCollectionPath", col.getSlashSeparatedPath( this ) );
		// A folder without a GUID leaves any earlier prefixed GUID value in place.
		if( col.getGUID() != null )
		{
			m_binder.putLocal( prefix + "dCollectionGUID", col.getGUID() );
		}
	}

	/**
	 * The request's folder fields that are metadata: defined fields, less those the services set
	 * and a mark the user may not set. A security group given must be one the user may write.
	 */
	Properties getRequestedFolderMeta() throws ServiceException, DataException
	{
		String group = m_binder.getLocal( "dSecurityGroup" );
		// A security group the request gives must pass the write check before any field is used.
		if( group != null && group.trim().length() != 0 )
		{
			verifySecurityAttributeForCollectionServices();
		}
		Properties meta = getAllDefinedMeta( true );
		for( int i = 0; i < FOLDER_OWN_FIELDS.length; i++ )
		{
			meta.remove( FOLDER_OWN_FIELDS[i] );
		}
		// Only users with marked-folder rights or the admin role may set the mark.
		if( meta.getProperty( "dCollectionMark" ) != null && !userHasTempMarkedCollectionRights()
			&& !SecurityUtils.isUserOfRole( m_service.getUserData(), "admin" ) )
		{
			meta.remove( "dCollectionMark" );
		}
		return meta;
	}

	/** The security a folder that forces it gives what it holds: its group, account and security fields ("" when missing). */
	Properties getForcedSecurity( Properties folderMeta ) throws DataException
	{
		Properties pSec = new Properties();
		// A missing group is left out, so the target keeps its own group.
		String secGroup = folderMeta.getProperty( "dSecurityGroup" );
		if( secGroup != null )
		{
			pSec.put( "dSecurityGroup", secGroup );
		}
		// A missing account or security field becomes "", so it is cleared on the target.
		pSec.put( "dDocAccount", folderMeta.getProperty( "dDocAccount", "" ) );
		for( String secKey : getDocMetaSecurityFields() )
		{
			pSec.put( secKey, folderMeta.getProperty( secKey, "" ) );
		}
		return pSec;
	}

	/** Refuses a new folder in a folder that holds getMaxCollectionsAllowed folders already. */
	void verifyCollectionLimit( CollectionStructure parent ) throws ServiceException, DataException
	{
		int max = getMaxCollectionsAllowed();
		// A maximum of 0 or less means no limit. Marked folders do not count: with a maximum of 3,
		// a fourth unmarked folder is refused.
		if( max > 0 && parent.getNumUnmarkedCollections( this ) >= max )
		{
			setStatusReason( "csCollectionMaxCollectionsLimit" );
			m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionMaxCollectionsLimit", null, String.valueOf( max ) ), -1 );
		}
	}

	void verifyCanRead( CollectionStructure col ) throws ServiceException, DataException
	{
		if( !col.canRead( this ) )
		{
			reassessSecurity();
			String path = col.getSlashSeparatedPath( this );
			setStatusReason( "csCollectionUnableToReadCollection:" + path );
			m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionUnableToReadCollection", null, path ), -18 );
		}
	}

	void refuseMissingCollection( String desc ) throws ServiceException
	{
		setStatusReason( "csCollectionDoesNotExist:" + desc );
		m_service.createServiceExceptionEx( null, LocaleUtils.encodeMessage( "csCollectionDoesNotExist", null, desc ), -16 );
	}

	void refuse( String key, int code ) throws ServiceException
	{
		setStatusReason( key );
		m_service.createServiceExceptionEx( null, "!" + key, code );
	}

	long parseCollectionID( String id ) throws ServiceException
	{
		// Long.MIN_VALUE marks a failed parse, so that exact value given as text is refused too.
		long value = NumberUtils.parseLong( id, Long.MIN_VALUE );
		if( value == Long.MIN_VALUE )
		{
			refuseMissingCollection( id );
		}
		return value;
	}

	/**
	 * Gives the binder its own DataResultSet, filled by copy.
	 */
	static DataResultSet copyResultSet( ResultSet rs )
	{
		DataResultSet drs = new DataResultSet();
		drs.copy( rs );
		return drs;
	}

	/**
	 * The root of the folder tree (id -1). Its children are loaded from the folder tables on first
	 * use. With CollectionUseCache the root is shared in SharedObjects under the keys that
	 * CollectionStructure.refreshCollections resets, else it lives as long as this handler.
	 */
	public CollectionStructure getRootCollection() throws ServiceException, DataException
	{
		// A handler without a binder always uses the normal root.
		boolean bWebView = ( m_binder != null ) && isWebView();
		// Without the cache the roots live in this handler, one per view, and are built on first
		// use.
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
		// The check and the put share one lock, so two requests cannot each create a shared root.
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
		// Callers test both getEnable() and getID() > 0 before using the trash.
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
			// An empty dCollectionID falls back to the hierarchy field with the same prefix; text
			// that does not parse is looked up as 0.
			if( strID == null || strID.trim().length() == 0 )
			{
				strID = m_binder.getLocal( prefix + getCollectionHierarchyMeta() );
			}
			return getCollectionIfExists( NumberUtils.parseLong( strID, 0 ) );
		}
		if( getBool( m_binder.getLocal( prefix + "hasCollectionGUID" ) ) )
		{
			String guid = m_binder.getLocal( prefix + "dCollectionGUID" );
			if( guid == null || guid.length() == 0 )
			{
				return null;
			}
			// Upper-cased, so the GUID the request gives is matched regardless of case.
			guid = guid.toUpperCase();
			CollectionStructure root = getRootCollection();
			CollectionStructure col = root.getByGUIDIfExists( this, guid );
			if( col != null )
			{
				return col;
			}
			// A GUID not in the loaded tree is checked in the table first; getByGUID is asked only
			// for a GUID stored there.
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
		// The same check as for a GUID: the table is queried before getByID is asked for an id not
		// yet loaded.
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
		// A null list gives the root.
		if( names == null )
		{
			return col;
		}
		for( int i = 0; i < names.size() && col != null; i++ )
		{
			String name = ( String )names.elementAt( i );
			// Empty names are skipped; the walk stops at the first missing name and gives null.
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
		// Built on first use; the cache belongs to this handler only.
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
		// Other folder types give an empty set and leave their content cache unset.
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
		// Items are counted by distinct dDocName: three rows for two items give 2.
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
		// The item goes in first, so values take precedence for any key both hold.
		CollectionHelper.merge( p, item );
		CollectionHelper.merge( p, values );
		// Set last, so neither item nor values can change the service that runs.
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
		// A trash inside the folder being deleted would go with it, so the content is deleted
		// instead.
		if( trash.getEnable() && trash.getID() > 0 && !col.isAncestor( this, trash ) )
		{
			return moveContentToTrash( col, trash );
		}
		return deleteContent( col );
	}

	boolean moveContentToTrash( CollectionStructure col, CollectionStructure trash ) throws ServiceException, DataException
	{
		boolean bAll = true;
		Properties values = getTrashValues( trash, col.getSlashSeparatedPath( this ) );
		DataResultSet items = new DataResultSet();
		items.copy( getAllContentMatching( m_workspace, getContentMatch( col ), false, false, true ) );
		if( items.first() )
		{
			do
			{
				Properties item = HelperHandler.getPropertiesEx( items, true );
				// Each item gets its own copy of the values, so one item's old name does not carry
				// over to the next.
				Properties itemValues = ( Properties )values.clone();
				putTrashMeta( itemValues, getTrashDeleteOldName(), item.getProperty( "dOriginalName" ) );
				try
				{
					update( item, itemValues, true );
				}
				catch( ServiceException e )
				{
					// A failed item is logged and the rest still go; the false return reports it.
					Report.trace( "folders", "unable to move " + item.getProperty( "dDocName" ) + " into the trash", e );
					bAll = false;
				}
			} while( items.next() );
		}
		// Both content caches are refreshed, since items left one folder and arrived in the other.
		col.refreshContentEx( this );
		trash.refreshContentEx( this );
		return bAll;
	}

	/**
	 * The values that file an item in the trash: the trash folder, who deleted it and when, and
	 * the path of the folder it was in.
	 */
	Properties getTrashValues( CollectionStructure trash, String location ) throws ServiceException, DataException
	{
		Properties values = new Properties();
		values.put( getCollectionHierarchyMeta(), String.valueOf( trash.getID() ) );
		// Without user data the deleter is left out, because putTrashMeta skips null values.
		putTrashMeta( values, getTrashDeleterMeta(), getService().getUserData() != null ? getService().getUserData().m_name : null );
		IdcDateFormat fmt = getDateFormat();
		Date now = new Date();
		// Without a date format of the handler, the date is written in ODBC format.
		putTrashMeta( values, getTrashDeleteDateMeta(), ( fmt != null ) ? fmt.format( now ) : LocaleUtils.formatODBC( now ) );
		putTrashMeta( values, getTrashDeleteLocationMeta(), location );
		return values;
	}

	void putTrashMeta( Properties values, String meta, String value ) throws ServiceException, DataException
	{
		// A field name that is empty, a null value or a field that is not defined is skipped, so
		// the update carries only defined fields.
		if( meta != null && meta.length() != 0 && value != null && isMeta( meta ) )
		{
			values.put( meta, value );
		}
	}

	/**
	 * Deletes the items in the folder, each with all its revisions (see deleteRevisions).
	 */
	boolean deleteContent( CollectionStructure col ) throws ServiceException, DataException
	{
		boolean bAll = true;
		DataResultSet items = copyResultSet( getAllContentMatching( m_workspace, getContentMatch( col ), false, false, true ) );
		for( boolean ok = items.first(); ok; ok = items.next() )
		{
			String docName = ResultSetUtils.getValue( items, "dDocName" );
			try
			{
				deleteRevisions( docName );
			}
			catch( ServiceException e )
			{
				Report.trace( "folders", "unable to delete " + docName, e );
				bAll = false;
			}
		}
		col.refreshContentEx( this );
		return bAll;
	}

	/** Deletes the item's revisions, latest first, through the host's DELETE_BYREV_REVISION. */
	void deleteRevisions( String docName ) throws ServiceException, DataException
	{
		// A revision that fails ends the loop; the revisions after it are not deleted.
		for( String id : getRevisionIDs( docName ) )
		{
			DataBinder db = new DataBinder();
			db.putLocal( "IdcService", "DELETE_BYREV_REVISION" );
			db.putLocal( "dID", id );
			executeCommand( "DELETE_BYREV_REVISION", db, true, false );
		}
	}

	/**
	 * Fills the copy of a folder: the content items of src are copied into dst as new items (as
	 * COLLECTION_COPY_ITEM copies one), and its content links become content links in dst.
	 */
	public void collectionCopyContent( CollectionStructure src, CollectionStructure dst ) throws ServiceException, DataException
	{
		if( src.getType() != CollectionStructure.HIERARCHY_COLLECTION || dst.getType() != CollectionStructure.HIERARCHY_COLLECTION )
		{
			return;
		}
		ResultSet items = loadContentInCollection( src, false );
		for( boolean ok = items.first(); ok; ok = items.next() )
		{
			// copyItemInto reads createLink from the request, so with createLink set the copy gets
			// content links instead of new items.
			copyItemInto( items, dst, null );
		}
		Hashtable links = src.getContentLinksCache( this );
		if( links != null )
		{
			// Iterates over a list of the links, not over the cache table itself.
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
		// A path naming a local hierarchy folder takes precedence over the item's folder id.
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
		long id = NumberUtils.parseLong( strID, 0 );
		// Only a positive id that is unknown here is cleared, and only when
		// ClearCollectionIDIfInvalid is set.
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
				// dCollectionMark is left out of the insert by forceChild, so the mark is set in a
				// second step.
				root.forceChild( this, meta, TRASH_NAME, CollectionStructure.HIERARCHY_COLLECTION, null, false, null,
					CollectionStructure.NEW_FOLDER_ID ).forceMeta( this, getMetaWithDatabaseStyle( meta ), false, null, false, false );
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
		// The checks read the service's binder; the handler's own binder is restored in finally,
		// even when the placement is refused.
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
			// A folder id of 0 or less is accepted without further checks.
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
					// Both separators are tried: "dir\a.txt" and "dir/a.txt" give "a.txt", and a
					// name with neither is kept whole (-1 + 1 = 0).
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
						// The same item (dDocName, ignoring case) is no conflict. A null dDocName
						// never equals another, so for a new item any match conflicts.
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

	// Content services

	/**
	 * Action (COLLECTION_GET_LINKS): the link dLinkID (a content or folder link) as the result
	 * set LINKS; without dLinkID the links held by the folder the request names.
	 */
	public void getLinksOfCollection() throws ServiceException, DataException
	{
		String id = m_binder.getLocal( "dLinkID" );
		ResultSet rs;
		if( id != null && id.length() != 0 )
		{
			// Looked up from the root, so a link in any folder is found by its id.
			rs = getRootCollection().getLinkByID( this, parseCollectionID( id ) ).m_rs;
		}
		else
		{
			CollectionStructure col = getRequestedCollection( "", false );
			verifyCanRead( col );
			rs = col.getLinksAsResultSet( this );
		}
		m_binder.addResultSet( "LINKS", copyResultSet( rs ) );
	}

	/**
	 * Action (COLLECTION_GET_FILE): the item or content link that folderPath names (a folder path
	 * ending in the item's file name, or with the name in dOriginalName) as DOC_INFO, and its
	 * dID, dDocName and dOriginalName; the user must be able to read it. The service's file
	 * action then sends its file.
	 */
	public void getFileInCollection() throws ServiceException, DataException
	{
		String name = m_binder.getLocal( "dOriginalName" );
		Vector names = CollectionHelper.getSlashSeparatedList( m_binder.getLocal( "folderPath" ) );
		// When dOriginalName is given, the whole path names the folder; otherwise the path's last
		// name is the file name.
		if( name == null && names != null && !names.isEmpty() )
		{
			name = ( String )names.remove( names.size() - 1 );
		}
		CollectionStructure col = getCollectionByNames( names );
		ResultSet rs = null;
		if( col != null && name != null && col.getType() == CollectionStructure.HIERARCHY_COLLECTION )
		{
			Properties match = getContentMatch( col );
			match.put( "dOriginalName", name );
			rs = getAllContentMatching( m_workspace, match, false, false, false );
			// A content link is looked up only when no item matched.
			CollectionLink link = rs.first() ? null : col.getLinkIgnoreCase( this, name );
			if( link != null && link.getType() == CollectionStructure.CONTENT_LINK )
			{
				rs = link.m_rs;
			}
		}
		if( rs == null || !rs.first() )
		{
			refuse( "csCollectionItemNotFound", -16 );
		}
		// The security check runs on the item's row before any value is answered.
		m_service.checkSecurity( rs );
		putItemValues( rs );
		m_binder.addResultSet( "DOC_INFO", copyResultSet( rs ) );
	}

	/**
	 * Action (COLLECTION_MOVE_ITEM): files the item dDocName (or that of dID), all its revisions,
	 * in the folder named with the prefix to, through the host's update, which validates the
	 * placement (COLLECTION_ISVALID_META); a folder that forces its security gives it to the item.
	 * The item, or a content link (ContentisLink, ContentdLinkID) moved instead, is renamed to
	 * toContentName when given.
	 */
	public void moveItem() throws ServiceException, DataException
	{
		String[] name = { m_binder.getLocal( "toContentName" ) };
		if( getBool( m_binder.getLocal( "ContentisLink" ) ) )
		{
			CollectionStructure dest = getDestination( name );
			long id = parseCollectionID( m_binder.getLocal( "ContentdLinkID" ) );
			CollectionStructure holder = getContentLinkHolder( id );
			CollectionLink link = holder.getLink( this, id );
			// A content link is renamed only when the name differs.
			if( name[0] != null && !name[0].equals( link.getName() ) )
			{
				holder.forceNameLink( this, link, name[0] );
			}
			// The link is moved only when the destination is another folder.
			if( dest.getID() != holder.getID() )
			{
				holder.forceParentLink( this, link, dest );
			}
			return;
		}
		DataResultSet item = getRequestedItem();
		CollectionStructure dest = getRequestedCollection( "to", false );
		Properties values = new Properties();
		// Only a real folder can hold the item; otherwise the move is refused.
		values.put( getCollectionHierarchyMeta(), String.valueOf( verifyItemFolder( dest, "csCollectionUnableToMoveItem" ).getID() ) );
		if( name[0] != null )
		{
			values.put( "dOriginalName", name[0] );
		}
		Properties meta = dest.getAssociatedMeta( this );
		// The destination's forced security replaces the item's own security.
		if( HelperHandler.isForceSecurityEnabled( meta ) )
		{
			values.putAll( getForcedSecurity( meta ) );
		}
		moveRevisions( ResultSetUtils.getValue( item, "dDocName" ), values );
		putCollectionReference( dest, "to" );
	}

	/**
	 * Action (COLLECTION_COPY_ITEM): copies the item dDocName (or that of dID) into the folder
	 * named with the prefix to (see copyItemInto), named toContentName when given. A content link
	 * (ContentisLink, ContentdLinkID) is copied as a link.
	 */
	public void copyItem() throws ServiceException, DataException
	{
		// WebDAV COPY names the copy with the destination's todOriginalName
		String[] name = { m_binder.getLocal( ( m_binder.getLocal( "toContentName" ) != null ) ? "toContentName" : "todOriginalName" ) };
		// getDestination may replace name[0] with the last name of a to path that does not exist.
		CollectionStructure dest = getDestination( name );
		if( getBool( m_binder.getLocal( "ContentisLink" ) ) )
		{
			long id = parseCollectionID( m_binder.getLocal( "ContentdLinkID" ) );
			dest.forceCopyLink( this, getContentLinkHolder( id ).getLink( this, id ), name[0] );
			return;
		}
		copyItemInto( getRequestedItem(), dest, name[0] );
	}

	/**
	 * Action (COLLECTION_COPY_ALL): copies the items filed in the folder named with the prefix from
	 * (only the one named fromdOriginalName or fromdDocName when given) into the folder named
	 * with the prefix to, each as COLLECTION_COPY_ITEM copies one.
	 */
	public void copyAllItems() throws ServiceException, DataException
	{
		CollectionStructure src = getRequestedCollection( "from", false );
		// With no name given, each copy keeps its item's file name.
		String[] name = { null };
		CollectionStructure dest = getDestination( name );
		Properties match = getContentMatch( src );
		String[] keys = { "dOriginalName", "dDocName" };
		for( int i = 0; i < keys.length; i++ )
		{
			// Each from value given narrows the copy to the matching items.
			String value = m_binder.getLocal( "from" + keys[i] );
			if( value != null && value.length() != 0 )
			{
				match.put( keys[i], value );
			}
		}
		DataResultSet items = copyResultSet( getAllContentMatching( m_workspace, match, false, true, false ) );
		// No matching item is refused before anything is copied.
		if( !items.first() )
		{
			refuse( "csCollectionItemNotFound", -16 );
		}
		do
		{
			copyItemInto( items, dest, name[0] );
		} while( items.next() );
	}

	/**
	 * Action (COLLECTION_DELETE_ITEM): deletes the item dDocName (or that of dID), which must be
	 * filed in the folder of the folder field when the request gives one: into the trash when
	 * there is one and the item is not in it, else each revision through the host's
	 * DELETE_BYREV_REVISION, and the links to it go. With isLink and dLinkID only that content
	 * link is deleted.
	 */
	public void deleteItem() throws ServiceException, DataException
	{
		if( getBool( m_binder.getLocal( "isLink" ) ) )
		{
			long id = parseCollectionID( m_binder.getLocal( "dLinkID" ) );
			getContentLinkHolder( id ).forceDeleteLink( this, id );
			return;
		}
		DataResultSet item = getRequestedItem();
		String meta = getCollectionHierarchyMeta();
		String folder = ResultSetUtils.getValue( item, meta );
		String named = m_binder.getLocal( meta );
		// A folder the request gives must be the one the item is filed in.
		if( named != null && named.length() != 0 && !named.equals( folder ) )
		{
			refuse( "csCollectionItemNotFound", -16 );
		}
		String docName = ResultSetUtils.getValue( item, "dDocName" );
		CollectionStructure trash = getTrash();
		// An item already in the trash is deleted for good.
		if( trash.getEnable() && trash.getID() > 0 && !String.valueOf( trash.getID() ).equals( folder ) )
		{
			CollectionStructure col = getCollectionIfExists( NumberUtils.parseLong( folder, 0 ) );
			// An unknown old folder gives no location, which putTrashMeta then skips.
			Properties values = getTrashValues( trash, ( col == null ) ? null : col.getSlashSeparatedPath( this ) );
			putTrashMeta( values, getTrashDeleteOldName(), ResultSetUtils.getValue( item, "dOriginalName" ) );
			moveRevisions( docName, values );
			return;
		}
		deleteRevisions( docName );
		// After a real delete the links are resynced and the whole tree refreshed, since links to
		// the item go with it.
		CollectionStructure.forceReSyncLinks( m_workspace );
		getRootCollection().refreshAllEx();
	}

	/**
	 * Copies an item (the current row) into the folder: a new item checked in through the host's
	 * CHECKIN_NEW with the item's metadata and a copy of its file, named name when given; the
	 * copy's dDocName and dID are the answer. With createLink a content link to the item is
	 * added instead.
	 */
	void copyItemInto( ResultSet item, CollectionStructure dest, String name ) throws ServiceException, DataException
	{
		long folderID = verifyItemFolder( dest, "csCollectionUnableToCopyItem" ).getID();
		if( name == null || name.length() == 0 )
		{
			name = ResultSetUtils.getValue( item, "dOriginalName" );
		}
		// With createLink only a content link to the item's dRevClassID is added; no item is
		// checked in.
		if( getBool( m_binder.getLocal( "createLink" ) ) )
		{
			dest.forceLink( this, name, CollectionStructure.CONTENT_LINK, Long.parseLong( ResultSetUtils.getValue( item, "dRevClassID" ) ),
				getService().getUserData().m_name );
			return;
		}
		DataBinder db = new DataBinder();
		Vector fields = new Vector( Arrays.asList( "dID", "dOriginalName", "dExtension", "dDocTitle", "dDocType",
			"dSecurityGroup", "dDocAccount" ) );
		// Every defined metadata field is copied along with the base fields; empty values are left
		// out.
		ResultSet defs = SharedObjects.getTable( "DocMetaDefinition" );
		for( boolean ok = defs.first(); ok; ok = defs.next() )
		{
			fields.addElement( ResultSetUtils.getValue( defs, "dName" ) );
		}
		for( int i = 0; i < fields.size(); i++ )
		{
			String value = ResultSetUtils.getValue( item, ( String )fields.elementAt( i ) );
			if( value != null && value.length() != 0 )
			{
				db.putLocal( ( String )fields.elementAt( i ), value );
			}
		}
		// The file path comes back in primaryFile:path; that file is deleted once the check-in
		// ends, whether or not it succeeded.
		mapPrimaryFile( db );
		String path = db.getLocal( "primaryFile:path" );
		// The source's dID is removed so it does not go with the new item.
		db.removeLocal( "dID" );
		db.putLocal( "dOriginalName", name );
		// Set after the copied fields, so the destination folder replaces the source's.
		db.putLocal( getCollectionHierarchyMeta(), String.valueOf( folderID ) );
		db.putLocal( "IdcService", "CHECKIN_NEW" );
		try
		{
			executeCommand( "CHECKIN_NEW", db, true, false );
		}
		finally
		{
			new File( path ).delete();
		}
		// Copying several items leaves the dDocName and dID of the last copy.
		m_binder.putLocal( "dDocName", db.getLocal( "dDocName" ) );
		m_binder.putLocal( "dID", db.getLocal( "dID" ) );
	}

	/** Content is filed only in a real folder. */
	CollectionStructure verifyItemFolder( CollectionStructure dest, String key ) throws ServiceException
	{
		if( dest.getType() != CollectionStructure.HIERARCHY_COLLECTION || dest.getID() <= 0 )
		{
			refuse( key, -18 );
		}
		return dest;
	}

	/**
	 * Updates every revision of the item with the values, latest first; only the latest is
	 * validated for its folder (IsUpdateMetaOnly).
	 */
	void moveRevisions( String docName, Properties values ) throws ServiceException, DataException
	{
		boolean bLatest = true;
		for( String id : getRevisionIDs( docName ) )
		{
			Properties item = new Properties();
			item.put( "dID", id );
			item.put( "dDocName", docName );
			// Only the latest revision is checked for its new folder; the older revisions are
			// updated without that check.
			if( bLatest )
			{
				item.put( "IsUpdateMetaOnly", "1" );
			}
			update( item, values, true );
			bLatest = false;
		}
		getRootCollection().refreshAllEx();
	}

	/** The ids of the item's revisions that are not deleted, latest first. */
	Vector<String> getRevisionIDs( String docName ) throws DataException
	{
		Properties p = new Properties();
		p.put( "dDocName", docName );
		ResultSet rs = m_workspace.createResultSet( "QitemRevisionIDs", new PropParameters( p ) );
		Vector<String> ids = new Vector<String>();
		for( boolean ok = rs.first(); ok; ok = rs.next() )
		{
			// The revision id is read from the first column of the query.
			ids.addElement( rs.getStringValue( 0 ) );
		}
		return ids;
	}

	/** The latest revision of the item the request names by dDocName, else by dID. */
	DataResultSet getRequestedItem() throws ServiceException, DataException
	{
		String docName = m_binder.getLocal( "dDocName" );
		String id = m_binder.getLocal( "dID" );
		// dDocName takes precedence; a dID alone is resolved to its dDocName.
		if( ( docName == null || docName.length() == 0 ) && id != null && id.length() != 0 )
		{
			Properties p = new Properties();
			p.put( "dID", id );
			ResultSet rs = m_workspace.createResultSet( "QdocInfo", new PropParameters( p ) );
			docName = rs.first() ? ResultSetUtils.getValue( rs, "dDocName" ) : null;
		}
		DataResultSet item = new DataResultSet();
		// An item that cannot be found leaves the table empty, which is refused below.
		if( docName != null && docName.length() != 0 )
		{
			Properties match = new Properties();
			match.put( "dDocName", docName );
			item = copyResultSet( getAllContentMatching( m_workspace, match, false, false, true ) );
		}
		if( !item.first() )
		{
			refuse( "csCollectionItemNotFound", -16 );
		}
		return item;
	}

	/** The folder holding the content link. */
	CollectionStructure getContentLinkHolder( long id ) throws ServiceException, DataException
	{
		// The link's parent folder must still exist and hold the link, else the request is
		// refused.
		CollectionStructure holder = getCollectionIfExists( getRootCollection().getLinkByID( this, id ).getParentID() );
		if( holder == null || holder.getLink( this, id ) == null )
		{
			refuse( "csCollectionLinkDoesNotExist", -16 );
		}
		return holder;
	}

	void putItemValues( ResultSet rs )
	{
		String[] keys = { "dID", "dDocName", "dOriginalName" };
		for( int i = 0; i < keys.length; i++ )
		{
			String value = ResultSetUtils.getValue( rs, keys[i] );
			// A null value leaves any earlier local value in place.
			if( value != null )
			{
				m_binder.putLocal( keys[i], value );
			}
		}
	}
}
