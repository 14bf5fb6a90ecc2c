/*
 * Holds one user's WebDAV session mappings: a user property, a table from virtual paths to real
 * file associations, and per-level collection name substitutions. FoldersWDFileRef reads the file
 * table to turn a client path into a real path, and writes to it on rename. It reads the
 * substitutions to turn displayed collection names back into stored ones.
 */
package galvorio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class WebdavProfile
{
  private Properties m_properties = new Properties();

  private Hashtable m_fileAssoc = new Hashtable();
  private Vector m_collSubst = new Vector();

  public void setUser(String user)
  {
    this.m_properties.put("user", user);
  }

  public String getUser() {
    return this.m_properties.getProperty("user");
  }

  /**
   * Stores the mapping from the new name to the old name, so getCollSubst(level, new) returns old.
   * A call with identical names stores nothing.
   */
  public void setCollSubst(int level, String strOld, String strNew)
  {
    if (strOld.equals(strNew)) return;

    int i = 0;
    // Grows the list with empty tables up to level. For example, after setCollSubst(2,"A","B") on
    // an empty profile, the size is 3 and levels 0 and 1 are empty.
    while (this.m_collSubst.size() < level + 1)
    {
      this.m_collSubst.addElement(new Hashtable());
      i++;
    }

    ((Hashtable)this.m_collSubst.elementAt(level)).put(strNew, strOld);
  }

  public String getCollSubst(int level, String strNew)
  {
    // A level beyond the list, or a name with no entry, maps to itself.
    if (this.m_collSubst.size() <= level) {
      return strNew;
    }
    String coll = (String)((Hashtable)this.m_collSubst.elementAt(level)).get(strNew);

    if (coll == null) {
      return strNew;
    }
    return coll;
  }

  public void setFileAssoc(String virtual, String real, boolean isFile)
  {
    // Identity mappings are never stored, so the table holds only real renames.
    if (virtual.equals(real)) {
      return;
    }

    this.m_fileAssoc.put(virtual, new FileAssociation(real, isFile));
  }

  public FileAssociation getFileAssoc(String virtual, boolean isFile)
  {
    FileAssociation file = (FileAssociation)this.m_fileAssoc.get(virtual);

    if (file == null) {
      // The fallback association is built fresh on each miss and is not added to the table.
      return new FileAssociation(virtual, isFile);
    }
    return file;
  }

  public void removeAssoc(String virtual)
  {
    this.m_fileAssoc.remove(virtual);
  }

  public void removeAssocColl(String virtual)
  {
    Enumeration e = this.m_fileAssoc.keys();
    while (e.hasMoreElements()) {
      String col = (String)e.nextElement();
      // Prefix match on the raw string: removing "/a" also drops keys such as "/ab/x".
      if (col.startsWith(virtual))
        this.m_fileAssoc.remove(col);
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66675 $";
  }

  /**
   * A non-static inner class, so each association belongs to the profile that created it.
   */
  class FileAssociation
  {
    String m_real;
    boolean m_isFile;

    public FileAssociation(String real, boolean isFile)
    {
      this.m_real = real;
      this.m_isFile = isFile;
    }

    public String getRealFile() {
      return this.m_real;
    }

    public boolean isFile()
    {
      return this.m_isFile;
    }
  }
}
