/*
 * Pairs a file name with a CollectionGetContent source and opens that file's stream by handing the
 * name and the given handler to the source.
 */
package collections;

import java.io.InputStream;

public class CollectionContent {

   String m_strFilename;
   CollectionGetContent m_Con;

   public CollectionContent(String filename, CollectionGetContent con) {
      m_strFilename = filename;
      m_Con = con;
   }

   public String getFilename() {
      return m_strFilename;
   }

   public InputStream getInputStream(CollectionAdminHandler cd) {
      return m_Con.getInputStream(cd, m_strFilename);
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
