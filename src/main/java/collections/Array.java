/*
 * Wraps a Vector as an auto-growing sparse array: reading past the end returns null instead of
 * throwing, and writing past the end pads with null slots first.
 */
package collections;

import java.util.Vector;

public class Array {

   public Vector m_vector = new Vector();


   public Array() {
   }

   public Object getAt(int i) {
      if (m_vector.size() <= i) {
         return null;
      }
      return m_vector.elementAt(i);
   }

   public void putAt(int i, Object obj) {
      // Padding makes index i valid before setElementAt, so it cannot throw; e.g. with size 2,
      // putAt(4, x) appends three nulls and then sets slot 4.
      while (m_vector.size() <= i) {
         m_vector.addElement(null);
      }

      m_vector.setElementAt(obj, i);
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
