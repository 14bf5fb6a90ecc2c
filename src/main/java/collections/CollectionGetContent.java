/*
 * Single-method contract for opening a named file's content as a stream on behalf of a collection
 * admin handler.
 */
package collections;

import java.io.InputStream;

interface CollectionGetContent {
   public InputStream getInputStream(CollectionAdminHandler cd, String filename);

   public static final String IDC_VERSION_INFO = "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $";
}
