/*
 * Holds a fixed 10000-byte array and hands every caller that same array, not a copy.
 */
package collections;

public class CollectionBuffer {
   private byte[] m_buffer = new byte[10000];

   public byte[] getBuffer() {
      return m_buffer;
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
