package collections;

import daldatra.HelperUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.utils.ComponentPreferenceData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the folders component.
 */
public final class CollectionHelper
{
	/**
	 * The same name both attaches the handler and looks it up, so getHandler finds the one
	 * addHandler attached.
	 */
	static final String HANDLER_NAME = "collections.CollectionUserHandler";
	static final String COMPONENT_NAME = "Folders_g";

	// set by setOracleFlag at start-up: Oracle stores '' as NULL
	static boolean m_bOracle = false;

	private CollectionHelper()
	{
	}

	/**
	 * The folder handler of the service, attached to it when missing; null for no service.
	 */
	public static CollectionUserHandler getCollectionHandler( Service s ) throws ServiceException, DataException
	{
		if( s == null )
		{
			return null;
		}
		CollectionUserHandler cuh = ( CollectionUserHandler )s.getHandler( HANDLER_NAME );
		// The first call on a service attaches the handler; later calls on that service find it,
		// so init runs only on the call that attached it.
		if( cuh == null )
		{
			s.addHandler( HANDLER_NAME, 10 );
			cuh = ( CollectionUserHandler )s.getHandler( HANDLER_NAME );
			cuh.init( s );
		}
		return cuh;
	}

	/**
	 * The component's stored preference data: 1 install data, 2 config data.
	 */
	public static Properties configOrInstallData( int type, String installID ) throws ServiceException, DataException
	{
		Properties p = ComponentPreferenceData.getComponentData( COMPONENT_NAME, installID, type );
		// A missing preference set gives an empty Properties, so callers can read keys without a
		// null check.
		return ( p == null ) ? new Properties() : p;
	}

	/**
	 * Creates the metadata fields of the trash, or updates them when they exist. Their names come
	 * from the environment, else from the config data, else a default; the names used are kept in
	 * the config data and the environment.
	 */
	public static void createMetaFieldsUsedWithFolderTrash( Workspace ws, Properties configData, ExecutionContext cxt )
		throws ServiceException, DataException
	{
		// Each row holds the key the chosen name is kept under (environment and config data), the
		// default field name, the caption, the field type and the display order.
		String[][] fields = {
			{ "CollectionTrashDeleter", "xTrashDeleter", "apxTrashDeleter", "Text", "10150" },
			{ "CollectionTrashDeleteDate", "xTrashDeleteDate", "apxTrashDeleteDate", "Date", "10160" },
			{ "CollectionTrashDeleteOldName", "xTrashDeleteOldName", "apxTrashDeleteOldName", "Text", "10170" },
			{ "CollectionTrashDeleteLocation", "xTrashDeleteLocation", "apxTrashDeleteLocation", "Text", "10180" } };
		for( int i = 0; i < fields.length; i++ )
		{
			// The name comes from the environment, else the config data, else the default; an
			// empty value counts as missing at each step.
			String metaName = SharedObjects.getEnvironmentValue( fields[i][0] );
			if( metaName == null || metaName.length() == 0 )
			{
				metaName = configData.getProperty( fields[i][0] );
			}
			if( metaName == null || metaName.length() == 0 )
			{
				metaName = fields[i][1];
			}
			// The chosen name is written back to both places, so the next start and the code that
			// reads the environment use the same field.
			configData.put( fields[i][0], metaName );
			SharedObjects.putEnvironmentValue( fields[i][0], metaName );
			// a field defined already is updated, so that a field the uninstall disabled is enabled again
			Properties props = new Properties();
			props.put( "dCaption", fields[i][2] );
			props.put( "dType", fields[i][3] );
			props.put( "dIsRequired", "0" );
			props.put( "dIsEnabled", "1" );
			props.put( "dIsSearchable", "1" );
			props.put( "dIsOptionList", "0" );
			props.put( "dDefaultValue", "" );
			props.put( "dOptionListKey", "" );
			props.put( "dOptionListType", "" );
			props.put( "dOrder", fields[i][4] );
			props.put( "dComponentName", COMPONENT_NAME );
			// The last argument is true only when no field of that name is defined yet.
			MetaFieldUtils.updateMetaDataFromProps( ws, null, props, metaName, !MetaFieldUtils.hasDocMetaDef( metaName ) );
		}
	}

	public static void setOracleFlag( Workspace ws ) throws ServiceException, DataException
	{
		// Any workspace that is not a JdbcWorkspace counts as not Oracle; until this runs the flag
		// stays false.
		m_bOracle = ( ws instanceof JdbcWorkspace ) && ( ( JdbcWorkspace )ws ).getManager().isOracle();
	}

	/**
	 * SQL for "the column has no value"; an empty text counts as no value.
	 */
	public static String getIsNullClause( String column, short fieldType )
	{
		// Off Oracle, '' and NULL are distinct values, so both are tested; on Oracle IS NULL
		// already covers ''. Only field type 6 gets the extra test, and column goes into the SQL
		// text as given.
		if( fieldType == 6 && !m_bOracle )
		{
			// The parentheses keep the OR as one condition when the clause is joined to others
			// with AND.
			return "(" + column + " IS NULL OR " + column + "='')";
		}
		return column + " IS NULL";
	}

	public static String getIsNotNullClause( String column, short fieldType )
	{
		if( fieldType == 6 && !m_bOracle )
		{
			// The same rule as getIsNullClause, negated: a non-NULL '' still counts as no value
			// off Oracle.
			return "(" + column + " IS NOT NULL AND " + column + "<>'')";
		}
		return column + " IS NOT NULL";
	}

	/**
	 * The column content links point at (Links.dLinkItemID holds the dRevClassID).
	 */
	public static String getUniqueContentMetaTable()
	{
		return "Revisions.dRevClassID";
	}

	/**
	 * Replaces every occurrence literally, with no regex. A null s, a null find or an empty find
	 * gives s back unchanged; a null repl with a non-empty find throws NullPointerException.
	 */
	public static String replace( String s, String find, String repl )
	{
		// An empty find would make String.replace insert repl around every character:
		// "ab".replace("", "-") gives "-a-b-".
		if( s == null || find == null || find.length() == 0 )
		{
			return s;
		}
		return s.replace( find, repl );
	}

	/** The product's major version. */
	public static int getSignificantVersion()
	{
		// For "7.5.1" the text before the first dot is "7", giving 7; a version with no dot, such
		// as "12", is parsed whole.
		String strVersion = VersionInfo.getProductVersionInfo();
		int nIndex = strVersion.indexOf(".");
		if( nIndex != -1 )
		{
			strVersion = strVersion.substring(0, nIndex);
		}

		// This takes the text before the first dot as the major version; a non-numeric prefix
		// throws NumberFormatException.
		return Integer.valueOf(strVersion);
	}

	/**
	 * A null pm does nothing. This method never throws, because a RuntimeException from the
	 * release is dropped.
	 */
	public static void releaseAllTemporary( PageMerger pm )
	{
		if( pm == null )
		{
			return;
		}
		try
		{
			pm.releaseAllTemporary();
		}
		catch( RuntimeException e )
		{
			// nothing to release
		}
	}

	public static void merge( Properties dst, Properties src )
	{
		// Overwrites, so a key present in both ends with the value from src.
		merge( dst, src, true );
	}

	/**
	 * Copies the entries of src into dst; existing keys of dst are kept unless bOverwrite.
	 */
	public static void merge( Properties dst, Properties src, boolean bOverwrite )
	{
		// A null dst or src does nothing.
		if( dst == null || src == null )
		{
			return;
		}
		// keys() and get() read only the table itself, so src's default Properties are not copied.
		Enumeration e = src.keys();
		while( e.hasMoreElements() )
		{
			Object key = e.nextElement();
			if( bOverwrite || !dst.containsKey( key ) )
			{
				dst.put( key, src.get( key ) );
			}
		}
	}

	/**
	 * The first row of a table made by propertiesToResultSet, as Properties of Strings.
	 */
	public static Properties resultsetToProperties( ResultSet rs ) throws DataException
	{
		// Moves rs to its first row; a null rs or one with no rows gives an empty Properties.
		if( rs == null || !rs.first() )
		{
			return new Properties();
		}
		return HelperHandler.getPropertiesEx( rs, true );
	}

	/**
	 * A one-row table with one column per key.
	 */
	public static DataResultSet propertiesToResultSet( Properties p )
	{
		// The cast holds only while HelperHandler.getResultSet returns a DataResultSet.
		return ( DataResultSet )getResultSet( p );
	}

	public static ResultSet getResultSet( Properties p )
	{
		return HelperHandler.getResultSet( p );
	}

	/**
	 * A table with the fields of rs and a copy of its current row only.
	 */
	public static DataResultSet getRow( ResultSet rs )
	{
		DataResultSet drs = new DataResultSet();
		// The date format is carried over so dates in the copied row format the same way as in rs.
		drs.setDateFormat( rs.getDateFormat() );
		try
		{
			// The fields are synced before the row is added, so its values line up with the
			// columns.
			HelperUtils.syncDataResultSetFields( drs, rs );
			// With no current row the table keeps its fields and has no rows.
			if( rs.isRowPresent() )
			{
				HelperUtils.addRow( drs, rs );
			}
		}
		catch( DataException e )
		{
			// The DataException is rethrown unchecked, cause kept, so this method declares no
			// checked exception.
			throw new IllegalArgumentException( e.getMessage(), e );
		}
		// Leaves the cursor on the copied row; on an empty table first() is false.
		drs.first();
		return drs;
	}

	/**
	 * "/A/B/" or "A/B" gives [A, B]; empty segments are skipped, a path of slashes only gives
	 * [""] and null gives null.
	 */
	public static Vector getSlashSeparatedList( String path )
	{
		if( path == null )
		{
			return null;
		}
		// A null path has already returned null, so the vector is always non-null here.
		Vector list = new Vector( Arrays.asList( PathUtils.makeStringArrayFromPath( path ) ) );
		// Only a non-empty path whose split yields no names, such as "/" or "//", gets the single
		// empty name.
		if( list.isEmpty() && path.length() != 0 )
		{
			list.addElement( "" );
		}
		return list;
	}

	/**
	 * The inverse of getSlashSeparatedList: "/A/B/". The elements are names or folder rows
	 * (dCollectionName).
	 */
	public static String getSlashSeperatedString( Vector path )
	{
		// Starts with "/", so a null or empty vector gives "/".
		StringBuffer sb = new StringBuffer( "/" );
		for( int i = 0; path != null && i < path.size(); i++ )
		{
			Object obj = path.elementAt( i );
			String name;
			if( obj instanceof ResultSet )
			{
				ResultSet rs = ( ResultSet )obj;
				// Moves the element's result set to its first row; the caller's cursor on it is
				// not restored.
				rs.first();
				name = ResultSetUtils.getValue( rs, "dCollectionName" );
			}
			else
			{
				name = String.valueOf( obj );
			}
			// Empty names are skipped, so the result never holds "//".
			if( name != null && name.length() != 0 )
			{
				sb.append( name ).append( '/' );
			}
		}
		return sb.toString();
	}

	/**
	 * Every element must be a String; any other type makes toArray throw ArrayStoreException.
	 */
	public static String[] toStringArray( Vector v )
	{
		return ( String[] )v.toArray( new String[v.size()] );
	}

	/**
	 * Inserts row into the sorted table so that it stays sorted on the column orderBy of rs
	 * (dCollectionName when rs has no such column), descending when bSortDown.
	 */
	public static void putInList( Vector table, String orderBy, boolean bSortDown, Vector row, DataResultSet rs ) throws DataException
	{
		// A null orderBy, or one that is not a column of rs, falls back to dCollectionName.
		int index = ( orderBy == null ) ? -1 : rs.getFieldInfoIndex( orderBy );
		if( index < 0 )
		{
			index = rs.getFieldInfoIndex( "dCollectionName" );
		}
		// With no usable column, or a row too short for it, the row is appended unsorted.
		if( index < 0 || index >= row.size() )
		{
			table.addElement( row );
			return;
		}
		FieldInfo fi = new FieldInfo();
		rs.getIndexFieldInfo( index, fi );
		// Read again on every insert, so a change to the setting takes effect at once.
		boolean bIgnoreCase = SharedObjects.getEnvValueAsBoolean( "CollectionSortIgnoreCase", false );
		int pos = table.size();
		// Inserts before the first row that sorts after the new one, so rows with equal keys keep
		// their insertion order. Ascending [a, c] plus b: "c" is the first greater key, giving [a,
		// b, c].
		for( int i = 0; i < table.size(); i++ )
		{
			int cmp = compareValues( ( Vector )table.elementAt( i ), row, index, fi.m_type, bIgnoreCase );
			// Descending order inserts before the first strictly smaller key instead.
			if( bSortDown ? cmp < 0 : cmp > 0 )
			{
				pos = i;
				break;
			}
		}
		table.insertElementAt( row, pos );
	}

	/**
	 * row2 always has a value at index, because putInList checks index against the new row's size;
	 * only row1 (an earlier row) may be shorter.
	 */
	private static int compareValues( Vector row1, Vector row2, int index, int type, boolean bIgnoreCase )
	{
		// A missing or null value compares as "".
		String s1 = ( index < row1.size() && row1.elementAt( index ) != null ) ? row1.elementAt( index ).toString() : "";
		String s2 = ( row2.elementAt( index ) != null ) ? row2.elementAt( index ).toString() : "";
		// For field type 3, two values that both parse as long after trimming compare as numbers:
		// "9" before "10", while as text "10" sorts first.
		if( type == 3 )
		{
			try
			{
				return Long.compare( Long.parseLong( s1.trim() ), Long.parseLong( s2.trim() ) );
			}
			catch( NumberFormatException e )
			{
				// compared as text
			}
		}
		// Falls back to comparing the untrimmed text.
		return bIgnoreCase ? s1.compareToIgnoreCase( s2 ) : s1.compareTo( s2 );
	}

	/**
	 * Rows are added in table order; each element must be a Vector.
	 */
	public static void addVectors( DataResultSet rs, Vector table )
	{
		for( int i = 0; i < table.size(); i++ )
		{
			HelperUtils.addRow( rs, ( Vector )table.elementAt( i ) );
		}
	}

	/**
	 * " 42 " gives 42. A null s, text such as "4.2", or a value beyond the int range (e.g.
	 * "3000000000") all become the ServiceException.
	 */
	public static Integer verifyInt( String s ) throws ServiceException
	{
		try
		{
			// A null s throws NullPointerException here, which the RuntimeException catch also
			// turns into the ServiceException.
			return Integer.valueOf( s.trim() );
		}
		catch( RuntimeException e )
		{
			throw new ServiceException( LocaleUtils.encodeMessage( "csCollectionInvalidInteger", null, s ) );
		}
	}

	/**
	 * A missing key reaches verifyInt as null and is refused the same way.
	 */
	public static int verifyInt( Properties p, String key ) throws ServiceException
	{
		return verifyInt( p.getProperty( key ) ).intValue();
	}

	/**
	 * The local values and result sets of the binder as an XML document.
	 */
	public static String binderToXML( DataBinder db )
	{
		StringBuffer sb = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<binder>\n<localData>\n" );
		Properties local = db.getLocalData();
		Vector keys = new Vector( local.keySet() );
		// The keys are sorted by their text so the output does not depend on the Hashtable's
		// order.
		Collections.sort( keys, new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				return o1.toString().compareTo( o2.toString() );
			}
		} );
		for( int i = 0; i < keys.size(); i++ )
		{
			Object key = keys.elementAt( i );
			sb.append( "<value name=\"" ).append( StringUtils.encodeXmlEscapeSequence( key.toString() ) ).append( "\">" );
			// String.valueOf writes a non-String value through its toString().
			sb.append( StringUtils.encodeXmlEscapeSequence( String.valueOf( local.get( key ) ) ) ).append( "</value>\n" );
		}
		sb.append( "</localData>\n" );
		Enumeration e = db.getResultSetList();
		while( e != null && e.hasMoreElements() )
		{
			String name = ( String )e.nextElement();
			ResultSet rs = db.getResultSet( name );
			// A listed name with no result set is skipped.
			if( rs == null )
			{
				continue;
			}
			sb.append( "<resultSet name=\"" ).append( StringUtils.encodeXmlEscapeSequence( name ) ).append( "\">\n" );
			// An empty result set gives an empty resultSet element; a non-empty one is left with
			// its cursor after its last row.
			if( rs.first() )
			{
				do
				{
					sb.append( "<row>" );
					for( int i = 0; i < rs.getNumFields(); i++ )
					{
						String value = rs.getStringValue( i );
						sb.append( "<field name=\"" ).append( StringUtils.encodeXmlEscapeSequence( rs.getFieldName( i ) ) ).append( "\">" );
						// A null field value is written as an empty field.
						sb.append( StringUtils.encodeXmlEscapeSequence( ( value == null ) ? "" : value ) ).append( "</field>" );
					}
					sb.append( "</row>\n" );
				} while( rs.next() );
			}
			sb.append( "</resultSet>\n" );
		}
		sb.append( "</binder>\n" );
		return sb.toString();
	}

	/**
	 * The web URL of a web-URL-mapped folder: for the longest mapped folder that is folderPath or
	 * one of its ancestors, its web URL plus the rest of the path, ending in "/". Null when no
	 * mapped folder matches.
	 */
	public static String getMappedFolderPath( String folderPath ) throws ServiceException, DataException
	{
		DataResultSet rs = CollectionAdminHandler.getWebUrlMappedFolders();
		if( folderPath == null || rs == null || !rs.first() )
		{
			return null;
		}
		// Both the path and the mapped folders end in "/", so a mapping for "/A" does not match
		// "/AB/".
		String path = folderPath.endsWith( "/" ) ? folderPath : folderPath + "/";
		String best = null;
		String bestUrl = null;
		do
		{
			String mapped = ResultSetUtils.getValue( rs, "wwMappedFolder" );
			String url = ResultSetUtils.getValue( rs, "wwFolderWebUrl" );
			if( mapped == null || url == null )
			{
				// In a do-while, continue still runs rs.next(), so this only skips the row.
				continue;
			}
			if( !mapped.endsWith( "/" ) )
			{
				mapped += "/";
			}
			// The longest matching mapped folder wins; of two the same length, the first one read
			// is kept.
			if( path.startsWith( mapped ) && ( best == null || mapped.length() > best.length() ) )
			{
				best = mapped;
				bestUrl = url;
			}
		} while( rs.next() );
		if( best == null )
		{
			return null;
		}
		// Path "/A/B/C" with mapped folder "/A/B" and web URL U gives U + "/C/".
		String result = bestUrl.endsWith( "/" ) ? bestUrl : bestUrl + "/";
		return result + path.substring( best.length() );
	}

	/**
	 * getMappedFolderPath for the path of a folder given by id; null for an unknown folder.
	 */
	public static String getMappedFolderPathFromFolderID( Service s, String folderID ) throws ServiceException, DataException
	{
		CollectionUserHandler cuh = getCollectionHandler( s );
		// An id that does not parse is looked up as 0.
		CollectionStructure col = ( cuh == null ) ? null : cuh.getCollectionIfExists( NumberUtils.parseLong( folderID, 0 ) );
		if( col == null )
		{
			return null;
		}
		return getMappedFolderPath( col.getSlashSeparatedPath( cuh ) );
	}

	/**
	 * When the request asks for sub-folders (the binder value named by key is true), every
	 * "<folder field> = n" condition of QueryText is widened to n and all folders below it.
	 * Returns the new text, or null for no change.
	 */
	public static String getQueryTextWithSubfolderCondition( String key, Service s, Workspace ws, DataBinder db )
		throws ServiceException, DataException
	{
		String queryText = db.getLocal( "QueryText" );
		if( queryText == null || !DataBinderUtils.getBoolean( db, key, false ) )
		{
			return null;
		}
		CollectionUserHandler cuh = getCollectionHandler( s );
		if( cuh == null )
		{
			return null;
		}
		String meta = cuh.getCollectionHierarchyMeta();
		// The field name is matched literally; the number may sit in `, ' or " quotes, and \2
		// requires the same quote on both sides. With field F, "F = '5'" matches, and so does
		// "F=5".
		Pattern pattern = Pattern.compile( "(" + Pattern.quote( meta ) + ")\\s*=\\s*([`'\"]?)(\\d+)\\2" );
		Matcher m = pattern.matcher( queryText );
		StringBuffer sb = new StringBuffer();
		boolean bChanged = false;
		while( m.find() )
		{
			// \d+ guarantees digits, but more digits than a long holds throw
			// NumberFormatException.
			long id = Long.parseLong( m.group( 3 ) );
			// Ids of 0 or less are never widened.
			CollectionStructure col = ( id > 0 ) ? cuh.getCollectionIfExists( id ) : null;
			Vector ids = new Vector();
			if( col != null )
			{
				// The set stops a folder reached twice from being added again or walked again.
				addDescendantIDs( cuh, col, ids, new HashSet() );
			}
			if( ids.isEmpty() )
			{
				// An unchanged match is still passed through appendReplacement so the text stays
				// in order; quoteReplacement keeps any $ or \ in it literal.
				m.appendReplacement( sb, Matcher.quoteReplacement( m.group() ) );
				continue;
			}
			StringBuffer cond = new StringBuffer( "(" ).append( m.group() );
			for( int i = 0; i < ids.size(); i++ )
			{
				// With children 7 and 9 of folder 5, "F = '5'" becomes "(F = '5' OR F = '7' OR F =
				// '9')".
				cond.append( " OR " ).append( m.group( 1 ) ).append( " = " ).append( m.group( 2 ) ).append( ids.elementAt( i ) ).append( m.group( 2 ) );
			}
			cond.append( ")" );
			m.appendReplacement( sb, Matcher.quoteReplacement( cond.toString() ) );
			bChanged = true;
		}
		// Returns before appendTail, because a null result means the caller keeps its own
		// QueryText.
		if( !bChanged )
		{
			return null;
		}
		m.appendTail( sb );
		return sb.toString();
	}

	private static void addDescendantIDs( CollectionUserHandler cuh, CollectionStructure col, Vector ids, Set seen )
		throws ServiceException, DataException
	{
		Hashtable children = col.getChildren( cuh );
		Vector list;
		// The children are read into a list while holding the table's lock, and the recursion runs
		// after the lock is released.
		synchronized( children )
		{
			list = new Vector( children.values() );
		}
		for( int i = 0; i < list.size(); i++ )
		{
			CollectionStructure child = ( CollectionStructure )list.elementAt( i );
			// Only hierarchy folders with a positive id are added, each once; the subtree below
			// any other kind of child is not walked.
			if( child.getType() != CollectionStructure.HIERARCHY_COLLECTION || child.getID() <= 0
				|| !seen.add( Long.valueOf( child.getID() ) ) )
			{
				continue;
			}
			ids.addElement( Long.valueOf( child.getID() ) );
			addDescendantIDs( cuh, child, ids, seen );
		}
	}
}
