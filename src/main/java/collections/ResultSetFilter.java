/*
 * ResultSetFilter copies a result set when it is built. filter then keeps the rows that satisfy
 * the match binder and none of the nomatch binders. For each distinct value of the index column it
 * keeps the row whose ID column parses to the largest int, and copies those rows into a new result
 * set with the same fields. Any exception is rethrown as a DataException with the cause attached.
 */
package collections;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResultSetFilter
{
	/**
	 * filter and match both read this instance, not the result set passed to them.
	 */
	DataResultSet	m_rs			= new DataResultSet();
	String			m_index;
	String			m_id;

	/**
	 * Pairs an ID value with its row number, so the winning row can be fetched after the scan.
	 */
	class Index
	{
		String	m_obj;
		int		m_row;

		public Index(String obj, int row)
		{
			m_obj = obj;
			m_row = row;
		}

		public String getObject()
		{
			return m_obj;
		}

		public int getRow()
		{
			return m_row;
		}
	}

	public ResultSetFilter(ResultSet rs, String index, String id)
	{
		m_rs.copy( rs );
		m_index = index;
		m_id = id;
	}

	public ResultSet filter( DataBinder match, DataBinder[] nomatches ) throws DataException
	{
		try
		{
			String strIndex = getIndex();
			String strID = getID();
			int nIndex = ResultSetUtils.getIndexMustExist( m_rs, strIndex );
			Hashtable ht = new Hashtable();

			if ( m_rs.first() )
			{
				do
				{
					// A null match accepts every row. A row that satisfies any nomatch binder is
					// dropped.
					if ( ( match == null ) || match( m_rs, match ) )
					{
						boolean bFound = true;
						if( nomatches != null )
						{
							for( int i = 0; i < nomatches.length; i++ )
							if( match( m_rs, nomatches[i] ) )
							{
								bFound = false;
								break;
							}
						}
						if(bFound)
						{
							String strValue = m_rs.getStringValue( nIndex );
							Index row = (Index) ht.get( strValue );
							String objID1 = ResultSetUtils.getValue( m_rs, strID );
							Index row2 = new Index( objID1, m_rs.getCurrentRow() );
							if ( row == null )
							{
								ht.put( strValue, row2 );
							}
							else
							{
								String objID2 = row.getObject();
								// Only a strictly larger ID replaces the kept row. For example,
								// IDs "7" then "12" keep the "12" row, while "12" then "12" keep
								// the first. A non-numeric ID throws and ends the filter.
								if ( compare( objID1, objID2 ) )
								{
									ht.put( strValue, row2 );
								}
							}
						}
					}

				} while ( m_rs.next() );
			}

			DataResultSet drs = new DataResultSet();
			drs.copyFieldInfo( m_rs );

			// Output order follows the Hashtable's key enumeration, not the source row order.
			Enumeration e = ht.keys();
			while ( e.hasMoreElements() )
			{
				Object index = e.nextElement();
				Index row = (Index) ht.get( index );
				drs.addRow( m_rs.getRowValues( row.getRow() ) );
			}

			return drs;
		}
		catch ( Exception e )
		{
			throw (DataException) new DataException( e.getMessage() ).initCause( e );
		}
	}

	/**
	 * Checks the current row of m_rs, whatever rs is passed. Every key in the binder's local data
	 * must match, so an empty binder matches any row. A key with no such field throws.
	 */
	public boolean match ( ResultSet rs, DataBinder binder ) throws DataException
	{
		try
		{
			Enumeration e = binder.getLocalData().keys();

			while ( e.hasMoreElements() )
			{
				String strKey = (String) e.nextElement();
				FieldInfo fi = new FieldInfo();

				m_rs.getFieldInfo( strKey, fi );
				if ( fi.m_index == -1 )
					throw new DataException( "Unable to find field " + strKey );

				// Fields of type code 5 are compared as dates. The binder text is parsed with the
				// locale format when local localization is on and that format exists, otherwise
				// with m_blDateFormat, and the two Date values must be exactly equal.
				if ( fi.m_type == 5 )
				{
					Date date = m_rs.getDateValue( fi.m_index );
					String strDate = binder.get( strKey );
					Date binderDate = null;
					if ( binder.m_checkLocalLocalization && binder.m_localeDateFormat != null )
					{
						binderDate = binder.m_localeDateFormat.parseDate( strDate );
					}
					else
					{
						binderDate = binder.m_blDateFormat.parseDate( strDate );
					}
					if ( !binderDate.equals( date ) )
					{
						return false;
					}
				}
				else
				{
					// Other fields compare as strings, ignoring case.
					String str = m_rs.getStringValue( fi.m_index );
					String strValue = binder.get( strKey );
					if ( !strValue.equalsIgnoreCase( str ) )
					{
						return false;
					}
				}
			}
		} catch ( Exception e )
		{
			throw (DataException) new DataException( e.getMessage() ).initCause( e );
		}
		return true;
	}

	public String getIndex()
	{
		return m_index;
	}
	public String getID()
	{
		return m_id;
	}

	boolean compare(Object obj1, Object obj2)
	{
		// Both IDs must be decimal integer strings, otherwise valueOf throws.
		return Integer.valueOf( (String) obj1 ).intValue() > Integer.valueOf( (String) obj2 ).intValue();
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 84900 $"; //$NON-NLS-1$
	}

}
