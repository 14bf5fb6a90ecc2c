/*
 * Thin wrapper over one Hashtable: get and put pass straight through, so null keys or values throw
 * NullPointerException and a repeated key replaces the earlier value.
 */
package collections;

import java.util.Hashtable;

class CollectionProfileCache {
   Hashtable m_table = new Hashtable();

   public CollectionProfileCache() {
   }

   public Object get(Object obj) {
      return m_table.get(obj);
   }

   public void put(Object obj1, Object obj2) {
      m_table.put(obj1, obj2);
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
