/*
 * Extends the wrapped file reference with a folder-aware view of one path. Two segment arrays are
 * kept: m_refOriginal from the reference as the client gave it, and m_ref from the real file that
 * the user profile associates with it. Path getters, parent lookup and renames (associate) work on
 * m_ref. Metadata builders turn each original segment into a levelN property, after mapping it
 * back through the profile's collection substitutions. File-ness and other facts come from three
 * sources, checked in order: local flags, an optional file-structure Properties and the wrapped
 * object's DataBinder.
 */
package galvorio;

import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

import java.util.Properties;

public class FoldersWDFileRef extends CoreWDFileRef
{
  /**
   * With m_isFileFWD and the wrapped reference's own isFile, this forms one of the three sources
   * any of which makes isFile() true.
   */
  private boolean m_bForceIsFile = false;
  private boolean m_isFileFWD = false;
  private WebdavProfile m_userProfile;
  private String m_prePathFWD = null;
  private String m_strReference;
  private String[] m_refOriginal;
  private String[] m_ref;
  /**
   * Cleared by setDependant when this folder reference is shallower than the file it depends on;
   * getMeta then relies only on its else branch.
   */
  private boolean m_bCompleteMeta = true;
  private boolean m_bProvenCollection = false;
  private Properties m_pFileStructure = null;
  private boolean m_bUseOriginalName = false;

  public FoldersWDFileRef(WebdavProfile userProfile, String strReference, String prepath)
  {
    // The wrapped component reference is built from the virtual path; the real path from the
    // profile is used only for m_ref.
    super(strReference, prepath);
    this.m_userProfile = userProfile;
    this.m_strReference = strReference;
    this.m_prePathFWD = prepath;
    this.m_refOriginal = PathUtils.makeStringArrayFromPath(strReference);
    WebdavProfile.FileAssociation fa = userProfile.getFileAssoc(strReference, false);
    // When the profile has no association, getFileAssoc returns the virtual path itself, so m_ref
    // then equals m_refOriginal.
    this.m_ref = PathUtils.makeStringArrayFromPath(fa.getRealFile());
  }

  public FoldersWDFileRef(WebdavProfile userProfile, Object wdFileRef)
  {
    super(wdFileRef);
    this.m_userProfile = userProfile;
    // Calls super explicitly, because the overridden getPath reads m_ref, which is not set yet at
    // this point.
    this.m_strReference = super.getPath();
    this.m_prePathFWD = super.getPrePath();
    this.m_refOriginal = PathUtils.makeStringArrayFromPath(this.m_strReference);
    WebdavProfile.FileAssociation fa = userProfile.getFileAssoc(this.m_strReference, false);
    this.m_ref = PathUtils.makeStringArrayFromPath(fa.getRealFile());
  }

  public FoldersWDFileRef getParent()
  {
    String strParent = "/";
    // Joins every real segment except the last. For example, {"a","b","c"} gives "/a/b/", and a
    // single-segment or empty ref gives "/".
    for (int i = 0; i < this.m_ref.length - 1; i++) {
      strParent = strParent + this.m_ref[i] + "/";
    }
    return new FoldersWDFileRef(this.m_userProfile, strParent, this.m_prePathFWD);
  }

  public String toString()
  {
    return this.m_userProfile.getFileAssoc(this.m_strReference, false).getRealFile();
  }

  public void updatePath(String strReference)
  {
    // Replaces only the real segments; m_refOriginal and m_strReference keep the client's path.
    this.m_ref = PathUtils.makeStringArrayFromPath(strReference);
  }

  private String getPath(String[] path) {
    return getPath(path, isFile());
  }

  private static String getPath(String[] path, boolean isFile) {
    String ref = "/";
    // For a file the last segment is the filename and is left out. {"docs","r.txt"} as a file
    // gives "/docs/", while {"docs","sub"} as a folder gives "/docs/sub/". A trailing slash is
    // always kept.
    for (int i = 0; i < path.length - (isFile ? 1 : 0); i++) {
      ref = ref + path[i] + "/";
    }

    return ref;
  }

  public String getPath()
  {
    return getPath(this.m_ref);
  }

  public String getOriginalFilename() {
    // Throws ArrayIndexOutOfBoundsException if the reference has no segments.
    return this.m_refOriginal[(this.m_refOriginal.length - 1)];
  }

  public String getLastRef()
  {
    return this.m_ref[(this.m_ref.length - 1)];
  }

  public String generateTitle()
  {
    String file = getOriginalFilename();
    int index = file.lastIndexOf('.');
    // Strips the extension only when a dot exists after the first character. "plan.v2.txt" becomes
    // "plan.v2", while ".profile" and "notes" stay unchanged.
    if ((index != -1) && (index != 0)) {
      return file.substring(0, index);
    }

    return file;
  }

  public String getFilename()
  {
    if (!isFile()) return null;

    return this.m_ref[(this.m_ref.length - 1)];
  }

  public String getEmptyCollectionName()
  {
    return "<blank>";
  }

  public String getRealCollection(int level, String col)
  {
    // The profile maps the displayed name at this level back to its stored name and returns the
    // input when no substitution exists.
    String oldcol = getAssociatedColl(level, col);

    // The "<blank>" placeholder name maps back to an empty collection value.
    if (oldcol.equals(getEmptyCollectionName())) {
      oldcol = "";
    }

    return oldcol;
  }

  public String getOriginalRealCollectionAt(int i)
  {
    return getRealCollection(i, this.m_refOriginal[i]);
  }

  private String getAssociatedColl(int level, String coll)
  {
    return this.m_userProfile.getCollSubst(level, coll);
  }

  public String getMeta(String str)
  {
    // Once a file structure is set, it alone answers, so a missing key yields null even when the
    // DataBinder has it.
    if (this.m_pFileStructure != null) {
      return (String)this.m_pFileStructure.get(str);
    }
    if (getData() != null) {
      return getData().getLocal(str);
    }
    return null;
  }

  public String getFileID()
  {
    // The lookup order is the dDocName in the file structure, then the original reference (only
    // when a structure exists), then dDocName from the DataBinder, then the filename.
    if (this.m_pFileStructure != null) {
      String dDocName = (String)this.m_pFileStructure.get("dDocName");
      if (dDocName != null) {
        return dDocName;
      }
      return getOriginalRef();
    }
    if (getData() != null) {
      String dDocName = getData().getLocal("dDocName");
      if (dDocName != null) {
        return dDocName;
      }
    }
    String file = getFilename();
    if (file == null) {
      return null;
    }
    int index = file.indexOf(PathUtils.POST_CONTENT_ID_STRING);
    if (index == -1) {
      return file;
    }
    // Assumes the filename begins with PRE_CONTENT_ID_STRING: it skips that many characters and
    // keeps the text up to the POST marker.
    return file.substring(PathUtils.PRE_CONTENT_ID_STRING.length(), index);
  }

  public Properties getMeta()
  {
    Properties p = new Properties();
    // Each original segment except the last becomes level0, level1 and so on. For the file
    // {"Projects","a.txt"} only level0 is set.
    for (int i = 0; (i < getOriginalPathSize()) && (i < this.m_refOriginal.length - 1); i++) {
      p.put("level" + i, getOriginalRealCollectionAt(i));
    }
    // Both branches set the same last-level entry. Since getOriginalPathSize equals the segment
    // count only when isFile() is false, each branch needs a non-file reference with at least one
    // segment.
    if ((isComplete()) && (!this.m_bForceIsFile) && (this.m_refOriginal.length <= getOriginalPathSize()) && (getOriginalRefSize() != 0))
    {
      p.put("level" + (getOriginalRefSize() - 1), getOriginalRealCollectionAt(getOriginalRefSize() - 1));
    }
    else if ((!isFile()) && (getOriginalRefSize() != 0))
    {
      p.put("level" + (getOriginalRefSize() - 1), getOriginalRealCollectionAt(getOriginalRefSize() - 1));
    }

    if (isFile()) {
      if (useOriginalName()) {
        String orig = null;
        if (this.m_pFileStructure != null)
          orig = (String)this.m_pFileStructure.get("dOriginalName");
        if (orig == null) {
          // For a file, getOriginalPathSize is the index of the last original segment, so this is
          // the filename the client used.
          orig = this.m_refOriginal[getOriginalPathSize()];
        }
        p.put("dOriginalName", orig);
      }
      if (doesContentExist()) {
        p.put("dDocName", getFileID());
      }
    }
    // Link data is copied only when isLink is present; dLinkID may be null, and Properties.put
    // throws NullPointerException on a null value.
    String strLink = getMeta("isLink");
    if (strLink != null) {
      p.put("isLink", strLink);
      p.put("dLinkID", getMeta("dLinkID"));
    }

    return p;
  }

  /**
   * Same as getMeta(), except that dOriginalName is read from the wrapped DataBinder instead of
   * the file structure.
   */
  public Properties getCoreWDMeta()
  {
    Properties p = new Properties();
    for (int i = 0; (i < getOriginalPathSize()) && (i < this.m_refOriginal.length - 1); i++) {
      p.put("level" + i, getOriginalRealCollectionAt(i));
    }
    if ((isComplete()) && (!this.m_bForceIsFile) && (this.m_refOriginal.length <= getOriginalPathSize()) && (getOriginalRefSize() != 0))
    {
      p.put("level" + (getOriginalRefSize() - 1), getOriginalRealCollectionAt(getOriginalRefSize() - 1));
    }
    else if ((!isFile()) && (getOriginalRefSize() != 0))
    {
      p.put("level" + (getOriginalRefSize() - 1), getOriginalRealCollectionAt(getOriginalRefSize() - 1));
    }

    if (isFile()) {
      if (useOriginalName()) {
        String orig = null;
        if (getData() != null)
          orig = getData().getLocal("dOriginalName");
        if (orig == null) {
          orig = this.m_refOriginal[getOriginalPathSize()];
        }
        p.put("dOriginalName", orig);
      }
      if (doesContentExist()) {
        p.put("dDocName", getFileID());
      }
    }
    String strLink = getMeta("isLink");
    if (strLink != null) {
      p.put("isLink", strLink);
      p.put("dLinkID", getMeta("dLinkID"));
    }

    return p;
  }

  public String getOriginalRef()
  {
    return this.m_strReference;
  }

  public void associate(String strFile)
  {
    // Keeps the current real folder and replaces only the last name.
    associate(strFile, getPath());
  }

  public void associate(String strFile, String path)
  {
    if (!useOriginalName()) {
      // Records the virtual-to-real mapping in the profile, so later references built from the
      // same virtual path resolve to the new real path.
      this.m_userProfile.setFileAssoc(getOriginalRef(), path + strFile, isFile());
    }
    if (isLocked())
    {
      // Builds a reference to the new location and ties it to this one; its file id then becomes
      // the new lock id.
      FoldersWDFileRef fr = new FoldersWDFileRef(this.m_userProfile, path + strFile, this.m_prePathFWD);
      fr.setDependant(this);
      try
      {
        // The current lock's id is read from this reference before updatePath runs below.
        updateLockId(fr.getFileID());
      } catch (ServiceException e) {
        // Lock-id failures are reported but do not stop the path update.
        Report.error(null, "!csCouldNotUpdateLockId", e);
      } catch (DataException e) {
        Report.error(null, "!csCouldNotUpdateLockId", e);
      }
    }

    updatePath(path + strFile);
  }

  public void associate(String strFile, Properties meta)
  {
    // The meta argument is not read; the file is associated directly under the root path.
    associate(strFile, "/");
  }

  public boolean isFile()
  {
    // Any one of the three sources is enough; none of them can turn a reference back into a
    // non-file.
    return (this.m_bForceIsFile) || (this.m_isFileFWD) || (super.isFile());
  }

  public int getPathSize()
  {
    if (!isFile()) {
      return this.m_ref.length;
    }
    return this.m_ref.length - 1;
  }

  public int getOriginalPathSize() {
    if (!isFile()) {
      return this.m_refOriginal.length;
    }
    return this.m_refOriginal.length - 1;
  }

  public int getOriginalRefSize()
  {
    return this.m_refOriginal.length;
  }

  public int getRefSize() {
    return this.m_ref.length;
  }

  public void setFileStructure(Properties fs)
  {
    // fs must be non-null, since it is read right after being stored.
    this.m_pFileStructure = fs;
    String strIsContent = (String)this.m_pFileStructure.get("isContent");
    // Boolean.valueOf accepts only "true" in any letter case; any other value leaves the flags
    // unchanged.
    if ((strIsContent != null) && 
      (Boolean.valueOf(strIsContent).booleanValue())) {
      setIsFile(true);
    }

    String strIsCollection = (String)this.m_pFileStructure.get("isCollection");
    if ((strIsCollection != null) && 
      (Boolean.valueOf(strIsCollection).booleanValue())) {
      this.m_bProvenCollection = true;
      // Also pushes the flag into the wrapped component object through its public field.
      setIsExistingCollection(true);
    }
  }

  public boolean useOriginalName()
  {
    // The explicit flag can only force true; when it is false, the file structure and then the
    // DataBinder decide, and the default is false.
    if (this.m_bUseOriginalName) {
      return true;
    }

    if ((this.m_pFileStructure != null) && (this.m_pFileStructure.getProperty("useOriginalName") != null)) {
      return Boolean.valueOf(this.m_pFileStructure.getProperty("useOriginalName")).booleanValue();
    }

    if ((getData() != null) && (getData().getLocal("useOriginalName") != null)) {
      return Boolean.valueOf(getData().getLocal("useOriginalName")).booleanValue();
    }

    return false;
  }

  public boolean isLink()
  {
    if ((getData() != null) && (getData().getLocal("isLink") != null)) {
      return Boolean.valueOf(getData().getLocal("isLink")).booleanValue();
    }
    return false;
  }

  public String getLinkID()
  {
    return getData() != null ? getData().getLocal("dLinkID") : null;
  }

  public String getCollectionID() {
    return getData() != null ? getData().getLocal("dCollectionID") : null;
  }

  public void useOriginalName(boolean b)
  {
    this.m_bUseOriginalName = b;
  }

  public void forceIsFile(boolean b)
  {
    this.m_bForceIsFile = b;
  }

  public void setIsFile(boolean b)
  {
    this.m_isFileFWD = b;
  }

  public void setDependant(FoldersWDFileRef fr)
  {
    // The dependant uses its original, unmapped segments, so later path and size calls work on the
    // client's path.
    this.m_ref = this.m_refOriginal;
    useOriginalName(fr.useOriginalName());
    if (fr.isFile()) {
      forceIsFile(true);
    }
    // If this is a folder and the related file sits deeper, the folder metadata is marked
    // incomplete.
    if ((!isFile()) && (fr.getPathSize() > getPathSize()))
      this.m_bCompleteMeta = false;
  }

  public boolean isComplete()
  {
    return this.m_bCompleteMeta;
  }

  public boolean isProvenCollection() {
    return this.m_bProvenCollection;
  }

  public String getPrePath()
  {
    return this.m_prePathFWD;
  }

  public boolean doesContentExist()
  {
    // Without a file structure, content is assumed to exist; with one, it needs a dDocName entry.
    if ((this.m_pFileStructure != null) && (this.m_pFileStructure.get("dDocName") == null)) {
      return false;
    }
    return true;
  }

  public boolean doesContentExist(long folderID, Workspace ws)
    throws DataException
  {
    // Matches primary, non-web-format documents in folder folderID whose original name equals the
    // last real segment, ignoring case. Revisions whose dReleaseState is 'O' are excluded.
    String query = "SELECT Documents.dID FROM Documents,DocMeta,Revisions  WHERE Documents.dID=Revisions.dID AND Documents.dID=DocMeta.dID AND dIsWebFormat=0 AND dIsPrimary<>0 AND ( ((DocMeta.xCollectionID=" + folderID + ")) AND " + " (upper(Documents.dOriginalName)=upper('" + StringUtils.createQuotableString(getLastRef()) + "')))" + " AND NOT dReleaseState='O'";
    ResultSet rs = ws.createResultSetSQL(query);
    // True when the query returns at least one row.
    return rs.first();
  }

  public boolean doesExist()
  {
    // A file reference always counts as existing; otherwise isContent or isCollection in the
    // metadata must read "true".
    if (isFile()) {
      return true;
    }
    String strFile = getMeta("isContent");
    String strCollection = getMeta("isCollection");
    if (strFile != null) {
      boolean isFile = Boolean.valueOf(strFile).booleanValue();
      if ((isFile) || 
        (isFile()))
      {
        return true;
      }
    }
    if (strCollection != null) {
      boolean isCollection = Boolean.valueOf(strCollection).booleanValue();
      if (isCollection) {
        return true;
      }
    }
    return false;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 97691 $";
  }
}
