/*
 * GUID builds an identifier from the MD5 digest of the current time in milliseconds, a random long
 * and the text of the local host's addresses. The digest is printed as uppercase hex in 8-4-4-4-12
 * groups. The random source and address bytes are set up once when the class loads and are shared
 * by every instance. The string constructor only wraps existing text and leaves the other fields
 * at their defaults.
 */
package collections;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class GUID
{
	public static SecureRandom m_sr;
	public static String m_strSpace;
	public static byte[] m_space;
	public static MessageDigest m_md5;

	/**
	 * Runs once per class load, so later address changes are not picked up.
	 */
	static
	{
		m_sr = new SecureRandom();
		m_sr.setSeed( System.currentTimeMillis() );

		m_strSpace = getSpace();
		m_space = m_strSpace.getBytes();
	}

	public long m_nTime;
	public long m_nRandom;
	public byte[] m_bytes;
	public byte[] m_digested;
	public String m_string;

	public GUID(String strGUID)
	{
		m_string = strGUID;
	}

	public GUID()
	{
		m_nTime = getTime();
		m_nRandom = getRandom();
		m_bytes = getBytes();
		try {
		m_digested = MessageDigest.getInstance( "MD5" ).digest( m_bytes );

		m_string = getString();
		} catch ( NoSuchAlgorithmException e )
		{
			throw new RuntimeException( "No MD5 Algorithm" );
		}
	}

	/**
	 * All addresses for the host name are joined with single spaces. Any failure gives an empty
	 * string, so the address part adds no bytes.
	 */
	static protected String getSpace()
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			InetAddress[] inet = InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );
			for ( int i = 0; i < inet.length; i++ )
			{
				if ( i != 0 )
					sb.append( " " );
				sb.append( inet[i].toString() );
			}
			return sb.toString();
		}
		catch ( Exception e )
		{
		}
		return "";
	}

	protected long getTime()
	{
		return System.currentTimeMillis();
	}

	protected long getRandom()
	{
		return m_sr.nextLong();
	}

	/**
	 * Layout is 8 time bytes, then 8 random bytes, then the address bytes, each long written low
	 * byte first. For example, m_nTime 0x0102 gives bytes[0]=0x02 and bytes[1]=0x01, and the rest
	 * are zero.
	 */
	public byte[] getBytes()
	{
		byte[] bytes = new byte[8 + 8 + m_space.length];
		for ( int i = 0; i < 8; i++ ) // longs are 64-bit
		{
			bytes[i] = (byte) ( ( m_nTime >> ( 8 * i ) ) & 0xff );
		}
		for ( int i = 0; i < 8; i++ )
		{
			bytes[i + 8] = (byte) ( ( m_nRandom >> ( 8 * i ) ) & 0xff );
		}
		for ( int i = 0; i < m_space.length; i++ )
		{
			bytes[i + 8 + 8] = m_space[i];
		}
		return bytes;
	}

	protected String getString()
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < m_digested.length; i++ )
		{
			// MD5 yields 16 bytes, so dashes before bytes 4, 6, 8 and 10 give groups of 8, 4, 4, 4
			// and 12 hex digits.
			if ( i == 4 || i == 6 || i == 8 || i == 10 )
				sb.append( "-" );
			byte b = m_digested[i];
			int nb = b & 0xff;
			// Pads one-digit bytes, so 0x0A becomes "0A", which keeps every byte at two
			// characters.
			if ( nb < 0x10 )
			{
				sb.append( '0' );
			}
			sb.append( Integer.toHexString( nb ).toUpperCase() );
		}

		return sb.toString();
	}

	public String toString()
	{
		return m_string;
	}

	public static void main( String[] args ) throws Exception
	{
		for ( int i = 0; i < 100; i++ )
		{
			GUID guid = new GUID();
			System.out.println( guid );
		}
	}

	/**
	 * Returns version information for this class.
	 *
	 * @return version information for this class
	 */
	public static Object idcVersionInfo( Object idocClass )
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $"; //$NON-NLS-1$
	}

}
