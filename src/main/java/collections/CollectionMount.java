/*
 * Reads a collection id from column 0 and a mount path from column 1 of the current row, and
 * stores the path in absolute form, resolved against the working directory.
 */
package collections;

import zendatra.data.ResultSet;

import java.io.File;

public class CollectionMount {
   protected String strMountPoint;
   protected long nColID;

   public CollectionMount(ResultSet rs) {
      // A non-numeric id in column 0 throws NumberFormatException.
      nColID = Long.valueOf(rs.getStringValue(0)).longValue();
      strMountPoint = new File(rs.getStringValue(1)).getAbsolutePath();
   }

   public String getMountPoint() {
      return strMountPoint;
   }

   public long getCollectionID() {
      return nColID;
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 72130 $");
   }
}
