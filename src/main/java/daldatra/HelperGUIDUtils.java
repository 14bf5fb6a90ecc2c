package daldatra;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Builds GUID strings from an MD5 digest of the time, a random long and the host's address text.
 */
public class HelperGUIDUtils
{
	private static SecureRandom m_sr = new SecureRandom();
	private static String m_space;

	/**
	 * Address lookup failure leaves the space empty, so only time and randomness then vary between
	 * GUIDs.
	 */
	static
	{
		// seed from the runtime's entropy source, not from the clock
		m_sr.setSeed(m_sr.generateSeed(20));
		try
		{
			// use all possible IP addresses for the local machine as space
			StringBuffer sb = new StringBuffer();
			InetAddress[] inet = InetAddress.getAllByName(InetAddress.getLocalHost()
				.getHostName());
			for (int i = 0; i < inet.length; i++)
			{
				if (i != 0)
				{
					sb.append(" ");
				}
				sb.append(inet[i].toString());
			}
			m_space = sb.toString();
		}
		catch (Exception e)
		{
			m_space = "";
		}
	}

	private static String getSpace()
	{
		return m_space;
	}

	// just a random
	private static long getRandom()
	{
		return m_sr.nextLong();
	}

	// this is the "hashing"
	public static byte[] getDigested(byte[] bs)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(bs);
		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 must be available in every standard Java runtime, so this should not occur.
			throw (RuntimeException) new RuntimeException(e).initCause(e);
		}
	}

	// formatting of the results
	// looks like 9213C1BB-2859-14FB-856A-80E3D515449D
	public static String getFormatted(byte[] digested)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digested.length; i++)
		{
			// Dashes before bytes 4, 6, 8 and 10 give 8-4-4-4-12 hex groups for a 16-byte digest.
			if (i == 4 || i == 6 || i == 8 || i == 10)
			{
				sb.append("-");
			}
			byte b = digested[i];
			int nb = b & 0xff;
			// Pads one-digit values: 0x0A becomes "0A", not "A".
			if (nb < 16)
			{
				sb.append('0');
			}
			sb.append(Integer.toHexString(nb).toUpperCase());
		}
		return sb.toString();
	}

	// packs space, time, and random into a byte array
	public static byte[] getBytes()
	{
		byte[] space = getSpace().getBytes();
		long time = System.currentTimeMillis(); // 8 bytes
		long random = getRandom(); // 8 bytes
		// Layout: bytes 0-7 time, 8-15 random, both least significant byte first, then the address
		// text.
		byte[] bytes = new byte[space.length + 8 + 8];
		for (int i = 0; i < 8; i++)
		{
			bytes[i] = (byte) ((time >> (8 * i)) & 0xff);
		}
		for (int i = 0; i < 8; i++)
		{
			bytes[i + 8] = (byte) ((random >> (8 * i)) & 0xff);
		}
		for (int i = 0; i < space.length; i++)
		{
			bytes[i + 8 + 8] = space[i];
		}
		return bytes;
	}

	// returns 32 hex digits, hyphenated, i.e.
	// GUID (Global Unique IDentifier)
	public static String getGUID()
	{
		return getFormatted(getDigested(getBytes()));
	}

	// hashes and formats the given string the same way
	public static String getHash(String str)
	{
		return getFormatted(getDigested(str.getBytes()));
	}

	public static Object idcVersionInfo(Object feedback)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 67643 $";
	}

}
