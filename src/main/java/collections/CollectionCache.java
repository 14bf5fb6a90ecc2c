/*
 * Holds cached data for one collection: hashtables of children, content and links, the result sets
 * they came from, and a children-loaded flag. Each result-set getter returns a shallow clone
 * rewound to its first row, so every caller gets its own cursor over the stored rows. clone copies
 * only the children table, cloning each CollectionStructure, plus the loaded flag and the children
 * result set. In the copy the content and link tables start empty and their result sets are null.
 */
package collections;

import zendatra.data.DataResultSet;

import java.util.Enumeration;
import java.util.Hashtable;

class CollectionCache {
   Hashtable m_children = new Hashtable();   // values are CollectionStructure
   Hashtable m_content = new Hashtable();
   Hashtable m_collectionLinks = new Hashtable();
   Hashtable m_contentLinks = new Hashtable();

   DataResultSet m_rsChildren = null;
   DataResultSet m_rsContent = null;
   DataResultSet m_rsContentLinks = null;
   DataResultSet m_rsCollectionLinks = null;

   boolean m_bChildrenLoaded = false;
   boolean m_bLocked = false;
   static int m_count = 0;

   public CollectionCache() {
   }

   public synchronized Object clone() {
      CollectionCache cacheclone = new CollectionCache();

      cacheclone.m_bChildrenLoaded = m_bChildrenLoaded;

      Enumeration e = m_children.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         cacheclone.m_children.put(key, ((CollectionStructure)m_children.get(key)).clone());
      }

      if (m_rsChildren != null) {
         // The children result set is shared by reference, not copied; readers of either cache
         // still get separate cursors through getChildrenResultSet.
         cacheclone.m_rsChildren = m_rsChildren;
      }
      return cacheclone;
   }

   /**
    * Returns null for a result set that was never set. Otherwise it also moves the stored set to
    * its first row as a side effect of cloning.
    */
   public DataResultSet copyResultSet(DataResultSet rs) {
      if (rs == null) {
         return null;
      }

      rs.first();
      DataResultSet drs =rs.shallowClone();
      drs.first();
      return drs;
   }

   /**
    * The setters store the caller's table itself, so later changes the caller makes to it show up
    * in the cache.
    */
   public void setChildren(Hashtable children) {
      m_children = children;
   }

   public Hashtable getChildren() {
      return m_children;
   }

   public void setContent(Hashtable content) {
      m_content = content;
   }

   public Hashtable getContent() {
      return m_content;
   }

   public void setCollectionLinks(Hashtable collectionLinks) {
      m_collectionLinks = collectionLinks;
   }

   public Hashtable getCollectionLinks() {
      return m_collectionLinks;
   }

   public void setContentLinks(Hashtable contentLinks) {
      m_contentLinks = contentLinks;
   }

   public Hashtable getContentLinks() {
      return m_contentLinks;
   }

   public void setChildrenResultSet(DataResultSet rs) {
      m_rsChildren = rs;
   }

   /**
    * Synchronized so that one reader's rewind-and-clone on the stored result set cannot interleave
    * with another reader's.
    */
   public synchronized DataResultSet getChildrenResultSet() {
      return copyResultSet(m_rsChildren);
   }

   public void setContentResultSet(DataResultSet rs) {
      m_rsContent = rs;
   }

   public synchronized DataResultSet getContentResultSet() {
      return copyResultSet(m_rsContent);
   }

   public void setContentLinksResultSet(DataResultSet rs) {
      m_rsContentLinks = rs;
   }

   public synchronized DataResultSet getContentLinksResultSet() {
      return copyResultSet(m_rsContentLinks);
   }

   public void setCollectionLinksResultSet(DataResultSet rs) {
      m_rsCollectionLinks = rs;
   }

   public synchronized DataResultSet getCollectionLinksResultSet() {
      return copyResultSet(m_rsCollectionLinks);
   }

   public void setChildrenLoaded(boolean b) {
      m_bChildrenLoaded = b;
   }

   public boolean areChildrenLoaded() {
      return m_bChildrenLoaded;
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $");
   }
}
