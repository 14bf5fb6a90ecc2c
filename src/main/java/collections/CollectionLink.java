/*
 * Takes one link row from a result set and parses its link id, parent collection id, item id,
 * name, owner and type. Permission checks pass the stored row through the handler's addSecurity
 * and read the dRead, dWrite, dDelete or dAdmin column: any value other than "0" grants the right,
 * and the link's owner passes every check. The getSecureResultSet overloads differ only in which
 * flags come from CollectionSearchHandler settings.
 */
package collections;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.UserData;

public class CollectionLink {

   long m_nLinkID;
   long m_nParentID;
   String m_strName;
   String m_strOwner;
   long m_nItemID;
   int m_nType;
   DataResultSet m_rs;

   public CollectionLink(ResultSet rs) {
      // Every field is read from this row, and the same row is kept for the later security checks.
      m_rs = CollectionHelper.getRow(rs);

      // An id or type that is not a valid number makes the constructor throw
      // NumberFormatException.
      m_nLinkID = Long.valueOf(ResultSetUtils.getValue(m_rs, "dLinkID"));
      m_nParentID = Long.valueOf(ResultSetUtils.getValue(m_rs, "dLinkCollectionID"));
      m_nItemID = Long.valueOf(ResultSetUtils.getValue(m_rs, "dLinkItemID"));
      m_strName = ResultSetUtils.getValue(m_rs, "dLinkName");
      m_strOwner = ResultSetUtils.getValue(m_rs, "dLinkOwner");
      m_nType = Integer.valueOf(ResultSetUtils.getValue(m_rs, "dLinkType"));
   }

   public long getLinkID() {
      return m_nLinkID;
   }

   public long getParentID() {
      return m_nParentID;
   }

   public String getName() {
      return m_strName;
   }

   public long getItemID() {
      return m_nItemID;
   }

   public String getOwner() {
      return m_strOwner;
   }

   public int getType() {
      return m_nType;
   }

   public ResultSet getSecureResultSet(CollectionAdminHandler cd, boolean bSecure, boolean bReadOnly) {
      return cd.addSecurity(m_rs, bSecure, CollectionSearchHandler.isReleasedOnly(), bReadOnly);
   }

   public ResultSet getSecureResultSet(CollectionAdminHandler cd, boolean bSecure) {
      return cd.addSecurity(m_rs, bSecure, CollectionSearchHandler.isReleasedOnly(), CollectionSearchHandler.isCollectionSecurityReadOnly());
   }

   public ResultSet getSecureResultSet(CollectionAdminHandler cd) {
      return cd.addSecurity(m_rs, true, CollectionSearchHandler.isReleasedOnly(), CollectionSearchHandler.isCollectionSecurityReadOnly());
   }

   public boolean canRead(CollectionAdminHandler cd) {
      UserData ud = cd.getService().getUserData();
      ResultSet rs = getSecureResultSet(cd, false);
      // E.g. dRead "0" still returns true when dLinkOwner equals the current user's name.
      return !ResultSetUtils.getValue(rs, "dRead").equals("0") || ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name);
   }

   public boolean canWrite(CollectionAdminHandler cd) {
      UserData ud = cd.getService().getUserData();
      ResultSet rs = getSecureResultSet(cd, false);
      return !ResultSetUtils.getValue(rs, "dWrite").equals("0") || ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name);
   }

   public boolean canDelete(CollectionAdminHandler cd) {
      UserData ud = cd.getService().getUserData();
      // Unlike the other checks, delete passes read-only false explicitly instead of using the
      // global read-only setting.
      ResultSet rs = getSecureResultSet(cd, true, false);
      return !ResultSetUtils.getValue(rs, "dDelete").equals("0") || ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name);
   }

   public boolean canAdmin(CollectionAdminHandler cd) {
      UserData ud = cd.getService().getUserData();
      ResultSet rs = getSecureResultSet(cd, false);
      return !ResultSetUtils.getValue(rs, "dAdmin").equals("0") || ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name);
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 95125 $");
   }
}
