/*
 * Wraps an object array as a value key: two instances are equal when their arrays have the same
 * length and each pair of elements at the same position is equal. The hash is the sum of the
 * element hashes, computed once and then cached. Every element must be non-null, since both
 * methods call into each one.
 */
package daldatra;

public class Immutable {
	Object[] m_obj;
	public Immutable(Object[] obj) {
		m_obj = obj;
	}
	/**
	 * Null until hashCode first runs; it then holds the summed hash, so later calls skip the loop.
	 */
	Integer m_nHashCode = null;
	public int hashCode() {
		if (m_nHashCode == null) {
			int nHash = 0;
			for(int i = 0; i < m_obj.length; ++i)
				nHash += m_obj[i].hashCode();
			m_nHashCode = new Integer(nHash);
		}
		return m_nHashCode.intValue();
	}
	public boolean equals(Object obj) {
		if (obj instanceof Immutable) {
			Immutable im = (Immutable)obj;
			if (m_obj.length != im.m_obj.length)
				return false;
			for(int i = 0; i < m_obj.length; ++i)
				if (!m_obj[i].equals(im.m_obj[i]))
					return false;
			return true;
		} else {
			return false;
		}
	}
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < m_obj.length; ++i) {
            // A separator goes before every element except the first, giving "a, b, c".
            if (i != 0) sb.append(", ");
            sb.append(m_obj[i]);
        }
    	return sb.toString();
    }	
    public static Object idcVersionInfo(Object o)
    {
      return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
    }}
