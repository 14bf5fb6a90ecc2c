/*
 * Gives each concrete subclass a small integer id on its first construction, keyed by runtime
 * class name in a static table that all instances share; ids start at 1 and rise by one for each
 * new class.
 */
package collections;

import java.util.Hashtable;

public class ClassTypeRegistration {
   static Hashtable m_classes = new Hashtable();
   static int n_count = 0;

   public ClassTypeRegistration() {
      Integer value = (Integer)m_classes.get(this.getClass().getName());
      if (value == null) {
         n_count++;
         m_classes.put(this.getClass().getName(), new Integer(n_count));
      }
   }

   public int getClassId() {
      // The constructor always registers this class name first, so the lookup finds an entry and
      // the cast succeeds.
      return ((Integer)m_classes.get(this.getClass().getName())).intValue();
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
