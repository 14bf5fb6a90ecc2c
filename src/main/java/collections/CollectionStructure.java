/*
 * Represents one folder in a tree stored in the collection and collection-meta tables, and
 * provides the operations to load, browse, create, move, rename, copy, delete and secure folders
 * and the links inside them. Instances are found and shared through three static lookup tables
 * keyed by id, GUID and mark, or through per-request tables when the handler reports caching off,
 * and each folder keeps its children, links and content result sets in a CollectionCache chosen by
 * handler and web view. A folder's own row is read into m_htSelf by forceSelfLoad or setSelf,
 * which set its name, flags, parent id, type, mark, id and GUID and register it in those tables.
 * Mutating methods write through the handler's workspace and then call refresh, which unregisters
 * the folder, marks its caches unloaded and broadcasts a Refresh event so other holders reload.
 * Permission checks run the folder's own row through the handler's security overrides and read the
 * dRead, dWrite, dDelete, dAdmin or dExists flag.
 */
package collections;

import daldatra.HelperUtils;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcComparator;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.utils.DeletesTableUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Folder node that also acts as an IdcComparator: compare orders two folders by name with
 * String.compareTo, which is case-sensitive, so "B" sorts before "a".
 */
public class CollectionStructure extends ClassTypeRegistration implements
		IdcComparator {

	/*
	 * Key into the m_content table: folder id plus the web view and
	 * released-only flags
	 */
	public class Type {

		private long m_id_type;
		private boolean m_isWebView;
		private boolean m_isReleasedOnly;

		public Type(long id, boolean isWebView, boolean isReleasedOnly) {
			m_id_type = id;
			m_isWebView = isWebView;
			m_isReleasedOnly = isReleasedOnly;
		}

		/**
		 * Casts without a type check, so this equals is meant only for other Type keys as used by
		 * m_content; two keys match when id, web-view flag and released-only flag all agree.
		 */
		public boolean equals(Object obj) {
			Type type = (Type) obj;
			return m_id_type == type.m_id_type
					&& m_isWebView == type.m_isWebView
					&& m_isReleasedOnly == type.m_isReleasedOnly;
		}

		/**
		 * Hashes by folder id alone, so the four flag combinations of one folder fall into the
		 * same bucket and equals tells them apart; the int cast keeps only the low 32 bits of the
		 * id.
		 */
		public int hashCode() {
			return (int) m_id_type;
		}
	}

	/**
	 * Process-wide lookup tables shared by every folder: decimal id string to folder, mark to
	 * folder (or the string "none" for a mark known to be absent), and uppercase GUID to folder.
	 * They are used only when CollectionAdminHandler.isCached() is true; otherwise getIDTable,
	 * getGUIDTable and getMarkTable hand out per-request tables.
	 */
	static final Hashtable m_htIDtoCol = new Hashtable();
	static final Hashtable m_htMarktoCol = new Hashtable();
	static final Hashtable m_htGUIDtoCol = new Hashtable();
	/**
	 * Live-instance counter: each constructor adds one and finalize subtracts one, so getNumActive
	 * reports instances not yet collected; it is static and shared by all folders.
	 */
	static long m_count = 0;
	/**
	 * Folder type codes stored in dCollectionType; code 2 has no constant here, yet getTypeName
	 * still maps it to DYNAMIC.
	 */
	static final int HIERARCHY_COLLECTION = 0;
	static final int LIST_COLLECTION = 1;
	static final int QUERY_BASED_COLLECTION = 3;
	static final int SYMBOLIC_LINK_COLLECTION = 4;
	static final int SYSTEM_COLLECTION = 5;
	/**
	 * Values of dLinkType: a link to a content item or a link to another folder; loadContentLinks
	 * and loadCollectionLinks each select one of them.
	 */
	static final int CONTENT_LINK = 0;
	static final int COLLECTION_LINK = 1;
	static final int NO_CONTENT = 1;
	static final int USE_ORIGINAL_NAME = 2;
	static final int DISABLED = 4;
	/**
	 * Passed as the id to forceChild to ask the handler for a newly allocated folder id instead of
	 * using the given one.
	 */
	public static final long NEW_FOLDER_ID = -2;
	/**
	 * Caches used only by hierarchy and system folders, one for web-view handlers and one for the
	 * rest (see getCache); other folder types keep their cache in the user handler's map.
	 */
	CollectionCache m_cc = new CollectionCache();
	CollectionCache m_ccWebView = new CollectionCache();
	String m_strName = "";
	/**
	 * Per-field MetaCompare criteria keyed by field name; getCriteria and generateProperties read
	 * it, and setType replaces it with an empty table when a hierarchy folder changes to another
	 * type.
	 */
	Properties m_pMeta = new Properties();
	/**
	 * Loaded parent object; it may be null while m_parentid still names the parent, in which case
	 * getParent resolves and stores it.
	 */
	CollectionStructure m_parent = null;
	/**
	 * Depth in the tree: constructors that take a parent set it to the parent's level plus one,
	 * and setType resets it to 0 when there is no loaded parent or the parent's type differs.
	 */
	int m_level = 0;
	/**
	 * Folder id; -1 is the root (getName then shows "/" when there is no parent) and also the id
	 * of a child that has not been saved.
	 */
	long m_id = -1;
	String m_strGUID = null;
	/**
	 * -1 when the folder row has no dParentCollectionID.
	 */
	long m_parentid = -1;
	int m_type = HIERARCHY_COLLECTION;
	boolean m_bQueriesContent = true;
	boolean m_bEnabled = true;
	boolean m_bInherit = false;
	/**
	 * Empty when the folder is unmarked; setMark keeps the mark table in step with this value.
	 */
	String m_strMark = "";
	/**
	 * The folder's row as properties, filled by setSelf; null until forceSelfLoad or setSelf runs,
	 * and getSelf loads it on demand.
	 */
	Properties m_htSelf = null;
	Vector m_columns = null;
	Vector m_columnscollections = null;
	Hashtable m_typeTable = null;
	/**
	 * Zero-row result set with the joined folder-table column layout, filled only on the oldest
	 * ancestor by getColMeta so the whole tree shares one copy.
	 */
	DataResultSet m_rsColMeta = null;
	Properties m_noMark = null;
	/**
	 * Set by setContent and cleared by refreshExWithoutEvents; getContentAsResultSet returns null
	 * while it is false.
	 */
	boolean m_bContentLoaded = false;
	static Hashtable m_fieldInfo = new Hashtable();
	boolean m_bChildManipulation = true;

	private void init_dbg() {
	}

	/**
	 * Used only by clone; it skips all setup except the instance count.
	 */
	private CollectionStructure() {
		init_dbg();
		m_count++;
	}

	/**
	 * Loads a saved folder by id: setID with bGlobal false stores the id without registering it,
	 * then forceSelfLoad reads the row and setSelf registers the folder through the public setID.
	 * The -1 level set here is replaced by 0 when forceSelfLoad ends in setType while m_parent is
	 * null.
	 */
	protected CollectionStructure(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		init_dbg();
		m_count++;
		setType(cd, HIERARCHY_COLLECTION);
		setLevel(-1);
		setID(cd, id, false);
		forceSelfLoad(cd);
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report
					.trace(
							"folderscache",
							" setcache CollectionStructure() init m_strName="
									+ m_strName + "  m_id=" + m_id
									+ "  m_cc= " + m_cc, null);
		}
	}

	/**
	 * Same as the id constructor but keyed by GUID: setGUID uppercases the value and, because
	 * m_strGUID is still null, skips the duplicate check; forceSelfLoad then queries by GUID
	 * instead of id.
	 */
	protected CollectionStructure(CollectionAdminHandler cd, String guid)
			throws ServiceException, DataException {
		init_dbg();
		m_count++;
		setType(cd, HIERARCHY_COLLECTION);
		setLevel(-1);
		setGUID(cd, guid, false);
		forceSelfLoad(cd);
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report
					.trace(
							"folderscache",
							" setcache CollectionStructure() init m_strName="
									+ m_strName + "  m_id=" + m_id
									+ "  m_cc= " + m_cc, null);
		}
	}

	/**
	 * Builds an unsaved, unregistered folder in memory: the id stays -1 and no database row is
	 * read.
	 */
	public CollectionStructure(CollectionAdminHandler cd, String strName,
			int type, int level) throws ServiceException, DataException {
		init_dbg();
		m_count++;
		setType(cd, type);
		setName(strName);
		setLevel(level);
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report
					.trace(
							"folderscache",
							" setcache CollectionStructure() init m_strName="
									+ m_strName + "  m_id=" + m_id
									+ "  m_cc= " + m_cc, null);
		}
	}

	/**
	 * Builds an unsaved child and adds it to the parent's children cache under strName at once;
	 * setType runs before m_parent is set, so its level reset is then replaced by the parent's
	 * level plus one.
	 */
	public CollectionStructure(CollectionAdminHandler cd, String strName,
			int type, CollectionStructure parent) throws ServiceException,
			DataException {
		init_dbg();
		m_count++;
		setType(cd, type);
		setName(strName);
		m_parent = parent;
		m_parent.setChild(cd, this);
		setLevel(parent.getLevel() + 1);
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report
					.trace(
							"folderscache",
							" setcache CollectionStructure() init m_strName="
									+ m_strName + "  m_id=" + m_id
									+ "  m_cc= " + m_cc, null);
		}
	}

	/**
	 * Builds a folder from the current row of rs; setSelf reads every field and registers the
	 * folder in the id, GUID and mark tables.
	 */
	public CollectionStructure(CollectionAdminHandler cd, ResultSet rs)
			throws ServiceException, DataException {
		init_dbg();
		m_count++;
		setSelf(cd, rs);
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report
					.trace(
							"folderscache",
							" setcache CollectionStructure() init m_strName="
									+ m_strName + "  m_id=" + m_id
									+ "  m_cc= " + m_cc, null);
		}
	}

	/**
	 * Balances the increment made in each constructor.
	 */
	protected void finalize() throws Throwable {
		m_count--;
		super.finalize();
	}

	/**
	 * Shallow copy: the clone shares m_pMeta, m_htSelf, the column vectors and the type table with
	 * this folder, gets fresh empty caches, and leaves m_parent null so getParent resolves it
	 * again from m_parentid; m_bChildManipulation and m_bValid return to their defaults.
	 */
	public synchronized Object clone() {
		CollectionStructure c = new CollectionStructure();
		c.m_strName = m_strName;
		c.m_pMeta = m_pMeta;
		c.m_level = m_level;
		c.m_id = m_id;
		c.m_strGUID = m_strGUID;
		c.m_parentid = m_parentid;
		c.m_type = m_type;
		c.m_bQueriesContent = m_bQueriesContent;
		c.m_bEnabled = m_bEnabled;
		c.m_bInherit = m_bInherit;
		c.m_strMark = m_strMark;
		c.m_htSelf = m_htSelf;
		c.m_columns = m_columns;
		c.m_columnscollections = m_columnscollections;
		c.m_typeTable = m_typeTable;
		c.m_rsColMeta = m_rsColMeta;
		c.m_noMark = m_noMark;
		c.m_bContentLoaded = m_bContentLoaded;
		return c;
	}

	public static long getNumActive() {
		return m_count;
	}

	/**
	 * Hierarchy and system folders use their own pair of caches, picked by whether the handler
	 * serves the web view.
	 */
	public CollectionCache getCache(CollectionAdminHandler cd) {
		if (getType() == HIERARCHY_COLLECTION
				|| getType() == SYSTEM_COLLECTION) {
			if (cd.isWebView()) {
				return m_ccWebView;
			} else {
				if (SystemUtils.isActiveTrace("folderscache")
						&& SystemUtils.m_verbose) {
					Report.trace("folderscache", "getCache() m_strName="
							+ m_strName + "  m_id=" + m_id + "  m_cc= " + m_cc,
							null);
				}
				return m_cc;
			}
		}
		// Other folder types keep their cache in the user handler's map keyed by this folder,
		// creating an empty CollectionCache the first time; cd must therefore be a
		// CollectionUserHandler here.
		CollectionCache cc = (CollectionCache) ((CollectionUserHandler) cd)
				.getCache().get(this);
		if (cc == null) {
			cc = new CollectionCache();
			((CollectionUserHandler) cd).getCache().put(this, cc);
		}
		return cc;
	}

	/**
	 * True for levels 0 and -1; setType gives level 0 to any folder whose parent object is not
	 * loaded, so such folders also pass this test.
	 */
	public boolean isRoot() throws ServiceException {
		return ((getLevel() == 0) || (getLevel() == -1));
	}

	/**
	 * Global means backed by a saved row: system folders never are, and neither is a folder that
	 * has a parent but still carries id -1, that is an unsaved child. The root, having no parent,
	 * counts as global.
	 */
	public boolean isGlobal(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if (getType() == SYSTEM_COLLECTION) {
			return false;
		}
		return !((getParent(cd) != null) && (getID() == -1));
	}

	/**
	 * Validates a proposed folder name against three environment-configured rules, setting a
	 * status reason before each ServiceException; CollectionSkipIllegalFolderValidation set in the
	 * request binder turns all checks off.
	 */
	public static void verifyTitle(CollectionAdminHandler cd, String title)
			throws ServiceException, DataException {
		if (HelperHandler.getBool(cd.getService().getBinder().getAllowMissing(
				"CollectionSkipIllegalFolderValidation"))) {
			return;
		}
		// check for illegal characters
		String badChars = SharedObjects
				.getEnvironmentValue("CollectionIllegalFolderCharacters");
		// Checks the configured characters from last to first and reports the first one found in
		// the title; for title "a:b" with ':' configured the status reason is
		// csCollectionInvalidCharacter:pos=1.
		int i = badChars.length();
		while (i > 0) {
			i--;
			int posOfFirstBadChar = title.indexOf(badChars.charAt(i));
			if (posOfFirstBadChar > -1) {
				cd.setStatusReason("csCollectionInvalidCharacter:pos="
						+ posOfFirstBadChar);
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csCollectionInvalidCharacter", null, new Character(
								badChars.charAt(i))));
			}
		}

		// name must not be too long
		int numExtraChars = title.length()
				- SharedObjects.getEnvironmentInt("dCollectionNameSize", 100);
		if (numExtraChars > 0) {
			cd.setStatusReason("csCollectionNameTooLong:" + title + ","
					+ numExtraChars);
			throw new ServiceException(LocaleUtils.encodeMessage(
					"csCollectionNameTooLong", null, title, new Integer(
							numExtraChars)));
		}

		// check for custom illegal folder name patterns
		i = 2;
		String illegalFolderPattern = SharedObjects
				.getEnvironmentValue("CollectionIllegalFolderPattern_1");
		while (illegalFolderPattern != null) {
			if (title.matches(illegalFolderPattern)) {
				// report exception if there is a match
				cd.setStatusReason("csCollectionIllegalPatternMatch:" + title
						+ "," + illegalFolderPattern);
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csCollectionIllegalPatternMatch", null, title,
						illegalFolderPattern));
			}
			illegalFolderPattern = SharedObjects
					.getEnvironmentValue("CollectionIllegalFolderPattern_"
							+ i++);
		}
	}

	/**
	 * Column names of the link table in a fixed order; getAllPossible, getColumns and getRealName
	 * build their column lists from these helpers.
	 */
	public static void addLinkSpecificMeta(Vector v) {
		v.addElement("dLinkID");
		v.addElement("dLinkName");
		v.addElement("dLinkType");
		v.addElement("dLinkCollectionID");
		v.addElement("dLinkItemID");
		v.addElement("dLinkCreateDate");
		v.addElement("dLinkOwner");
	}

	public static void addCollectionSpecificMeta(Vector v) {
		v.addElement("dCollectionID");
		v.addElement("dCollectionGUID");
		v.addElement("dParentCollectionID");
		v.addElement("dCollectionName");
		v.addElement("dCollectionType");
		v.addElement("dCollectionQueries");
		v.addElement("dCollectionEnabled");
		v.addElement("dCollectionInherit");
		v.addElement("dCollectionMark");
		v.addElement("dDependent");
		v.addElement("dChildManipulation");
		v.addElement("dCollectionOwner");
		v.addElement("dLastModifiedDate");
	}

	/**
	 * Standard document columns; within this class only getRealName uses this list.
	 */
	public static void addStandardMeta(Vector v) {
		v.addElement("dCreateDate");
		v.addElement("dInDate");
		v.addElement("dOutDate");
		v.addElement("dReleaseDate");
		v.addElement("dDocName");
		v.addElement("dDocType");
		v.addElement("dDocTitle");
		v.addElement("dDocAuthor");
		v.addElement("dRevLabel");
		v.addElement("dSecurityGroup");
		v.addElement("dDocAccount");
	}

	/**
	 * Maps a field name to its canonical spelling by a case-insensitive match against the
	 * standard, folder and link column lists; "DCOLLECTIONNAME" gives "dCollectionName", and an
	 * unknown name comes back unchanged.
	 */
	public static String getRealName(String name) {
		Vector v = new Vector();
		addStandardMeta(v);
		addCollectionSpecificMeta(v);
		addLinkSpecificMeta(v);
		for (int i = 0; i < v.size(); i++) {
			String defined = (String) v.elementAt(i);
			if (name.equalsIgnoreCase(defined)) {
				return defined;
			}
		}
		return name;
	}

	/**
	 * Computed once and cached: the folder and link columns are appended to the Vector returned by
	 * cd.getPossibleMeta, not to a new Vector.
	 */
	public Vector getColumns(CollectionAdminHandler cd)
			throws ServiceException {
		if (m_columns != null) {
			return m_columns;
		}
		m_columns = cd.getPossibleMeta();
		addCollectionSpecificMeta(m_columns);
		addLinkSpecificMeta(m_columns);
		return m_columns;
	}

	/**
	 * Column names of the joined folder tables plus the link columns, cached after the first
	 * success; on failure the cache is reset to null so the next call tries again, and null is
	 * returned.
	 */
	public Vector getCollectionPossibleMeta(CollectionAdminHandler cd) {
		if (m_columnscollections != null) {
			return m_columnscollections;
		}
		m_columnscollections = new Vector();
		ResultSet rs = null;
		try {
			rs = getColMeta(cd);
		} catch (Exception e) {
			e.printStackTrace();
			m_columnscollections = null;
			return null;
		}
		for (int i = 0; i < rs.getNumFields(); i++) {
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			m_columnscollections.addElement(fi.m_name);
		}
		addLinkSpecificMeta(m_columnscollections);
		return m_columnscollections;
	}

	/**
	 * Copies rs into a new DataResultSet through copyEx; cd is not used. Callers rely on it to get
	 * a DataResultSet they can reposition and store.
	 */
	public static ResultSet verifyColumns(CollectionAdminHandler cd,
			ResultSet rs) throws DataException, ServiceException {
		DataResultSet drs = new DataResultSet();
		drs.copyEx(rs, 0, true);
		return drs;
	}

	/**
	 * True when getParent finds no parent, as for the root.
	 */
	public boolean isStatic(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if (getParent(cd) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the top of the tree: without a parent, a saved folder defers to the handler's root and
	 * an unsaved one returns itself; with a loaded parent it recurses upward; with only a parent
	 * id it goes to the handler's root, falling back to itself if there is none.
	 */
	public CollectionStructure getOldestAncestor(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (!hasParent()) {
			if (getID() != -1) {
				return ((CollectionUserHandler) cd).getRoot();
			}
			return this;
		} else if (isParentLoaded()) {
			CollectionStructure parent = getParent(cd).getOldestAncestor(cd);
			if (parent != null) {
				return parent;
			}
		}
		CollectionStructure root = ((CollectionUserHandler) cd).getRoot();
		if (root != null) {
			return root;
		}
		return this;
	}

	/**
	 * The 1=0 condition returns no rows, only the column layout of the joined folder tables; the
	 * result is stored on the oldest ancestor so every folder in the tree shares it.
	 */
	public ResultSet getColMeta(CollectionAdminHandler cd)
			throws DataException, ServiceException {
		CollectionStructure oldest = getOldestAncestor(cd);
		if (oldest.m_rsColMeta == null) {
			oldest.m_rsColMeta = new DataResultSet();
			String query = "SELECT * from " + cd.getCollectionTableName() + ","
					+ cd.getCollectionMetaTableName() + " WHERE "
					+ cd.getCollectionTableName() + ".dCollectionID="
					+ cd.getCollectionMetaTableName() + ".dCollectionID AND 1=0";
			oldest.m_rsColMeta.copyEx(verifyColumns(cd,
					cd.getResultSetSQL(query)), 0, true);
		}
		return oldest.m_rsColMeta;
	}

	/**
	 * The static mark table is used only when global caching and marked-folder caching are both
	 * on; otherwise a per-request table is used, which starts empty for each request.
	 */
	public Hashtable getMarkTable(CollectionAdminHandler cd) {
		if (CollectionAdminHandler.isCached() && cd.areMarkedFoldersCached()) {
			return m_htMarktoCol;
		} else {
			return getMarktoColCur(cd);
		}
	}

	/**
	 * True when either the parent object or the parent id is known; nothing is loaded.
	 */
	public boolean hasParent() {
		return (m_parent != null) || (m_parentid != -1);
	}

	public Hashtable getIDTable(CollectionAdminHandler cd) {
		if (CollectionAdminHandler.isCached()) {
			return m_htIDtoCol;
		} else {
			return getIDtoColCur(cd);
		}
	}

	public Hashtable getGUIDTable(CollectionAdminHandler cd) {
		if (CollectionAdminHandler.isCached()) {
			return m_htGUIDtoCol;
		} else {
			return getGUIDtoColCur(cd);
		}
	}

	private Hashtable getIDtoColCur(CollectionAdminHandler cd) {
		return getRequestCachedObject(cd, "IDtoColCur");
	}

	private Hashtable getMarktoColCur(CollectionAdminHandler cd) {
		return getRequestCachedObject(cd, "MarktoColCur");
	}

	private Hashtable getGUIDtoColCur(CollectionAdminHandler cd) {
		return getRequestCachedObject(cd, "GUIDtoColCur");
	}

	/**
	 * Per-request tables live in the service's object cache under the given key and are created
	 * empty on first use, so they last only as long as that service object.
	 */
	private Hashtable getRequestCachedObject(CollectionAdminHandler cd,
			String key) {
		Hashtable ht = (Hashtable) cd.getService().getCachedObject(key);
		if (ht == null) {
			ht = new Hashtable();
			cd.getService().setCachedObject(key, ht);
		}
		return ht;
	}

	/**
	 * Throws a RuntimeException when another registered folder has the same path as col; entries
	 * with col's hash code are skipped, and an unsaved col is never compared at all.
	 */
	public void verifyUnique(CollectionAdminHandler cd, CollectionStructure col)
			throws ServiceException, DataException {
		Hashtable ht = getIDTable(cd);
		for (Enumeration e = ht.elements(); e.hasMoreElements();) {
			CollectionStructure stored = (CollectionStructure) e.nextElement();
			if ((col.hashCode() == stored.hashCode()))
				continue;
			if (col.getID() == -1)
				continue;
			if (pathsAreEqual(cd, col, stored)) {
				throw new RuntimeException("Equals Paths");
			}
		}
	}

	/**
	 * Two folders match when they share a saved id, or when their names are equal at each level up
	 * to a pair of roots; a parent present on only one side means different paths. For A/B
	 * compared with another A/B under the same root, the recursion reaches the two roots and
	 * returns true.
	 */
	public boolean pathsAreEqual(CollectionAdminHandler cd,
			CollectionStructure col1, CollectionStructure col2)
			throws ServiceException, DataException {
		if ((col1.getID() != -1) && (col1.getID() == col2.getID())) {
			return true;
		}
		if (col1.getName().equals(col2.getName())) {
			CollectionStructure p1 = col1.getParent(cd);
			CollectionStructure p2 = col2.getParent(cd);
			if ((p1 == null) && (p2 != null)) {
				return false;
			}
			if ((p1 != null) && (p2 == null)) {
				return false;
			}
			if ((p1 == null) && (p2 == null)) {
				return true;
			}
			return pathsAreEqual(cd, p1, p2);
		} else {
			return false;
		}
	}

	/**
	 * Resolves an id without touching the database: -1 is the handler's root, this folder's own id
	 * is itself, and anything else comes from the id table by its decimal string, or null.
	 */
	public CollectionStructure getByIDIfExists(CollectionAdminHandler cd,
			long id) throws ServiceException, DataException {
		if (id == -1) {
			return ((CollectionUserHandler) cd).getRoot();
		}
		if (id == getID()) {
			return this;
		}
		Hashtable table = getIDTable(cd);
		CollectionStructure col = (CollectionStructure) table.get(String
				.valueOf(id));
		return col;
	}

	/**
	 * Same lookup by GUID; a null GUID means the root. The GUID is used as given, so callers pass
	 * it uppercased, as getByGUID does.
	 */
	public CollectionStructure getByGUIDIfExists(CollectionAdminHandler cd,
			String guid) throws ServiceException, DataException {
		if (guid == null) {
			return ((CollectionUserHandler) cd).getRoot();
		}
		if (guid.equals(getGUID())) {
			return this;
		}
		Hashtable table = getGUIDTable(cd);
		return (CollectionStructure) table.get(guid);
	}

	public CollectionStructure getByIDAsString(CollectionAdminHandler cd,
			String id) throws ServiceException, DataException {
		return getByID(cd, Long.parseLong(id));
	}

	/**
	 * Falls back to loading the folder row when the id is not registered; the new instance
	 * registers itself through setSelf, so the next call finds it in the table.
	 */
	public CollectionStructure getByID(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		CollectionStructure col = getByIDIfExists(cd, id);
		if (col != null)
			return col;
		col = new CollectionStructure(cd, id);
		return col;
	}

	/**
	 * GUIDs are stored uppercase by setGUID, so the lookup key is uppercased first.
	 */
	public CollectionStructure getByGUID(CollectionAdminHandler cd, String guid)
			throws ServiceException, DataException {
		guid = guid.toUpperCase();
		CollectionStructure col = getByGUIDIfExists(cd, guid);
		if (col != null)
			return col;
		col = new CollectionStructure(cd, guid);
		return col;
	}

	/**
	 * Looks a marked folder up in the mark table, which also holds the string "none" for marks
	 * known to be absent so repeated misses do not query again; on a miss it queries by
	 * dCollectionMark, builds the folder from the first row and records it.
	 */
	public CollectionStructure getMarked(CollectionAdminHandler cd, String mark)
			throws ServiceException, DataException {
		Hashtable table = getMarkTable(cd);
		Object obj = table.get(mark);
		if ((obj != null) && (obj.equals("none"))) {
			return null;
		}
		CollectionStructure col = (CollectionStructure) obj;
		if (col == null) {
			String query = "SELECT * FROM " + cd.getCollectionTableName()
					+ ", " + cd.getCollectionMetaTableName() + " WHERE "
					+ cd.getCollectionTableName() + ".dCollectionID="
					+ cd.getCollectionMetaTableName() + ".dCollectionID AND ";
			// The mark goes through StringUtils.createQuotableString before it is placed between
			// quotes.
			query += "dCollectionMark='" + StringUtils.createQuotableString(mark)
					+ "'";
			ResultSet rs = cd.getResultSetSQL(query);
			// Records "none" so later calls for this mark return null without a query.
			if ((rs == null) || (rs.first() == false)) {
				putMarkTable(table, mark, "none");
				return null;
			}
			rs = verifyColumns(cd, rs);
			col = new CollectionStructure(cd, rs);
			putMarkTable(table, mark, col);
		}
		return col;
	}

	/** set the mark for this folder and register it in the mark table **/
	public void setMark(CollectionAdminHandler cd, String mark)
			throws ServiceException, DataException {
		// Under the table's lock, the old mark is unregistered and the new one registered, so the
		// old mark no longer maps to this folder; an empty mark leaves the folder out of the
		// table.
		Hashtable table = getMarkTable(cd);
		synchronized (table) {
			if (m_strMark.length() != 0) {
				table.remove(m_strMark);
			}
			m_strMark = mark;
			if (m_strMark.length() != 0) {
				putMarkTable(table, mark, this);
			}
		}

		// Marking a folder QUERY ROOT publishes its enabled flag as CollectionQueryFoldersEnabled,
		// "1" or "0".
		if (mark.equals("QUERY ROOT")) {
			SharedObjects.putEnvironmentValue("CollectionQueryFoldersEnabled",
					m_bEnabled ? "1" : "0");
		}
	}

	/**
	 * The entry is stored before the size check, so the entry that crosses the limit is kept; only
	 * the environment flag changes.
	 */
	private void putMarkTable(Hashtable table, String key, Object o) {
		table.put(key, o);
		// turn off the marked folder cache once it holds more than 3000 entries
		if (table.size() > 3000) {
			SharedObjects.putEnvironmentValue("CollectionUseMarkedFolderCache",
					"false");
		}
	}

	/**
	 * These security wrappers delegate to the user handler; cd must be a CollectionUserHandler or
	 * the cast fails.
	 */
	public ResultSet addContentSecurity(CollectionAdminHandler cd, ResultSet rs)
			throws ServiceException {
		return ((CollectionUserHandler) cd).addContentSecurity(rs);
	}

	public ResultSet addSecurity(CollectionAdminHandler cd, ResultSet rs)
			throws ServiceException {
		// Uses the global folder-security and read-only settings of CollectionAdminHandler.
		return ((CollectionUserHandler) cd).addSecurityFolderOverrides(rs,
				CollectionAdminHandler.doFolderSecurity(),
				CollectionAdminHandler.isCollectionSecurityReadOnly());
	}

	public ResultSet addSecurity(CollectionAdminHandler cd, boolean bSecurity,
			ResultSet rs, boolean bReadOnly) throws ServiceException {
		return ((CollectionUserHandler) cd).addSecurityFolderOverrides(rs,
				bSecurity, bReadOnly);
	}

	public ResultSet addSecurity(CollectionAdminHandler cd, boolean bSecurity,
			ResultSet rs) throws ServiceException {
		return ((CollectionUserHandler) cd).addSecurityFolderOverrides(rs,
				bSecurity, CollectionUserHandler.isCollectionSecurityReadOnly());
	}

	/**
	 * Wraps the result set with a computed isLink column: "1" when the row's dLinkName is
	 * non-empty, "0" otherwise, so link rows can be told apart from folder or content rows in one
	 * listing.
	 */
	public ResultSet addLink(CollectionAdminHandler cd, ResultSet theRs)
			throws ServiceException {
		ResultSetWrapper rsw = new ResultSetWrapper(theRs);
		Column c = new Column("isLink") {
			public String getStringValue(ResultSet rs, int row) {
				String name = ResultSetUtils.getValue(rs, "dLinkName");
				return (name != null && name.length() > 0) ? "1" : "0";
			}
		};
		rsw.addColumn(c);
		return rsw;
	}

	/** adds extra security, isLink columns **/
	public ResultSet setExtraColumns(CollectionAdminHandler cd, ResultSet rs)
			throws ServiceException {
		return addSecurity(cd, addLink(cd, rs));
	}

	/**
	 * Runs QcollectionMarked with no parameters, then adds the security and isLink columns and
	 * copies the result.
	 */
	public ResultSet getAllMarkedCollectionsAsResultSet(
			CollectionAdminHandler cd) throws ServiceException, DataException {
		ResultSet rs = cd.getWorkspace().createResultSet("QcollectionMarked",
				new PropParameters(new Properties()));
		return verifyColumns(cd, setExtraColumns(cd, rs));
	}

	/**
	 * Builds one folder per marked row; the do/while starts on the current row, and each
	 * constructor registers its folder in the lookup tables.
	 */
	public Vector getAllMarkedCollections(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		Vector v = new Vector();
		ResultSet rs = getAllMarkedCollectionsAsResultSet(cd);
		if ((rs != null) && (!rs.isEmpty())) {
			do {
				CollectionStructure col = new CollectionStructure(cd, rs);
				v.addElement(col);
			} while (rs.next());
		}
		return v;
	}

	public String getMark() {
		return m_strMark;
	}

	/**
	 * Content is keyed by file name, so adding a second item with the same name replaces the
	 * first.
	 */
	public void addContent(CollectionAdminHandler cd, CollectionContent con) {
		getContentCache(cd).put(con.getFilename(), con);
	}

	public Hashtable getContentCache(CollectionAdminHandler cd) {
		return getCache(cd).getContent();
	}

	public Hashtable getChildrenCache(CollectionAdminHandler cd) {
		return getCache(cd).getChildren();
	}

	/**
	 * Ensures folder links are loaded and returns a non-null table; for non-hierarchy folders
	 * loadCollectionLinks adds nothing, so an empty table is installed instead.
	 */
	public Hashtable getCollectionLinksCache(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		loadChildren(cd);
		ResultSet rs = getCache(cd).getCollectionLinksResultSet();
		if (rs == null) {
			loadCollectionLinks(cd);
			Hashtable ht = getCache(cd).getCollectionLinks();
			if (ht == null) {
				ht = new Hashtable();
				getCache(cd).setCollectionLinks(ht);
			}
		}
		return getCache(cd).getCollectionLinks();
	}

	/**
	 * Same pattern for content links; an empty table is installed when loading leaves none, so
	 * callers can iterate without a null check.
	 */
	public Hashtable getContentLinksCache(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		loadChildren(cd);
		ResultSet rs = getCache(cd).getContentResultSet();
		if (rs == null) {
			loadContentLinks(cd);
			Hashtable ht = getCache(cd).getContentLinks();
			if (ht == null) {
				ht = new Hashtable();
				getCache(cd).setContentLinks(ht);
			}
		}
		return getCache(cd).getContentLinks();
	}

	public CollectionContent getContent(CollectionAdminHandler cd, String str) {
		return (CollectionContent) getContentCache(cd).get(str);
	}

	/**
	 * Returns the cached content links, loading them on first use; for non-hierarchy folders
	 * loadContentLinks adds nothing, so the result can be null.
	 */
	public DataResultSet getContentLinksAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		getCache(cd);
		DataResultSet rs = getCache(cd).getContentLinksResultSet();
		if (rs == null) {
			loadContentLinks(cd);
			rs = getCache(cd).getContentLinksResultSet();
		}
		return rs;
	}

	/**
	 * Loads children first, which also loads folder links, then returns the cached link rows,
	 * loading them again if a refresh cleared them; null for non-hierarchy folders.
	 */
	public DataResultSet getCollectionLinksAsResultSet(
			CollectionAdminHandler cd) throws ServiceException, DataException {
		loadChildren(cd);
		CollectionCache cc = getCache(cd);
		DataResultSet rs = cc.getCollectionLinksResultSet();
		if (rs == null) {
			loadCollectionLinks(cd);
			rs = getCache(cd).getCollectionLinksResultSet();
		}
		return rs;
	}

	/**
	 * Content links come first and folder links are appended, then the security and isLink columns
	 * are added and the result copied.
	 */
	public ResultSet getLinksAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		ResultSetWrapper rsw = new ResultSetWrapper(
				getContentLinksAsResultSet(cd));
		rsw.appendResultSet(getCollectionLinksAsResultSet(cd));
		return verifyColumns(cd, setExtraColumns(cd, rsw));
	}

	/**
	 * -1 when there is no parent; this may load the parent through getParent.
	 */
	public long getParentID(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		CollectionStructure parent = getParent(cd);
		if (parent == null) {
			return -1;
		}
		return parent.getID();
	}

	public int getType() {
		return m_type;
	}

	/**
	 * Unknown codes give an empty string.
	 */
	public String getTypeName() {
		switch (m_type) {
		case HIERARCHY_COLLECTION:
			return "HIERARCHY";
		case LIST_COLLECTION:
			return "LIST";
		case QUERY_BASED_COLLECTION:
			return "QUERY";
		case SYMBOLIC_LINK_COLLECTION:
			return "SYMBOLICLINK";
		case SYSTEM_COLLECTION:
			return "SYSTEM";
		case 2:
			return "DYNAMIC";
		default:
			return "";
		}
	}

	/**
	 * Leaving the hierarchy type discards m_pMeta. The level is reset to 0 when there is no loaded
	 * parent or the parent has another type; the type comparison goes through getParent.
	 */
	protected void setType(CollectionAdminHandler cd, int type)
			throws ServiceException, DataException {
		if ((m_type != type) && (m_type == HIERARCHY_COLLECTION)) {
			m_pMeta = new Properties();
		}
		m_type = type;
		if ((m_parent == null) || !isSameTypeAsParent(cd))
			setLevel(0);
	}

	/**
	 * Used to determine what string should be displayed for the name; true
	 * for hierarchy and system folders
	 */
	public boolean useOriginalName() {
		if (getType() == HIERARCHY_COLLECTION
				|| getType() == SYSTEM_COLLECTION) {
			return true;
		}
		return false;
	}

	public void setQueriesContent(boolean content) {
		m_bQueriesContent = content;
	}

	public boolean getQueriesContent() {
		return m_bQueriesContent;
	}

	public void setEnable(boolean bEnabled) throws ServiceException {
		m_bEnabled = bEnabled;
	}

	public boolean getEnable() {
		return m_bEnabled;
	}

	/**
	 * The requested value is honored only when CollectionDynamicInherit is true; otherwise
	 * inheritance stays off, so getSelf does not merge parent values.
	 */
	public void setInherit(boolean bInherit) throws ServiceException {
		if (HelperHandler.getBool(SharedObjects
				.getEnvironmentValue("CollectionDynamicInherit"), false)) {
			m_bInherit = bInherit;
		} else {
			m_bInherit = false;
		}
	}

	public boolean getInherit() {
		return m_bInherit;
	}

	public void setChildManipulation(boolean bChildManipulation)
			throws ServiceException {
		m_bChildManipulation = bChildManipulation;
	}

	public boolean getChildManipulation() {
		return m_bChildManipulation;
	}

	/**
	 * True when there is no parent.
	 */
	public boolean isSameTypeAsParent(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (getParent(cd) == null)
			return true;
		return getParent(cd).getType() == getType();
	}

	/**
	 * Walks only loaded parent objects, so it does not reach ancestors known only by id.
	 */
	public boolean hasAncestorOfType(int type) throws ServiceException {
		if (getType() == type) {
			return true;
		}
		if (m_parent != null) {
			return m_parent.hasAncestorOfType(type);
		}
		return false;
	}

	/**
	 * Registers the folder under the id and records the id as an integer MetaCompare on the
	 * handler's hierarchy field, which getCriteria can then emit for this folder.
	 */
	public void setID(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		setID(cd, id, true);
		MetaCompare compare = new MetaCompare(cd.getCollectionHierarchyMeta(),
				String.valueOf(getID()));
		compare.setInt();
		addMeta(compare);
	}

	/**
	 * Stores the id and, when bGlobal, registers the folder under its decimal string; a different
	 * folder already registered under the same id is replaced.
	 */
	public void setID(CollectionAdminHandler cd, long id, boolean bGlobal)
			throws ServiceException, DataException {
		m_id = id;
		if (bGlobal) {
			Hashtable table = getIDTable(cd);
			synchronized (table) {
				if (table != null) {
					// register this folder under its id unless it already is
					CollectionStructure col = (CollectionStructure) table
							.get(String.valueOf(id));
					if (col != this) {
						table.put(String.valueOf(id), this);
					}
				}
			}
		}
	}

	public void setGUID(CollectionAdminHandler cd, String guid)
			throws ServiceException, DataException {
		setGUID(cd, guid, true);
	}
	/* check if GUID already exists */
	public static void verifyGUIDDoesNotExist(CollectionAdminHandler cd,
			String guid) throws ServiceException, DataException {
			/* if it exists throw service exception */
			Properties p = new Properties();
			// Runs QcollectionByGUID; any row means the GUID is taken, which sets the StatusReason
			// and reports error code -17 through createServiceExceptionEx.
			p.put("dCollectionGUID", guid);
			ResultSet rs = cd.getWorkspace().createResultSet("QcollectionByGUID",
					new PropParameters(p));
			if (!rs.isEmpty()) {
				cd.getService().getBinder().putLocal(
						"StatusReason", "csCollectionGUIDAlreadyExists:"+guid);
				cd.getService().createServiceExceptionEx(null,
						LocaleUtils.encodeMessage("csCollectionGUIDAlreadyExists", null,guid), -17);
				}
	}

	/**
	 * GUIDs are kept uppercase. The duplicate check runs only when an existing GUID changes, not
	 * on first assignment, and registering under the new GUID does not remove the old key from the
	 * GUID table.
	 */
	public void setGUID(CollectionAdminHandler cd, String guid, boolean bGlobal)
			throws ServiceException, DataException {
		if (guid != null) {
			guid = guid.toUpperCase();
		}
		if (m_strGUID != null && !m_strGUID.equals(guid)) 
			verifyGUIDDoesNotExist(cd, guid);
		m_strGUID = guid;
		if (bGlobal) {
			Hashtable table = getGUIDTable(cd);
			synchronized (table) {
				if (table != null && guid != null) {
					table.put(guid, this);
				}
			}
		}
	}

	public long getID() {
		return m_id;
	}

	public String getGUID() {
		return m_strGUID;
	}

	/**
	 * Children are keyed by name, so a second child with the same name replaces the first in the
	 * cache.
	 */
	public void setChild(CollectionAdminHandler cd, CollectionStructure child)
			throws ServiceException {
		synchronized (getChildrenCache(cd)) {
			getChildrenCache(cd).put(child.getName(), child);
		}
	}

	public void removeChild(CollectionAdminHandler cd, String name)
			throws ServiceException {
		synchronized (getChildrenCache(cd)) {
			getChildrenCache(cd).remove(name);
		}
	}

	public Hashtable getChildren(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getChildren(cd, true);
	}

	/**
	 * With bLoad false, returns whatever is cached, loaded or not.
	 */
	public Hashtable getChildren(CollectionAdminHandler cd, boolean bLoad)
			throws ServiceException, DataException {
		if (bLoad) {
			loadChildren(cd);
		}
		return getChildrenCache(cd);
	}

	public boolean areChildrenLoaded(CollectionAdminHandler cd) {
		return getCache(cd).areChildrenLoaded();
	} 

	/**
	 * Scans folder links, then content links, comparing names without case; the first match in
	 * table order wins, so with two names differing only in case either may come back.
	 */
	public CollectionLink getLinkIgnoreCase(CollectionAdminHandler cd,
			String strName) throws ServiceException, DataException {
		Hashtable colhash = getCollectionLinksCache(cd);
		Hashtable conhash = getContentLinksCache(cd);
		if (colhash != null) {
			synchronized (colhash) {
				Enumeration e = colhash.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (key.equalsIgnoreCase(strName)) {
						return (CollectionLink) colhash.get(key);
						
					}
				}
			}
		}
		if (conhash != null) {
			synchronized (conhash) {
				Enumeration e = conhash.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (key.equalsIgnoreCase(strName)) {
						return (CollectionLink) conhash.get(key);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Linear scan by link id over folder links, then content links; null when neither holds it.
	 */
	public CollectionLink getLink(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		Hashtable colhash = getCollectionLinksCache(cd);
		Hashtable conhash = getContentLinksCache(cd);
		if (colhash != null) {
			synchronized (colhash) {
				Enumeration e = colhash.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					CollectionLink sc = (CollectionLink) colhash.get(key);
					if (sc.getLinkID() == id) {
						return sc;
					}
				}
			}
		}
		if (conhash != null) {
			synchronized (conhash) {
				Enumeration e = conhash.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					CollectionLink sc = (CollectionLink) conhash.get(key);
					if (sc.getLinkID() == id) {
						return sc;
					}
				}
			}
		}
		return null;
	}

	// looks a child up by name ignoring case: in the id cache, then in the
	// database, then among the loaded children and folder links
	public CollectionStructure getChildIgnoreCase(CollectionAdminHandler cd,
			String strName) throws ServiceException, DataException {
		// While children are not loaded, a hierarchy folder first scans every registered folder
		// for a child with this parent id and name; getParentID may load parents of the scanned
		// folders.
		if (!areChildrenLoaded(cd) && getType() == HIERARCHY_COLLECTION) {
			Hashtable table = getIDTable(cd);
			Enumeration e = table.keys();
			while (e.hasMoreElements()) {
				CollectionStructure col = (CollectionStructure) table.get(e
						.nextElement());
				if ((col != null) && (col.getParentID(cd) == this.getID())
						&& (col.getName().equalsIgnoreCase(strName))) {
					return col;
				}
			}
			// not in cache :
			// check if a folder with this name exists in the database
			Properties p = new Properties();
			// Then asks the database by parent id and name; the first column of the first row is
			// the child id.
			p.put("dCollectionName", strName);
			p.put("dCollectionID", String.valueOf(getID()));
			Parameters params = new PropParameters(p);
			ResultSet rs = cd.getWorkspace().createResultSet(
					cd.caseCorrected("QnameInCollection"), params);
			if (!rs.isEmpty() && (rs.first())) {
				long childId = Long.parseLong(rs.getStringValue(0));
				// The child is created in memory under this folder and its id is set directly, not
				// through setID, so it is not registered in the id table.
				CollectionStructure child = new CollectionStructure(cd,
						strName, HIERARCHY_COLLECTION, this);
				child.m_id = childId;
				return child;
			}
			// For a non-blank name, folder links are also tried by original name; the folder id is
			// taken from the fifth column.
			if (strName != null
					&& (!"".equals(strName != null ? strName.trim() : null))) {
				p.put("dOriginalName", strName);
				rs = cd.getWorkspace().createResultSet(
						cd.caseCorrected("QfolderLinksInCollectionByName"),
						params);
				if (!rs.isEmpty() && (rs.first())) {
					long childId = Long.parseLong(rs.getStringValue(4));
					CollectionStructure child = new CollectionStructure(cd,
							strName, HIERARCHY_COLLECTION, this);
					child.m_id = childId;
					return child;
				}
			}
			return null;
		}
		// With children loaded, names are compared without case; a child with id -1 or 0 is
		// returned as is, others are resolved through getByID so the registered instance is
		// returned.
		Hashtable h = getChildren(cd);
		synchronized (h) {
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.equalsIgnoreCase(strName)) {
					CollectionStructure col = (CollectionStructure) h.get(key);
					if (col.getID() == -1 || col.getID() == 0) {
						return col;
					} else {
						return getByID(cd, col.getID());
					}
				}
			}
		}
		// Falls back to folder links with a matching name and returns the linked folder, loading
		// it if needed.
		h = getCollectionLinksCache(cd);
		Enumeration e = h.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			CollectionLink sc = (CollectionLink) h.get(key);
			if (sc.getName().equalsIgnoreCase(strName)) {
				return getByID(cd, sc.getItemID());
			}
		}
		return null;
	}

	/**
	 * Exact-name lookup in the loaded children and in the folder links; the shortcut taken while
	 * children are unloaded still compares names without case.
	 */
	public CollectionStructure getChild(CollectionAdminHandler cd,
			String strName) throws ServiceException, DataException {
		if (!areChildrenLoaded(cd) && getType() == HIERARCHY_COLLECTION) {
			Hashtable table = getIDTable(cd);
			Enumeration e = table.keys();
			while (e.hasMoreElements()) {
				CollectionStructure col = (CollectionStructure) table.get(e
						.nextElement());
				if ((col != null) && (col.getParentID(cd) == this.getID())
						&& (col.getName().equalsIgnoreCase(strName))) {
					return col;
				}
			}
		}
		Hashtable h = getChildren(cd);
		synchronized (h) {
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.equals(strName)) {
					CollectionStructure col = (CollectionStructure) h.get(key);
					if (col.getID() == -1 || col.getID() == 0) {
						return col;
					} else {
						return getByID(cd, col.getID());
					}
				}
			}
		}
		h = getCollectionLinksCache(cd);
		Enumeration e = h.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			CollectionLink sc = (CollectionLink) h.get(key);
			if (sc.getName().equals(strName)) {
				return getByID(cd, sc.getItemID());
			}
		}
		return null;
	}

	/**
	 * Each child name followed by a newline; an empty string when there are none.
	 */
	public String getChildNames(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		String value = "";
		synchronized (getChildren(cd)) {
			Enumeration e = getChildren(cd).keys();
			while (e.hasMoreElements()) {
				CollectionStructure col = (CollectionStructure) getChildren(cd)
						.get(e.nextElement());
				value += col.getName() + "\n";
			}
		}
		return value;
	}

	public void addMeta(MetaCompare compare) {
		m_pMeta.put(compare.getName(), compare);
	}

	/**
	 * The parentless folder with id -1 is shown as "/".
	 */
	public String getName() {
		if (!hasParent() && getID() == -1)
			return "/";
		return m_strName;
	}

	public void setName(String name) {
		m_strName = name;
	}

	public Properties getAllMeta() {
		return m_pMeta;
	}

	/**
	 * Builds query criteria: hierarchy folders start from the parent's criteria, so entries
	 * accumulate down the tree and a child's entry for the same field replaces the parent's. For
	 * each defined MetaCompare it adds operator keys by kind and the field's own value when bAll
	 * is set or any comparison was added.
	 */
	public Properties getCriteria(CollectionAdminHandler cd, boolean bAll)
			throws ServiceException, DataException {
		Properties criteria;
		if ((getParent(cd) != null) && (getType() == HIERARCHY_COLLECTION)) {
			criteria = getParent(cd).getCriteria(cd, bAll);
		} else
			criteria = new Properties();
		Hashtable meta = getAllMeta();
		Enumeration e = meta.keys();
		while (e.hasMoreElements()) {
			boolean bCompare = false;
			String key = (String) e.nextElement();
			MetaCompare value = (MetaCompare) meta.get(key);
			if (!value.isUndefined()) {
				if (value.isText()) {
					String op = value.getOp();
					if ((op != null) && (value.getCompare() != null)) {
						bCompare = true;
						// For field F with operator o and comparison value c this adds opF=o and
						// compareF=c; int fields use compareLessF and compareGreaterF, date fields
						// compareBeforeF and compareAfterF.
						criteria.put("op" + key, op);
						criteria.put("compare" + key, value.getCompare());
					}
				}
				if (value.isInt()) {
					String less = value.getCompareLess();
					if (less != null) {
						bCompare = true;
						criteria.put("compareLess" + key, less);
					}
					String greater = value.getCompareGreater();
					if (greater != null) {
						bCompare = true;
						criteria.put("compareGreater" + key, greater);
					}
				}
				if (value.isDate()) {
					String before = value.getCompareBefore();
					if (before != null) {
						bCompare = true;
						criteria.put("compareBefore" + key, before);
					}
					String after = value.getCompareAfter();
					if (after != null) {
						bCompare = true;
						criteria.put("compareAfter" + key, value
								.getCompareAfter());
					}
				}
			}
			if (bAll || bCompare) {
				criteria.put(key, value.getValue());
			}
		}
		return criteria;
	}

	/**
	 * Debug dump: one line per folder with its meta, children indented one more space per level;
	 * loads children on the way.
	 */
	public String toString(CollectionAdminHandler cd, int indent)
			throws ServiceException, DataException {
		String str = "";
		for (int j = 0; j < indent; j++)
			str += " ";
		str += getName() + " " + getAllMeta() + "\n";
		synchronized (getChildren(cd)) {
			Enumeration e = getChildren(cd).keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				str += ((CollectionStructure) getChildren(cd).get(key)).toString(
						cd, indent + 1);
			}
		}
		return str;
	}

	public String toString() {
		return "CollectionStructure/id=" + m_id + "/name=" + m_strName
				+ ((m_strMark == null || m_strMark.length() <= 0) ? ""
						: "/mark=" + m_strMark);
	}

	public int getLevel() {
		return m_level;
	}

	public void setLevel(int level) {
		m_level = level;
	}

	/**
	 * Builds the key prefix used by generateProperties and loadQuery; the top folder at level 0
	 * with parent "" and index 0 gives "_0-0", and its third child at level 1 gives "_0-0_1-2".
	 */
	public String getID(String strParentID, int index) {
		return strParentID + "_" + getLevel() + "-" + index;
	}

	/**
	 * Serializes the folder and its subtree into flat properties: <id>-name, then for the i-th
	 * meta field <id>-i-meta, -value, -type and the comparison keys of that type; children follow
	 * under their own prefixes, indexed in table order.
	 */
	public void generateProperties(CollectionAdminHandler cd, Properties strings,
			String strParentID, int index) throws ServiceException, DataException {
		String id = getID(strParentID, index);
		Enumeration e = m_pMeta.keys();
		strings.put(id + "-name", getName());
		int i = 0;
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			strings.put(id + "-" + i + "-meta", key);
			MetaCompare value = (MetaCompare) m_pMeta.get(key);
			strings.put(id + "-" + i + "-value", value.getValue());
			if (!value.isUndefined()) {
				if (value.isText()) {
					strings.put(id + "-" + i + "-type", "text");
					if (value.getOp() != null) {
						strings.put(id + "-" + i + "-op", value.getOp());
					}
					if (value.getCompare() != null) {
						strings.put(id + "-" + i + "-compare", value
								.getCompare());
					}
				} else if (value.isInt()) {
					strings.put(id + "-" + i + "-type", "int");
					if (value.getCompareLess() != null) {
						strings.put(id + "-" + i + "-compareless", value
								.getCompareLess());
					}
					if (value.getCompareGreater() != null) {
						strings.put(id + "-" + i + "-comparegreater", value
								.getCompareGreater());
					}
				} else if (value.isDate()) {
					strings.put(id + "-" + i + "-type", "date");
					if (value.getCompareBefore() != null) {
						strings.put(id + "-" + i + "-comparebefore", value
								.getCompareBefore());
					}
					if (value.getCompareAfter() != null) {
						strings.put(id + "-" + i + "-compareafter", value
								.getCompareAfter());
					}
				}
			}
			i++;
		}
		Hashtable children = getChildren(cd);
		synchronized (children) {
			e = children.elements();
			int childIndex = 0;
			while (e.hasMoreElements()) {
				CollectionStructure col = (CollectionStructure) e.nextElement();
				col.generateProperties(cd, strings, id, childIndex);
				childIndex++;
			}
		}
	}

	public Properties generateProperties(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		Properties strings = new Properties();
		generateProperties(cd, strings, "", 0);
		return strings;
	}

	/**
	 * Rebuilds a query folder tree from properties written by generateProperties: meta entries are
	 * read for indexes 0, 1 and so on until a -meta key has no value, then each child name under
	 * <id>_<level+1>-i-name creates a query child that loads its own keys recursively.
	 */
	public void loadQuery(CollectionAdminHandler cd, String id, Properties qp)
			throws ServiceException, DataException {
		m_type = QUERY_BASED_COLLECTION;
		int metacount = 0;
		while (qp != null) {

			String meta = qp.getProperty(id + "-" + metacount + "-meta");
			if (meta == null) {
				break;
			}
			MetaCompare compare = new MetaCompare(meta, qp.getProperty(id + "-"
					+ metacount + "-value"));
			String type = qp.getProperty(id + "-" + metacount + "-type");
			if (type != null) {
				if (type.equals("text")) {
					String op = qp.getProperty(id + "-" + metacount + "-op");
					String compareValue = qp.getProperty(id + "-" + metacount
							+ "-compare");
					compare.setStringCompare(op, compareValue);
				}
				if (type.equals("int")) {
					String less = qp.getProperty(id + "-" + metacount
							+ "-compareless");
					String greater = qp.getProperty(id + "-" + metacount
							+ "-comparegreater");
					compare.setIntCompare(less, greater);
				}
				if (type.equals("date")) {
					String before = qp.getProperty(id + "-" + metacount
							+ "-comparebefore");
					String after = qp.getProperty(id + "-" + metacount
							+ "-compareafter");
					compare.setDateCompare(before, after);
				}
			}

			addMeta(compare);
			metacount++;
		}
		// the saved child folders: <id>_<level>-<index>-name, each loaded the same way
		getCache(cd).setChildrenLoaded(true);
		// The loaded flag set just above keeps a later loadChildren from replacing the children
		// created in this loop.
		for (int i = 0; qp != null; i++) {
			String name = qp.getProperty(id + "_" + (getLevel() + 1) + "-" + i + "-name");
			if (name == null) {
				return;
			}
			CollectionStructure child = new CollectionStructure(cd, name, QUERY_BASED_COLLECTION, this);
			child.loadQuery(cd, child.getID(id, i), qp);
		}
	}

	/**
	 * Loads the whole query tree from the handler's saved query properties, starting at level 0
	 * with prefix "_0-0".
	 */
	public void loadQuery(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		setLevel(0);
		loadQuery(cd, getID("", 0), cd.getQueryProperties());
	}

	/**
	 * Only broadcasts a RefreshAll event; this method clears nothing itself.
	 */
	public void refreshAll(CollectionUserHandler cd) {
		String[] values = { "RefreshAll" };
		EventManager.sendEvent("Refresh", new Event(values, cd));
	}

	/**
	 * Drops every cached folder: the id and GUID tables, the type cache, all hierarchy content and
	 * both local caches. The mark table is left as it is.
	 */
	public void refreshAllEx() {
		synchronized (m_htIDtoCol) {
			m_htIDtoCol.clear();
		}
		synchronized (m_htGUIDtoCol) {
			m_htGUIDtoCol.clear();
		}
		m_typeTable = null;
		synchronized (m_content) {
			m_content.clear();
		}
		m_cc = new CollectionCache();
		if (SystemUtils.isActiveTrace("folderscache") && SystemUtils.m_verbose) {
			Report.trace("folderscache", " setcache refreshAllEx() m_strName="
					+ m_strName + "  m_id=" + m_id + "  m_cc= " + m_cc, null);
		}
		m_ccWebView = new CollectionCache();
	}

	/**
	 * Clears local state first, then broadcasts RefreshSingle with this folder's id; the false
	 * argument is passed through to EventManager.
	 */
	public void refresh(CollectionUserHandler cd) throws ServiceException,
			DataException {
		refreshEx(cd);
		String[] values = { "RefreshSingle", String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values, cd), false);
	}

	public boolean isValid() {
		return m_bValid;
	}

	public void setValid(boolean bValid) {
		m_bValid = false; // never marks the folder valid again
	}

	/**
	 * Set to false by refreshExWithoutEvents; no method here sets it back to true, so a refreshed
	 * instance stays invalid and callers look the folder up again.
	 */
	boolean m_bValid = true;

	/**
	 * After the local reset, the parent re-registers and broadcasts a collections refresh, then
	 * the handler is told this folder was refreshed.
	 */
	public void refreshEx(CollectionUserHandler cd) throws ServiceException,
			DataException {
		refreshExWithoutEvents(cd);
		if (getParent(cd) != null)
			getParent(cd).refreshCollections(cd);
		cd.refreshed(this);
	}

	/**
	 * Unregisters the folder from the id, GUID and mark tables so the next lookup rebuilds it from
	 * the database, marks children unloaded in both local caches and drops the type cache and
	 * content flag. String.valueOf does not return null, so the id entry is removed on every call.
	 */
	public void refreshExWithoutEvents(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		m_bValid = false;
		Hashtable table = getIDTable(cd);
		synchronized (table) {
			String strID = String.valueOf(getID());
			if (strID != null) {
				table.remove(strID);
			}
		}
		table = getGUIDTable(cd);
		synchronized (table) {
			String strID = getGUID();
			if (strID != null) {
				table.remove(strID);
			}
		}
		table = getMarkTable(cd);
		synchronized (table) {
			String strMark = getMark();
			if (strMark != null) {
				table.remove(strMark);
			}
		}
		m_cc.setChildrenLoaded(false);
		m_ccWebView.setChildrenLoaded(false);
		m_typeTable = null;
		m_bContentLoaded = false;
	}

	/**
	 * Puts this instance back into the id and GUID tables and broadcasts RefreshContentSingle for
	 * its id.
	 */
	public void refreshContent(CollectionUserHandler cd)
			throws ServiceException, DataException {
		getIDTable(cd).put(String.valueOf(getID()), this);
		getGUIDTable(cd).put(getGUID(), this);
		String[] values = { "RefreshContentSingle", String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values, cd));
	}

	/**
	 * Hierarchy content lives in the static m_content table under four keys per folder, one for
	 * each web-view and released-only combination, so all four are removed; other types keep
	 * content in their cache.
	 */
	public void refreshContentEx(CollectionAdminHandler cd) {
		CollectionCache cc = getCache(cd);
		if (getType() == HIERARCHY_COLLECTION) {
			m_content.remove(new Type(getID(), true, true));
			m_content.remove(new Type(getID(), true, false));
			m_content.remove(new Type(getID(), false, true));
			m_content.remove(new Type(getID(), false, false));
		} else {
			cc.setContentResultSet(null);
		}
		cc.setContentLinks(null);
		cc.setContentLinksResultSet(null);
		((CollectionUserHandler) cd).refreshed(this);
	}

	/**
	 * Re-registers the folder; for the root (id -1) it instead clears the cached children rows of
	 * the shared root objects, plain and web view, so their listings are rebuilt. It then
	 * broadcasts RefreshCollectionsSingle.
	 */
	public void refreshCollections(CollectionUserHandler cd)
			throws ServiceException, DataException {
		long id = getID();
		if (id != -1) {
			getIDTable(cd).put(String.valueOf(getID()), this);
		} else {
			CollectionStructure root = (CollectionStructure) SharedObjects
					.getObject("collections", "rootCollection");
			if (root != null) {
				root.getCache(cd).m_rsChildren = null;
			}

			root = (CollectionStructure) SharedObjects.getObject("collections",
					"rootCollectionWebView");
			if (root != null) {
				root.getCache(cd).m_rsChildren = null;
			}
		}
		String strGUID = getGUID();
		if (strGUID != null) {
			getGUIDTable(cd).put(getGUID(), this);
		}
		String[] values = { "RefreshCollectionsSingle",
				String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values, cd));
	}

	public void refreshCollectionsEx(CollectionAdminHandler cd) {
		refreshCollectionsExWithoutEvents(cd);
		((CollectionUserHandler) cd).refreshed(this);
	}

	/**
	 * Clears children and folder-link data from the handler's cache and marks children unloaded in
	 * both local caches.
	 */
	public void refreshCollectionsExWithoutEvents(CollectionAdminHandler cd) {
		CollectionCache cc = getCache(cd);
		cc.setChildrenResultSet(null);
		cc.setCollectionLinks(null);
		cc.setCollectionLinksResultSet(null);
		m_cc.setChildrenLoaded(false);
		m_ccWebView.setChildrenLoaded(false);
	}

	/**
	 * Does nothing when CollectionAdminHandler.bEvent is false.
	 */
	public void refreshAllContent(CollectionUserHandler cd)
			throws ServiceException {
		String[] values = { "RefreshAllContent" };
		if (!CollectionAdminHandler.bEvent)
			return;
		EventManager.sendEvent("Refresh", new Event(values, cd));
	}

	/**
	 * Clears the content of every registered folder while holding the id table's lock, then
	 * notifies the handler once.
	 */
	public void refreshAllContentEx(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		Hashtable table = getIDTable(cd);
		synchronized (table) {
			Enumeration e = table.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				CollectionStructure col = (CollectionStructure) table.get(key);
				if (col != null) {
					col.refreshContentEx(cd);
				}
			}
		}
		((CollectionUserHandler) cd).refreshed(this);
	}

	/**
	 * Hierarchy folders only: reads QlinksInCollection, filters it with a ResultSetFilter on
	 * dRevClassID and dID using a binder with the content link type as the match and binders for
	 * dStatus EXPIRED and DELETE as non-matches, adds web URLs, decodes link names, and caches
	 * both the rows and a name-to-link table.
	 */
	public void loadContentLinks(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (m_type == HIERARCHY_COLLECTION) {
			Properties p = new Properties();
			p.put("dCollectionID", String.valueOf(getID()));
			ResultSet rs = cd.getWorkspace().createResultSet("QlinksInCollection",
					new PropParameters(p));
			ResultSetFilter filter = new ResultSetFilter(rs, "dRevClassID",
					"dID");
			DataBinder match = new DataBinder();
			match.putLocal("dLinkType", String.valueOf(CONTENT_LINK));
			DataBinder nomatch[] = { new DataBinder(), new DataBinder() };
			nomatch[0].putLocal("dStatus", "EXPIRED");
			nomatch[1].putLocal("dStatus", "DELETE");
			rs = filter.filter(match, nomatch);
			DataResultSet drs = new DataResultSet();
			DataResultSet displayableLinkNameResultSet = decodeExistingEncodedLinkNamesForDisplay((DataResultSet) verifyColumns(
					cd, CollectionServiceHandler.addWebUrl(rs, cd.getService())));
			drs.copyEx(displayableLinkNameResultSet, 0, true);
			getCache(cd).setContentLinksResultSet(drs);
			// Rewinds before building the table; rows with the same dLinkName collapse into the
			// last one.
			drs.first();
			if (!drs.isEmpty()) {
				Hashtable h = new Hashtable();
				do {
					h.put(ResultSetUtils.getValue(drs, "dLinkName"),
							new CollectionLink(drs));
				} while (drs.next());
				getCache(cd).setContentLinks(h);
			} else {
				getCache(cd).setContentLinks(new Hashtable());
			}
		}
	}

	/**
	 * Hierarchy folders only: joins this folder's folder-type links with the target folders' rows,
	 * decodes link names and caches the rows plus a name-to-link table, empty when there are none.
	 */
	public void loadCollectionLinks(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (m_type == HIERARCHY_COLLECTION) {
			String query = "SELECT * FROM "
					+ cd.getLinksTableName()
					+ ","
					+ cd.getCollectionTableName()
					+ ","
					+ cd.getCollectionMetaTableName()
					+ " WHERE "
					+ "dLinkCollectionID="
					+ getID()
					+ " AND "
					+ "dLinkType="
					+ COLLECTION_LINK
					+ " AND "
					+ "Links.dLinkItemID="
					+ cd.getCollectionTableName()
					+ ".dCollectionID AND "
					+ cd.getCollectionTableName()
					+ ".dCollectionID="
					+ cd.getCollectionMetaTableName()
					+ ".dCollectionID";
			DataResultSet drs = new DataResultSet();
			DataResultSet displayableLinkNameResultSet = decodeExistingEncodedLinkNamesForDisplay((DataResultSet) verifyColumns(
					cd, cd.getWorkspace().createResultSetSQL(query)));
			drs.copyEx(displayableLinkNameResultSet, 0, true);
			getCache(cd).setCollectionLinksResultSet(drs);
			drs.first();
			if (!drs.isEmpty()) {
				Hashtable h = new Hashtable();
				do {
					h.put(ResultSetUtils.getValue(drs, "dLinkName"),
							new CollectionLink(drs));
				} while (drs.next());
				getCache(cd).setCollectionLinks(h);
			} else {
				getCache(cd).setCollectionLinks(new Hashtable());
			}
		}
	}

	/**
	 * Per-instance object that serves as the monitor for loadChildren.
	 */
	protected int[] m_loadChildrenSync = { 0 };

	/**
	 * The loaded check and the load run under one lock, so two callers do not load the same
	 * folder's children at the same time. Folder links are loaded first and the children table is
	 * reset before the type-specific load; query folders load their tree only at the top and only
	 * when AllowFolders_gQueryFolders is true.
	 */
	public void loadChildren(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		synchronized (m_loadChildrenSync) {
			if (areChildrenLoaded(cd)) {
				return;
			}
			loadCollectionLinks(cd);
			getCache(cd).setChildren(new Hashtable());
			if (getType() == HIERARCHY_COLLECTION) {
				loadHierarchy(cd);
			} else if	(getType() == QUERY_BASED_COLLECTION && !hasParent() && SharedObjects.getEnvValueAsBoolean("AllowFolders_gQueryFolders", false)){
				loadQuery(cd);
			}
		}
	}

	private boolean isProjectRoot() {
		return getMark().equals("PROJECTS ROOT");
	}

	/**
	 * Reads the child rows of this folder (the root has its own query), merges in marked children,
	 * creates a child object per row, and caches the rows and the loaded flag.
	 */
	public void loadHierarchy(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		m_type = HIERARCHY_COLLECTION;
		PropParameters pp = null;
		ResultSet rs;
		if (getID() == -1) {
			Properties p = new Properties();
			pp = new PropParameters(p);
			rs = cd.getWorkspace().createResultSet("QcollectionRootChildren",
					pp);
		} else {
			Properties p = new Properties();
			p.put("dParentCollectionID", String.valueOf(getID()));
			pp = new PropParameters(p);
			rs = cd.getWorkspace().createResultSet("QcollectionChildren",
					pp);
		}

		// Only the PROJECTS ROOT folder caps its plain child query at getMaxMarkedFolderResults;
		// other folders pass 0 to copyEx.
		int maxRows = isProjectRoot() ? cd.getMaxMarkedFolderResults() : 0;
		DataResultSet drs = new DataResultSet();
		drs.copyEx(rs, maxRows, true);

		rs = drs;

		// consider marked folders in the resultset
		ResultSet rsMarked = cd.getWorkspace().createResultSet(
				getID() == -1 ? "QcollectionRootChildrenMarked"
						: "QcollectionChildrenMarked", pp);
		DataResultSet drsMarked = new DataResultSet();
		// Marked children are read with the same parameters and capped at
		// getMaxMarkedFolderResults before being merged into the plain rows.
		drsMarked.copyEx(rsMarked, cd.getMaxMarkedFolderResults(), true);

		// merge FoldersMarked query into the current resultset
		if (rs == null) {
			rs = drsMarked;
		} else {
			((DataResultSet) rs).mergeEx(null, drsMarked, false, cd
					.getMaxMarkedFolderResults());
		}

		if ((rs != null) && (!rs.isEmpty())) {
			DataResultSet rsChildren = new DataResultSet();
			rsChildren.copyEx(rs, 0, true);
			// Each child adds itself to this folder's children cache in its constructor, then
			// setSelf fills it from the current row and registers it in the lookup tables.
			do {
				CollectionStructure child = new CollectionStructure(cd,
						ResultSetUtils.getValue(rsChildren, "dCollectionName"),
						HIERARCHY_COLLECTION, this);
				child.setSelf(cd, rsChildren);
			} while (rsChildren.next());
			getCache(cd).setChildrenResultSet(rsChildren);
			getCache(cd).setChildrenLoaded(true);
		}
		// An empty merge still marks children as loaded with an empty result set, so loadChildren
		// does not query again.
		if (rs.isEmpty()) {
			getCache(cd).setChildrenResultSet(new DataResultSet());
			getCache(cd).setChildrenLoaded(true);
		}
		// The root also gets the System folder as a child, created after the database children.
		if (getID() == -1) {
			new CollectionSystemStructure(cd, "System", this);
		}
	}

	/**
	 * Marks as date in the binder each self field whose value is a java.util.Date; nothing happens
	 * before the self row is loaded.
	 */
	public void setFieldType(CollectionAdminHandler cd, DataBinder binder) {
		if (m_htSelf == null)
			return;
		Iterator it = m_htSelf.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object obj = m_htSelf.get(key);
			if (obj instanceof java.util.Date) {
				binder.setFieldType(key.toString(), "date");
			}
		}
	}

	public Properties getSelf(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getSelf(cd, true);
	}

	/**
	 * With inheritance on for both the call and the folder, starts from a copy of the parent's
	 * properties, themselves inherited, and lets this folder's localized values override them
	 * while skipping empty strings: a parent dDocAccount of "A" survives when this folder's value
	 * is "". Otherwise returns this folder's localized properties.
	 */
	public Properties getSelf(CollectionAdminHandler cd, boolean bInherit)
			throws ServiceException, DataException {
		if (m_htSelf == null) {
			forceSelfLoad(cd);
		}
		CollectionStructure parent = getParent(cd);
		if (bInherit && getInherit() && (parent != null)) {
			Properties parentprop = (Properties) parent.getSelf(cd).clone();
			Properties locself = cd.getLocalizedProperties(m_htSelf);
			Enumeration e = locself.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Object value = locself.get(key);
				if (value instanceof String) {
					if (((String) value).length() != 0) {
						parentprop.put(key, value);
					}
				} else {
					parentprop.put(key, value);
				}
			}
			return parentprop;
		} else {
			if (m_htSelf == null) {
				return new Properties();
			}
			return cd.getLocalizedProperties(m_htSelf);
		}
	}

	public ResultSet getSelfAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getSelfAsResultSet(cd, false);
	}

	/**
	 * Lock for m_htSelf, taken by setSelf and getSelfAsResultSet.
	 */
	protected int[] m_selfSync = { 0 };

	public ResultSet getSelfAsResultSet(CollectionAdminHandler cd,
			boolean bInherit) throws ServiceException, DataException {
		return getSelfAsResultSet(cd, bInherit, true);
	}

	/**
	 * With bInherit, returns the associated meta as a one-row result set padded with "" for every
	 * possible field so all columns exist; otherwise the localized self row, with the service date
	 * format set only in the user-locale case.
	 */
	public ResultSet getSelfAsResultSet(CollectionAdminHandler cd,
			boolean bInherit, boolean userLocale) throws ServiceException,
			DataException {
		synchronized (m_selfSync) {
			if (m_htSelf == null) {
				forceSelfLoad(cd);
			}
			if (bInherit) {
				Properties meta = getAssociatedMeta(cd, true);
				String[] fields = getAllPossible(cd);
				for (int i = 0; i < fields.length; i++) {
					if (meta.getProperty(fields[i]) == null) {
						meta.put(fields[i], "");
					}
				}
				ResultSet rs = CollectionHelper.getResultSet(meta);
				rs.setDateFormat(HelperHandler.getServiceDateFormat(cd.getService()));
				return rs;
			}
			ResultSet rs = null;
			if (userLocale) {
				rs = HelperHandler.getResultSet(HelperHandler
						.getLocalizedProperties(m_htSelf, cd.getService()));
				rs.setDateFormat(HelperHandler.getServiceDateFormat(cd.getService()));
			} else {
				rs = HelperHandler.getResultSet(HelperHandler
						.getLocalizedProperties(m_htSelf, cd.getService(),
								userLocale));
			}
			return rs;
		}
	}

	/**
	 * Reads the folder row into m_htSelf and derives all fields from it. No or "0"
	 * dCollectionInherit means no inheritance; "0" and "1" for dCollectionEnabled are read
	 * directly and other values through HelperHandler.getBool; an empty parent id clears the
	 * parent; an empty type means hierarchy. Id and GUID are set last, so the folder is registered
	 * only after its name, type and parent are set.
	 */
	public void setSelf(CollectionAdminHandler cd, ResultSet rs)
			throws ServiceException, DataException {
		synchronized (m_selfSync) {
			m_htSelf = HelperHandler.getProperties(rs);
			setName((String) m_htSelf.get("dCollectionName"));
			String dCollectionType = (String) m_htSelf.get("dCollectionType");
			String inherit = (String) m_htSelf.get("dCollectionInherit");
			if ((inherit == null) || inherit.equals("0")) {
				setInherit(false);
			} else {
				setInherit(true);
			}
			String content = (String) m_htSelf.get("dCollectionQueries");
			if (content.equals("0")) {
				setQueriesContent(false);
			} else {
				setQueriesContent(true);
			}
			String enable = (String) m_htSelf.get("dCollectionEnabled");
			if (enable.equals("0")) {
				setEnable(false);
			} else if (enable.equals("1")) {
				setEnable(true);
			} else {
				setEnable(HelperHandler.getBool((String) m_htSelf
						.get("dCollectionEnabled")));
			}
			String parentid = (String) m_htSelf.get("dParentCollectionID");
			if ((parentid != null) && (parentid.length() != 0)) {
				m_parentid = Long.valueOf(
						(String) m_htSelf.get("dParentCollectionID"))
						.longValue();
			} else {
				m_parentid = -1;
				m_parent = null;
			}
			if (dCollectionType.length() == 0) {
				setType(cd, CollectionStructure.HIERARCHY_COLLECTION);
			} else {
				setType(cd, Integer.valueOf(dCollectionType).intValue());
			}
			setMark(cd, (String) m_htSelf.get("dCollectionMark"));
			String manipulate = (String) m_htSelf.get("dChildManipulation");
			if ((manipulate != null) && (manipulate.equals("0"))) {
				setChildManipulation(false);
			} else {
				setChildManipulation(true);
			}
			String cid = (String) m_htSelf.get("dCollectionID");
			if (cid.length() == 0) {
				setID(cd, -1);
			} else {
				setID(cd, Long.valueOf(cid).longValue());
			}
			String cguid = (String) m_htSelf.get("dCollectionGUID");
			if ((cguid == null) || (cguid.length() == 0)) {
				setGUID(cd, null);
			} else {
				setGUID(cd, cguid);
			}
		}
	}

	/**
	 * Folder and link columns come first, then the handler's possible meta; with 13 folder and 7
	 * link columns, handler field k lands at index 20 + k.
	 */
	public String[] getAllPossible(CollectionAdminHandler cd)
			throws ServiceException {
		Vector v = cd.getPossibleMeta();
		Vector meta = new Vector();
		addCollectionSpecificMeta(meta);
		addLinkSpecificMeta(meta);
		String[] fields = new String[v.size() + meta.size()];
		for (int i = 0; i < meta.size(); i++) {
			fields[i] = (String) meta.elementAt(i);
		}
		for (int i = 0; i < v.size(); i++) {
			fields[i + meta.size()] = (String) v.elementAt(i);
		}
		return fields;
	}

	public ResultSet getAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getAsResultSet(cd, true);
	}

	public ResultSet getAsResultSet(CollectionAdminHandler cd, boolean bGetSecure)
			throws ServiceException, DataException {
		return getAsResultSet(cd, bGetSecure, false);
	}

	public ResultSet getAsResultSet(CollectionAdminHandler cd, boolean bGetSecure,
			boolean bInherit) throws ServiceException, DataException {
		return getAsResultSet(cd, bGetSecure, false, true);
	}

	/**
	 * A saved folder with a parent is read from its own row, copied and, with bGetSecure, given
	 * security and isLink columns. Otherwise, for the root, a system folder or an unsaved folder,
	 * a single row is built from the in-memory state with every possible column.
	 */
	public ResultSet getAsResultSet(CollectionAdminHandler cd,
			boolean bGetSecure, boolean bInherit, boolean userLocale)
			throws ServiceException, DataException {
		if ((isGlobal(cd)) && (getParent(cd) != null)) {
			ResultSet rs = null;
			if (getID() == -1) {
				String[] fields = getAllPossible(cd);
				rs = new DataResultSet(fields);
				rs.setDateFormat(cd.getDateFormat());
			} else {
				rs = getSelfAsResultSet(cd, bInherit, userLocale);
			}
			rs = verifyColumns(cd, rs);
			if (bGetSecure) {
				rs = setExtraColumns(cd, rs);
			}
			return rs;
		} else {
			String[] fields = getAllPossible(cd);
			DataResultSet rs = new DataResultSet(fields);
			rs.setDateFormat(cd.getDateFormat());
			rs.addRow(getRow(cd, rs).getVector());
			return verifyColumns(cd, rs);
		}
	}

	public CollectionLink getLinkByID(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		return getLinkByID(cd, id, true);
	}

	public CollectionLink getLinkByID(CollectionAdminHandler cd, long id,
			boolean bMustExist) throws ServiceException, DataException {
		DataBinder db = new DataBinder();
		db.putLocal("dLinkID", String.valueOf(id));
		db.putLocal("current", "true");
		Service s2 = HelperUtils.executeService("COLLECTION_SEARCH_CONTENT",
				cd.getService(), null, db, true, new String[] { "noSecurity" });
		ResultSet rs = s2.getBinder().getResultSet("content");
		if (rs == null || rs.isEmpty()) {
			// try again for collection link
			String query = "SELECT * FROM " + cd.getLinksTableName() + ","
					+ cd.getCollectionTableName() + ","
					+ cd.getCollectionMetaTableName() + " WHERE " + "dLinkType="
					+ COLLECTION_LINK + " AND "
					+ "Links.dLinkItemID="
					+ cd.getCollectionTableName() + ".dCollectionID AND "
					+ cd.getCollectionTableName() + ".dCollectionID="
					+ cd.getCollectionMetaTableName() + ".dCollectionID AND "
					+ "dLinkID=" + id;
			rs = cd.getResultSetSQL(query);
		}
		if ((rs != null) && (!rs.isEmpty())) {
			rs = verifyColumns(cd, rs);
			return new CollectionLink(rs);
		} else {
			if (bMustExist) {
				cd.setStatusReason("csCollectionLinkDoesNotExist");
				throw new ServiceException("!csCollectionLinkDoesNotExist");
			}
		}
		return null;
	}

	/**
	 * Runs DcontentOrphanLinks with no parameters.
	 */
	public static void forceReSyncLinks(Workspace ws) throws ServiceException,
			DataException {
		ws.execute("DcontentOrphanLinks", new PropParameters(new Properties()));
	}

	/**
	 * True when id names this folder or one of its ancestors; isAncestor walks up from this folder
	 * looking for ref.
	 */
	public boolean isAncestorByID(CollectionAdminHandler cd, long id)
			throws ServiceException, DataException {
		CollectionStructure ref = getByID(cd, id);
		if ((this != ref) && (!isAncestor(cd, ref)))
			return false;
		return true;
	}

	/**
	 * Inserts a link row after the write check; a folder link to this folder or one of its
	 * ancestors is refused. The name is decoded from XML escapes before insertion, the link id
	 * comes from the handler, and both a folder refresh and an all-content refresh are broadcast.
	 */
	public void forceLink(CollectionUserHandler cd, String name, int type,
			long nItemID, String owner) throws ServiceException, DataException {
		// bSecure is fixed at true, so the write check runs on every call.
		boolean bSecure = true;
		if (bSecure && !canWrite(cd)) {
			cd.setStatusReason("csCollectionUnableToCreateLink");
			throw new ServiceException("!csCollectionUnableToCreateLink");
		}

		if (type == COLLECTION_LINK) {
			if (isAncestorByID(cd, nItemID)) {
				cd.setStatusReason("csCollectionIsAncestorOfLink");
				throw new ServiceException("!csCollectionIsAncestorOfLink");
			}
		}

		String insert = "INSERT INTO " + cd.getLinksTableName()
				+ " (dLinkType, dLinkItemID, dLinkID, dLinkName, "
				+ "dLinkCollectionID, dLinkOwner, dLinkCreateDate) VALUES (";
		insert += type + ",";
		insert += nItemID + ",";
		insert += cd.getAvailableLinkID() + ",";
		insert += cd.getValueOfType("text", getUrlDecodedEscapeSequence(name)) + ",";
		insert += getID() + "," + cd.getValueOfType("text", owner);
		insert += "," + LocaleUtils.formatODBC(new Date());
		insert += ")";
		cd.getWorkspace().executeSQL(insert);
		refresh(cd);
		refreshAllContent(cd);
	}

	/**
	 * Deletes each cached folder link, then each content link, without raising on a refused link
	 * and without per-link refreshes; returns false if any was refused and refreshes once at the
	 * end.
	 */
	public boolean forceDeleteAllLinks(CollectionUserHandler cd)
			throws ServiceException, DataException {
		boolean bAll = true;
		Hashtable col = getCollectionLinksCache(cd);
		if (col != null) {
			synchronized (col) {
				Enumeration e = col.elements();
				while (e.hasMoreElements()) {
					CollectionLink link = (CollectionLink) e.nextElement();
					if (!forceDeleteLink(cd, link.getLinkID(), false, false)) {
						bAll = false;
					}
				}
			}
		}
		Hashtable con = getContentLinksCache(cd);
		if (con != null) {
			synchronized (con) {
				Enumeration e = con.elements();
				while (e.hasMoreElements()) {
					CollectionLink link = (CollectionLink) e.nextElement();
					if (!forceDeleteLink(cd, link.getLinkID(), false, false)) {
						bAll = false;
					}
				}
			}
		}
		refresh(cd);
		return bAll;
	}

	/**
	 * Deletes every content link, in any folder, that points at item id, then broadcasts a full
	 * refresh.
	 */
	public void forceDeleteContentLinksBySource(CollectionUserHandler cd, long id)
			throws ServiceException, DataException {
		String delete = "DELETE FROM " + cd.getLinksTableName()
				+ " WHERE dLinkType=" + CONTENT_LINK + " AND dLinkItemID=" + id;
		cd.getWorkspace().executeSQL(delete);
		refreshAll(cd);
	}

	/**
	 * Same for folder links that point at folder id.
	 */
	public void forceDeleteCollectionLinksBySource(CollectionUserHandler cd, long id)
			throws ServiceException, DataException {
		String delete = "DELETE FROM " + cd.getLinksTableName()
				+ " WHERE dLinkType=" + COLLECTION_LINK + " AND dLinkItemID="
				+ id;
		cd.getWorkspace().executeSQL(delete);
		refreshAll(cd);
	}

	public boolean forceDeleteLink(CollectionUserHandler cd, long id)
			throws ServiceException, DataException {
		return forceDeleteLink(cd, id, true, true);
	}

	/**
	 * Delete permission comes from the link's dDelete flag or from the current user owning the
	 * link. The row is deleted only when the secure row's dLinkID equals id; a refused delete
	 * throws when bError is set and returns false otherwise.
	 */
	public boolean forceDeleteLink(CollectionUserHandler cd, long id,
			boolean bError, boolean bRefresh) throws ServiceException,
			DataException {
		CollectionLink sc = getLink(cd, id);
		ResultSet rs = sc.getSecureResultSet(cd);
		boolean bDelete = HelperHandler.getBool(ResultSetUtils.getValue(rs,
				"dDelete"));
		if(!bDelete){
			String strUser = cd.getService().getUserData().m_name;
			if(strUser!=null && strUser.equals(ResultSetUtils.getValue(rs,"dLinkOwner"))){
				bDelete = true;
			}
		}
		if (Long.valueOf(ResultSetUtils.getValue(rs, "dLinkID")).longValue() == id) {
			if (!bDelete) {
				if (bError) {
					cd.setStatusReason("csCollectionUnableToDeleteLink");
					throw new ServiceException("!csCollectionUnableToDeleteLink");
				}
				return false;
			}
			String delete = "DELETE FROM " + cd.getLinksTableName()
					+ " WHERE dLinkID=" + ResultSetUtils.getValue(rs, "dLinkID");
			cd.getWorkspace().executeSQL(delete);
		}
		if (bRefresh) {
			refresh(cd);
			refreshAllContent(cd);
		}
		return true;
	}

	public void forceParentLink(CollectionUserHandler cd, CollectionLink sc)
			throws ServiceException, DataException {
		forceParentLink(cd, sc, this);
	}

	/**
	 * Moves a link under parent: a folder link may not be moved into its target or the target's
	 * subtree. Permission is modify access on the link's security row or ownership of the link,
	 * and both this folder and parent are refreshed.
	 */
	public void forceParentLink(CollectionUserHandler cd, CollectionLink sc,
			CollectionStructure parent) throws ServiceException, DataException {
		if (sc.getType() == COLLECTION_LINK) {
			if (parent.isAncestorByID(cd, sc.getItemID())) {
				cd.setStatusReason("csCollectionIsAncestorOfLink");
				throw new ServiceException("!csCollectionIsAncestorOfLink");
			}
		}
		ResultSet rs = sc.getSecureResultSet(cd);
		boolean bUpdate = hasModifyAccess(rs);
		if(!bUpdate){
			String strUser = cd.getService().getUserData().m_name;
			if(strUser!=null && strUser.equals(ResultSetUtils.getValue(rs,"dLinkOwner"))){
				bUpdate = true;
			}
		}
		if (bUpdate) {
			String update = "UPDATE " + cd.getLinksTableName()
					+ " SET dLinkCollectionID=" + parent.getID()
					+ " WHERE dLinkID=" + sc.getLinkID();
			cd.getWorkspace().executeSQL(update);
			refresh(cd);
			parent.refresh(cd);
		} else {
			cd.setStatusReason("csCollectionUnableToMoveLink");
			throw new ServiceException("!csCollectionUnableToMoveLink");
		}
	}

	/**
	 * Copies a link into this folder with the current user as owner; the title defaults to the
	 * source link's name.
	 */
	public void forceCopyLink(CollectionUserHandler cd, CollectionLink sc,
			String strTitle) throws ServiceException, DataException {
		boolean bSecure = true;
		if (bSecure && !canWrite(cd)) {
			cd.setStatusReason("csCollectionUnableToCopyLink");
			throw new ServiceException("!csCollectionUnableToCopyLink");
		}
		if (strTitle == null) {
			strTitle = sc.getName();
		}
		String strUser = cd.getService().getUserData().m_name;
		forceLink(cd, strTitle, sc.getType(), sc.getItemID(), strUser);
	}

	public void forceCopyLink(CollectionUserHandler cd, CollectionLink sc)
			throws ServiceException, DataException {
		forceCopyLink(cd, sc, null);
	}

	/**
	 * Renames a link under the same modify-or-owner rule; the title is written through
	 * getValueOfType("text", ...) without the XML decoding that forceLink applies.
	 */
	public void forceNameLink(CollectionUserHandler cd, CollectionLink sc,
			String title) throws ServiceException, DataException {
		ResultSet rs = sc.getSecureResultSet(cd);
		boolean bUpdate = hasModifyAccess(rs);
		if(!bUpdate){
			String strUser = cd.getService().getUserData().m_name;
			if(strUser!=null && strUser.equals(ResultSetUtils.getValue(rs,"dLinkOwner"))){
				bUpdate = true;
			}
		}
		if (bUpdate) {
			String update = "UPDATE " + cd.getLinksTableName()
					+ " SET dLinkName=" + cd.getValueOfType("text", title)
					+ " WHERE dLinkID=" + sc.getLinkID();
			cd.getWorkspace().executeSQL(update);
			refresh(cd);
		} else {
			cd.setStatusReason("csCollectionUnableToRenameLink");
			throw new ServiceException("!csCollectionUnableToRenameLink");
		}
	}

	/**
	 * Reads the folder row by GUID when one is set, otherwise by id. The root (id -1) has no row:
	 * after the id query has run it is set up as a hierarchy folder and registered. When no row is
	 * found, StatusReason names the id or GUID and error -16 is reported.
	 */
	public void forceSelfLoad(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		ResultSet rs = null;
		String guid = getGUID();
		if ((guid == null) || (guid.length() == 0)) {
			Properties p = new Properties();
			p.put("dCollectionID", String.valueOf(getID()));
			rs = cd.getWorkspace().createResultSet("QcollectionByID",
					new PropParameters(p));
			if (getID() == -1) {
				setType(cd, HIERARCHY_COLLECTION);
				setID(cd, -1);
				return;
			}
		} else {
			Properties p = new Properties();
			p.put("dCollectionGUID", guid);
			rs = cd.getWorkspace().createResultSet("QcollectionByGUID",
					new PropParameters(p));
		}
		rs = verifyColumns(cd, rs);
		if ((rs == null) || (rs.first() == false)) {
			String id = ((guid != null) && (guid.length() != 0)) ? "" + guid
					+ " (guid)" : " " + getID();
			cd.getService().getBinder().putLocal("StatusReason",
					"csCollectionUnableToLoad:" + id);
			cd.getService().createServiceExceptionEx(null,
					LocaleUtils.encodeMessage("csCollectionUnableToLoad", null, id), -16);
		}
		setSelf(cd, rs);
	}

	/**
	 * Creates a child folder's row and meta row, then returns the loaded child. In order: name
	 * check, write check on this folder, id choice, GUID uniqueness check, Icollection insert,
	 * meta-row insert, refresh, structurechangeafter filter, reload.
	 */
	protected CollectionStructure forceChild(CollectionUserHandler cd, Properties meta,
			String name, int type, GUID guid, boolean bSecure, String creator,
			long id) throws ServiceException, DataException {
		CollectionStructure.verifyTitle(cd, name);
		if (bSecure && !canWrite(cd)) {
			cd.reassessSecurity();
			cd.getService().createServiceExceptionEx(null,
					"!csCollectionUnableToCreateCollection", -20);
		}
		// Removed from meta so the flag is not written as a column; "1" marks an archive import.
		String isImportArchive = (String)meta.remove("isImportArchive");
		
		// NEW_FOLDER_ID asks the handler for a fresh id; an explicit id is handed to
		// adjustFoldersCounterIfNeeded unless this is an archive import.
		if (id == NEW_FOLDER_ID) {
			id = cd.getAvailableCollectionID();
		} else if (isImportArchive == null || !isImportArchive.equals("1")){
			// archive imports leave the folders id counter as it is
		cd.adjustFoldersCounterIfNeeded(id);
		}
		// A new GUID is generated when none is given, and its uniqueness is checked in the
		// database before the insert.
		if (guid == null) {
			guid = new GUID();
		}
		/* if it exists throw service exception */
			verifyGUIDDoesNotExist(cd, guid.toString());		
		Properties params = new Properties();
		params.putAll(meta);
		params.put("dCollectionID", String.valueOf(id));
		params.put("dCollectionGUID", guid.toString());
		params.put("dParentCollectionID", String.valueOf(getID()));
		params.put("dCollectionName", name);
		params.put("dCollectionType", String.valueOf(type));
		// Only hierarchy folders query content by default.
		params.put("dCollectionQueries", type == HIERARCHY_COLLECTION ? "1"
				: "0");
		if (meta.get("dCollectionEnabled") == null) {
			params.put("dCollectionEnabled", "1");
		}
		params.put("dCollectionInherit", "0");
		params.put("dChildManipulation", "1");
		// Without a creator, uses the current user's name passed through createQuotableString, or
		// "-" when there is no user.
		if (creator == null) {
			creator = (cd.getService() != null && cd.getService().getUserData() != null) ? StringUtils
					.createQuotableString(cd.getService().getUserData().m_name) : "-";
		}
		params.put("dCollectionCreator", creator);
		params.put("dCollectionModifier", creator);

		String strDate = LocaleUtils.formatODBC(new Date());
		params.put("dCreateDate", strDate);
		params.put("dLastModifiedDate", strDate);

		try {
			cd.getWorkspace().execute("Icollection", new PropParameters(params));
		} catch (DataException de) {
			// check for a duplicate folder name
			String msg = de.getMessage().toUpperCase();
			// Only a violation of the UK_COLLECTIONNAMES constraint is turned into
			// csCollectionAlreadyExists (-17) with the name and this folder's path; other data
			// errors are rethrown.
			if (!msg.contains("UK_COLLECTIONNAMES")){
				// not a duplicate, rethrow it
				throw de;
			}
			cd.getService().getBinder().putLocal(
					"StatusReason", "csCollectionAlreadyExists:"+name +","+getSlashSeparatedPath(cd));
			cd.getService().createServiceExceptionEx(null,
					LocaleUtils.encodeMessage("csCollectionAlreadyExists", null,name ,getSlashSeparatedPath(cd)), -17);
		}

		// Only meta keys that are columns of the meta table are written, dCollectionID first and
		// each value formatted by getDatabaseStyle; null values are left out.
		MetaInTableIterator metaInColMetaIterator = new MetaInTableIterator(
				cd.getTableMetaSet(cd.getCollectionMetaTableName(), false),meta) ;
		StringBuffer sbFieldSet = new StringBuffer();
		StringBuffer sbValueSet = new StringBuffer();		
		sbFieldSet.append("dCollectionID");
		sbValueSet.append(id);
		while (metaInColMetaIterator.hasNext()) {
			String key = metaInColMetaIterator.next();
			if (key.equals("dCollectionID")) {
				continue;
			}
			String strValue = (String) meta.get(key);
			// With AllowMixedCaseACL false, the user and alias ACL lists are lowercased before
			// writing.
			if(SharedObjects.getEnvValueAsBoolean("AllowMixedCaseACL",true) == false 
					&& ( key.equals("xClbraUserList") || key.equals("xClbraAliasList"))){
				strValue = strValue.toLowerCase();
			}
			if (strValue != null) {
				sbFieldSet.append(",").append(key);
				sbValueSet.append(",").append(cd.getDatabaseStyle(key, strValue,null, 1));
			}
		}

		String create = "INSERT INTO " + cd.getCollectionMetaTableName()
				+ " (" + sbFieldSet + ") VALUES (" + sbValueSet + ")";
		
		cd.getWorkspace().executeSQL(create);
		refresh(cd);
		DataBinder db = new DataBinder();
		db.putLocal("xCollectionID", String.valueOf(id));
		// Plugins get the new folder id as xCollectionID.
		PluginFilters.filter("structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor());

		// The child is read back from the database by id, which registers it in the lookup tables.
		CollectionStructure child = new CollectionStructure(cd, id);
		if (child == null) {
			throw new DataException(LocaleUtils.encodeMessage("csCollectionChildFolderNotFound", null, getName(), name));
		}
		// Under the root (id -1), refreshCollections clears the shared root objects' cached
		// children so the new folder appears in their listings.
		if (m_id == -1) {
			refreshCollections(cd);
		}
		return child;
	}

	public boolean isParentLoaded() throws ServiceException {
		return (m_parent != null);
	}

	/**
	 * Resolves the parent lazily: a cached parent whose id no longer matches m_parentid is dropped
	 * first. The parentless root returns null; otherwise the parent is looked up by id and cached,
	 * and an m_parentid of -1 resolves to the handler's root through getByIDIfExists.
	 */
	public CollectionStructure getParent(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		CollectionStructure parent = null;
		// don't keep parents after a move
		if (m_parent != null && m_parentid != -1
				&& m_parent.getID() != m_parentid) {
			m_parent = null;
		}

		if (m_parent != null) {
			parent = m_parent;
		}
		if (parent == null && m_parentid == -1 && getID() == -1) {
			return null;
		}
		if (parent == null) {
			parent = getByID(cd, m_parentid);
			m_parent = parent;
		}
		return parent;
	}

	/**
	 * Overload, not an override of equals(Object): hierarchy folders are equal when their ids
	 * match, other types only when they are the same instance.
	 */
	public boolean equals(CollectionStructure col) {
		if (col == null) {
			return false;
		}
		if (getType() != col.getType()) {
			return false;
		}
		if (getType() == HIERARCHY_COLLECTION) {
			return getID() == col.getID();
		} else {
			return this == col;
		}
	}

	/**
	 * True when col is this folder or one of its ancestors, walking up through getParent.
	 */
	public boolean isAncestor(CollectionAdminHandler cd, CollectionStructure col)
			throws ServiceException, DataException {
		if (equals(col)) {
			return true;
		}
		if (getParent(cd) != null)
			return getParent(cd).isAncestor(cd, col);
		return false;
	}

	public void forceParent(CollectionUserHandler cd, CollectionStructure newParent,
			String modifier) throws ServiceException, DataException {
		forceParent(cd, newParent, true, modifier);
	}

	/**
	 * Moves this folder under newParent. A move into its own subtree is refused and a move to the
	 * current parent does nothing. With bSecure, this folder needs modify access and newParent
	 * write access. The old parent is refreshed before the update, and the in-memory parent fields
	 * change only after the database update and security propagation.
	 */
	public void forceParent(CollectionUserHandler cd, CollectionStructure newParent,
			boolean bSecure, String modifier) throws ServiceException,
			DataException {
		// newParent.isAncestor(this) is true when newParent is this folder or lies below it.
		if (newParent.isAncestor(cd, this)) {
			cd.setStatusReason("csCollectionDestIsChild");
			throw new ServiceException("!csCollectionDestIsChild");
		}
		if ((getParent(cd) != null)
				&& (getParent(cd).getID() == newParent.getID())) {
			return;
		}
		if (!bSecure || (hasModifyAccess(cd) && newParent.canWrite(cd))) {
			CollectionStructure parent = getParent(cd);
			if (parent != null) {
				parent.refresh(cd);
			}
			DataBinder db = new DataBinder();
			db.putLocal("xCollectionID", String.valueOf(getID()));
			PluginFilters.filter("structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor());


			Properties p = new Properties();
			p.put("dParentCollectionID", String.valueOf(newParent.getID()));
			p.put("dCollectionModifier", getModifier(cd.getService(),modifier));
			p.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
			p.put("dCollectionID", String.valueOf(getID()));
			try {
				cd.getWorkspace().execute("UcollectionParent",
						new PropParameters(p));
			} catch (Exception e) {
				// check for a duplicate folder name
				String msg = e.getMessage().toUpperCase();
				if (msg.contains("UK_COLLECTIONNAMES")) {
					cd.getService().getBinder().putLocal(
							"StatusReason",
							"csCollectionAlreadyExists:" + getName() + ","
									+ newParent.getSlashSeparatedPath(cd));
					cd
							.getService()
							.createServiceExceptionEx(
									null,
									LocaleUtils.encodeMessage("csCollectionAlreadyExists", null,getName(),newParent.getSlashSeparatedPath(cd)), -17);
				}
				// if not a duplicate exception throw one encapsulating it
				cd.getService().getBinder().putLocal("StatusReason",
						"csCollectionUnableToMoveCollection");
				cd
						.getService()
						.createServiceExceptionEx(e,
								"!csCollectionUnableToMoveCollection", -18);
			}
			// The history row carries the old m_parentid, since the in-memory parent is updated
			// further down.
			folderHistoryInfo(cd, "move");
			// record the new security information
				String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
				// When the new parent forces folder security, this folder adopts the parent's
				// group, account and document-meta security fields, and its subtree follows.
				if (forceSecurityField != null) {
					Properties parentMeta = newParent.getAssociatedMeta(cd);
					if (HelperHandler.isForceSecurityEnabled(parentMeta)) { 
						String account = (String) parentMeta.get("dDocAccount");
						String secGroup = (String) parentMeta.get("dSecurityGroup"); 
						Properties pSec = new Properties();
						if (secGroup != null) {
							// Values for forceMeta are database literals from getDatabaseText,
							// since forceMeta writes them verbatim after key=, while pSecSubtree
							// keeps raw values because the subtree SQL quotes them itself.
							pSec.setProperty("dSecurityGroup", cd.getDatabaseText(secGroup, 1)); 
						}
						if (account == null) {
							account = "";
						}
						pSec.setProperty("dDocAccount", cd.getDatabaseText(account, 1));
						pSec.setProperty("dLastModifiedDate", (String) p
									.get("dLastModifiedDate"));

						Properties pSecSubtree = new Properties();
						for (String secKey : cd.getDocMetaSecurityFields()) {
							String secValue = (String) parentMeta.get(secKey);
							if (secValue == null) {
								secValue = "";
							}						
						pSec.setProperty(secKey, cd.getDatabaseText(secValue, 1));
						pSecSubtree.setProperty(secKey, secValue);													
						}
						// Already a quoted literal, for the same reason.
						pSec.put(forceSecurityField, "'TRUE'"); 
					
						// bSecure true, no history row, no forced settings.
						forceMeta(cd, pSec, true, modifier,false,false);
						// group and account have been already set
						pSecSubtree.put("dSecurityGroup", secGroup);
						pSecSubtree.put("dDocAccount", (account == null) ? "" : account);
						pSecSubtree.put("dLastModifiedDate", p.get("dLastModifiedDate"));						
						forceSecurityOnSubtree(cd, pSecSubtree, modifier);
					}
				}

			// Refreshes the new parent, then points this folder at it, so getParent does not drop
			// the cached parent as stale.
			newParent.refresh(cd);
			m_parent = newParent;
			m_parentid = m_parent.getID();
			refresh(cd);
			PluginFilters.filter("structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor());		
		} else {
			cd.reassessSecurity();
			cd.setStatusReason("csCollectionUnableToMoveCollection");
			cd.getService().createServiceExceptionEx(null,
					"!csCollectionUnableToMoveCollection", -18);
		}
	}

	/**
	 * Security columns copied onto every revision of an affected document.
	 */
	static final String[] pSecKeys = {"dSecurityGroup", "dDocAccount"};

	/**
	 * String.valueOf turns a null value into "null" before escaping.
	 */
	private static String quotedText(Object value) {
		return StringUtils.createQuotableString(String.valueOf(value));
	}
	
	/**
	 * Queues every statement for the subtree, then runs them as one batch.
	 */
	protected void forceSecurityOnSubtree(CollectionUserHandler cd, Properties pSec,
			String modifier) throws ServiceException, DataException {
		forceSecurityOnSubtreeBatchSQL(cd, pSec, modifier);
		cd.getWorkspace().executeBatch();
	}

	/**
	 * Applies forced security to this folder's content and its child folders, queueing SQL on the
	 * workspace batch and recursing into children. Content is updated through cd.update; items
	 * whose update fails in GENWWW state get one retry after a status check.
	 */
	protected void forceSecurityOnSubtreeBatchSQL(CollectionUserHandler cd, Properties pSec,
			String modifier) throws ServiceException, DataException {
		String docMetaSecurityUpdateSql = null;
		String queryChildrenReqUpdate_DocMeta = "";
		// For each document-meta security field builds both a SET part and an OR condition; with
		// one field F and value v they are "F='v'" and " OR F<>'v' ".
		if (cd.getDocMetaSecurityFields().size() > 0) {
			String sep = "";
			docMetaSecurityUpdateSql = "";
			for (String secKey : cd.getDocMetaSecurityFields()) {
				docMetaSecurityUpdateSql += sep + secKey + "='" + quotedText(pSec.getProperty(secKey))
						+ "'";
				queryChildrenReqUpdate_DocMeta += " OR " + secKey + "<>'"
						+ quotedText(pSec.getProperty(secKey)) + "' ";
				sep = ", ";
			}
		}
				
		// OverrideInhibitUpdate in the request lets items and folders flagged as inhibited be
		// updated too.
		boolean hasOverrideInhibitUpdate = HelperHandler.getBool(cd.getService().getBinder().getEx("OverrideInhibitUpdate", false, true, false, false),false);
		ResultSet contentRs = cd.loadContentInCollection(this, true);
		List<Properties> updateFailedContentItemsProps = new ArrayList<Properties>();
		if (contentRs.first()) {			
			do {
				Properties contentProps = HelperHandler.getPropertiesEx(contentRs, true);
				// Items with xInhibitUpdate TRUE are skipped unless the override is set.
				if (!contentProps.getProperty("xInhibitUpdate").equals("TRUE") || hasOverrideInhibitUpdate){
					// Create, release and in dates are not passed on to cd.update.
					contentProps.remove("dCreateDate");
					contentProps.remove("dReleaseDate");
					contentProps.remove("dInDate");
					// A copy of the item as read is kept for the retry pass below.
					Properties contentPropsCloned = (Properties)contentProps.clone();
					try {
						cd.update(contentProps, pSec, true);
					} catch (ServiceException ex) {
						// An item in GENWWW whose update failed with csUnableToUpdateStateError is
						// deferred to the retry pass; any other failure stops the whole operation.
						if (isStatusAllowed(contentProps.getProperty("dStatus").toUpperCase()) && ex.getMessage().contains("csUnableToUpdateStateError")) {
							// retried below once the item has left this state
							updateFailedContentItemsProps.add(contentPropsCloned);
							continue;
						} else {
							throw ex;
						}
					}
					// Force security on all document revisions tab and docMeta tab
					
					boolean hasForceSecurityFolderAllDocRevs = HelperHandler.getBool(cd.getService().getBinder().getEx("ForceSecurityFolderAllDocRevs", false, true, false, false),true);
					// ForceSecurityFolderAllDocRevs, default true, also queues updates of group
					// and account on every revision with this dDocName, and of the document-meta
					// security fields for those revisions.
					if (hasForceSecurityFolderAllDocRevs) {
						String updateRevTabSecSql = "UPDATE Revisions SET ";
						String sep = "";
						for (String secKey : pSecKeys) {
							updateRevTabSecSql += sep + secKey + "='" + quotedText(pSec.getProperty(secKey))
									+ "'";
							sep = ", ";
						}
						updateRevTabSecSql += "WHERE dDocName = '"+quotedText(contentProps.getProperty("dDocName"))+"'";
						cd.getWorkspace().addBatchSQL(updateRevTabSecSql);
						if (docMetaSecurityUpdateSql != null) {
							String updateDocMetaTabSecSql = "UPDATE DocMeta SET "
									+ docMetaSecurityUpdateSql + "WHERE dID IN (SELECT dID FROM Revisions WHERE dDocName = '"+quotedText(contentProps.getProperty("dDocName"))+"')";
							cd.getWorkspace().addBatchSQL(updateDocMetaTabSecSql);
						}						
					}
				}				
			} while (contentRs.next());
		}
		String updateFailedDocNames="";		

		Iterator <Properties>updateFailedcontentItemsItr = updateFailedContentItemsProps.iterator();
		while (updateFailedcontentItemsItr.hasNext()) {			
			Properties failedcontentItemProps = updateFailedcontentItemsItr.next();
			Properties p = new Properties();
			p.put("dID", failedcontentItemProps.getProperty("dID"));			
			// Reads the item's current status by dID; only RELEASED or DONE items are updated now,
			// and the rest are collected by name.
			ResultSet rs = cd.getWorkspace().createResultSet("QStatusBydID", new PropParameters(p));
			String newStatus = ResultSetUtils.getValue(rs, "dStatus");
			if ("RELEASED".equalsIgnoreCase(newStatus) || "DONE".equalsIgnoreCase(newStatus)) {
				failedcontentItemProps.setProperty("dStatus", newStatus);				
				cd.update(failedcontentItemProps, pSec, true);
				// Force security on all document revisions tab and docMeta tab
				
				boolean hasForceSecurityFolderAllDocRevs = HelperHandler.getBool(cd.getService().getBinder().getEx("ForceSecurityFolderAllDocRevs", false, true, false, false),true);
				if (hasForceSecurityFolderAllDocRevs) {
					String updateRevTabSecSql = "UPDATE Revisions SET ";
					String sep = "";
					for (String secKey : pSecKeys) {
						updateRevTabSecSql += sep + secKey + "='" + quotedText(pSec.getProperty(secKey))
								+ "'";
						sep = ", ";
					}
					updateRevTabSecSql += "WHERE dDocName = '"+quotedText(failedcontentItemProps.getProperty("dDocName"))+"'";
					cd.getWorkspace().addBatchSQL(updateRevTabSecSql);
					if (docMetaSecurityUpdateSql != null) {
						String updateDocMetaTabSecSql = "UPDATE DocMeta SET "
								+ docMetaSecurityUpdateSql + "WHERE dID IN (SELECT dID FROM Revisions WHERE dDocName = '"+quotedText(failedcontentItemProps.getProperty("dDocName"))+"')";
						cd.getWorkspace().addBatchSQL(updateDocMetaTabSecSql);
					}						
				}
			} else {
				updateFailedDocNames += failedcontentItemProps.getProperty("dDocName") + ",";
			}
		}		
		// Names were collected with a trailing comma, which is cut off: "A,B," becomes "A,B". The
		// list is logged as a warning and reported to the service.
		if (updateFailedDocNames.trim().length() != 0) {
			String msg = LocaleUtils.encodeMessage("csUpdateFailedContentsMessage",
					null, updateFailedDocNames.substring(0, updateFailedDocNames.length()-1));
			Report.warning("foldersupdate", msg, new ServiceException("!csUpdateFailedContentsMessage"));
			cd.getService().createServiceException(null, msg);		
		}
		// Loads children; with none, the subtree is done.
		Enumeration childFolders = this.getChildren(cd).elements();
		if (!childFolders.hasMoreElements()) {
			return;
		}
		Properties p = new Properties();
		p.putAll(pSec);
		p.setProperty("dParentCollectionID", String.valueOf(this.getID()));
	
		String inhibitMetaField = cd.getInhibitUpdateMeta();
		boolean useInhibit = (inhibitMetaField != null) && !hasOverrideInhibitUpdate;
		
		// An account counts only when present and not blank.
		boolean usingAccount = (p.containsKey("dDocAccount") && 
			p.get("dDocAccount") != null && 
			p.get("dDocAccount").toString().trim().length() > 0);		
		// With an account, a child needs an update when its account differs or is null; without
		// one, when it has a non-empty account.
		String queryChildrenReqUpdate_Account = usingAccount ? 
			"dDocAccount <> '" +
			quotedText(p.get("dDocAccount")) +
			"' OR " + " dDocAccount IS NULL " : 
			"(dDocAccount IS NOT NULL AND dDocAccount <> '' ) ";
		
		String queryChildrenReqUpdate_Inhibit = useInhibit ? 
			"AND (" +
			inhibitMetaField +
			" <> 'TRUE' OR " +
			inhibitMetaField +
			" IS NULL) " : 
			"";
		
		// Selects children that will change: not forced, or with a different group, account or
		// document-meta security value, leaving out inhibited children when inhibit applies. The
		// rows feed the history records, so they are read before the update is queued.
		String queryChildrenReqUpdate = 
			"SELECT Collections.dCollectionID, dCollectionName FROM Collections,ColMeta " +
			"WHERE dParentCollectionID=" +
			p.get("dParentCollectionID") + 
			" AND Collections.dCollectionID=ColMeta.dCollectionID " +  
			queryChildrenReqUpdate_Inhibit +
			"AND ( xForceFolderSecurity <> 'TRUE' OR xForceFolderSecurity IS NULL" +
			" OR dSecurityGroup <> '" +
			quotedText(p.get("dSecurityGroup")) + 
			"' OR " +
			queryChildrenReqUpdate_Account + queryChildrenReqUpdate_DocMeta 
			+ ")";
		
		DataResultSet updatedSubFoldersForHistory = new DataResultSet(); 
		updatedSubFoldersForHistory.copyEx(cd.getWorkspace().createResultSetSQL(queryChildrenReqUpdate),0,true);
		modifier = getModifier(cd.getService(), modifier);
		p.put("dCollectionModifier", modifier);
		try {
			// Queues the named child security update, the inhibit variant when inhibit applies,
			// then an update that sets the force flag and document-meta fields on the children's
			// meta rows.
			cd.getWorkspace().addBatch((useInhibit ? 
					"UcollectionChildrenSecurityWithInhibit" : 
					"UcollectionChildrenSecurity"), 
					new PropParameters(cd.getAllDefinedMeta(p)));
			
			String update = "UPDATE "
					+ cd.getCollectionMetaTableName()
					+ " SET "
					+ CollectionAdminHandler.getForceFolderSecurityMeta()
					+ "='TRUE'"
					+ (docMetaSecurityUpdateSql == null ? "" : ", "
							+ docMetaSecurityUpdateSql)
					+ " WHERE dCollectionID IN (SELECT dCollectionID FROM "
					+ cd.getCollectionTableName() + " WHERE dParentCollectionID="
					+ this.getID() + ")";
			
			String inhibitCondition = useInhibit ? " AND (" 
				+ inhibitMetaField 
				+ " <> 'TRUE' OR " 
				+ inhibitMetaField 
				+ " IS NULL)" 
				: "";			
			
			update += inhibitCondition;
			cd.getWorkspace().addBatchSQL(update);
			folderHistoryInfoChildren(cd, updatedSubFoldersForHistory, "update");
		} catch (Exception e) {
			// Any failure while queueing is wrapped as
			// csCollectionUnableToForceSecurityOnMovedCollection with the original as cause.
			cd.setStatusReason("csCollectionUnableToForceSecurityOnMovedCollection");
			throw (ServiceException) new ServiceException(
					"!csCollectionUnableToForceSecurityOnMovedCollection")
					.initCause(e);
		}

		// Children in the inhibited set are not recursed into; ids are compared as decimal
		// strings, as getInhibitSubfolders stores them.
		HashSet inhbitedSubfolders = useInhibit ? getInhibitSubfolders(cd, this.getID()): EMPTYSET;
		
		while (childFolders.hasMoreElements()) {
			CollectionStructure child = (CollectionStructure) childFolders.nextElement();
			if (!inhbitedSubfolders.contains(Long.toString(child.getID()))) {
				// if the child's parent is not in the inhibited subfolders set
				// then the child may have a subfolder that's inhibit
				// we will need to recurse through to handle that.
				child.forceSecurityOnSubtreeBatchSQL(cd, pSec, modifier);
			}
		}
	}
	
	/**
	 * Only GENWWW counts as a status whose update failure can be retried.
	 */
	public Boolean isStatusAllowed(String status) {
		List<String> allowedStatuses = new ArrayList<String>();
		allowedStatuses.add("GENWWW");
		if (allowedStatuses.contains(status)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shared empty set used when inhibit does not apply; callers only read it.
	 */
	static final HashSet EMPTYSET = new HashSet();
	
	/**
	 * Ids of the inhibited children of parentCollectionID, as strings from the first column of
	 * QinhibitedCollectionChildren.
	 */
	HashSet getInhibitSubfolders(CollectionUserHandler cd, long parentCollectionID) throws DataException {
		HashSet inhibitedSubfolders = new HashSet();
		Properties p = new Properties();
		p.put("dParentCollectionID", Long.toString(parentCollectionID));
	
		ResultSet rs = cd.getWorkspace().createResultSet("QinhibitedCollectionChildren",
						new PropParameters(p));
		if (rs != null && rs.first()){
			do {
				inhibitedSubfolders.add(rs.getStringValue(0));
			} while (rs.next());
		}
		return inhibitedSubfolders;
	}
	
	/**
	 * Converts each value with cd.getValueOfBased and drops entries that convert to null.
	 */
	public Properties getValuesOfTypes(CollectionAdminHandler cd, Properties p)
			throws ServiceException {
		Properties ret = new Properties();
		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = p.getProperty(name);
			value = cd.getValueOfBased(name, value);
			if (value != null) {
				ret.put(name, value);
			}
		}
		return ret;
	}
	
	/**
	 * Deep-copies this folder under newParent with a new name and returns the copy. The copy gets
	 * this folder's meta as database values, the current user as owner, the new parent's forced
	 * security when it has any, and new identity fields from forceChild. Children are copied
	 * recursively under the copy, then content through cd.collectionCopyContent.
	 */
	public CollectionStructure forceGetCopy(CollectionUserHandler cd, String name,
			CollectionStructure newParent, String creator) throws ServiceException,
			DataException {
		if (newParent.isAncestor(cd, this)) {
			cd.setStatusReason("csCollectionDestIsChild");
			throw new ServiceException("!csCollectionDestIsChild");
		}
		Properties p = getValuesOfTypes(cd, getAssociatedMeta(cd));
		p.put("dCollectionOwner", cd.getDatabaseText(cd
				.getService().getUserData().m_name, 0));
		String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
		if (forceSecurityField != null) {
			Properties parentMeta = newParent.getAssociatedMeta(cd);			
			if (HelperHandler.isForceSecurityEnabled(parentMeta)) {
				String account = (String) parentMeta.get("dDocAccount");
				String secGroup = (String) parentMeta.get("dSecurityGroup");
				if (account != null) {
					p.put("dDocAccount", cd.getDatabaseText(account, 0));
				} else {
					p.remove("dDocAccount");
				}
				
				if (secGroup != null) {
					p.put("dSecurityGroup", cd.getDatabaseText(secGroup, 0));
				}
				p.put(forceSecurityField, "TRUE");
				
				for (String secKey : cd.getDocMetaSecurityFields()) {
					String secValue = (String) parentMeta.get(secKey);
					if (secValue == null) {
						secValue = "";
					}						
					p.setProperty(secKey, secValue);					
				}
			}
		}

		// Identity and structure fields are removed so forceChild assigns fresh ones; the copy
		// starts unmarked.
		String[] removeProp = { "dCollectionID", "dParentCollectionID",
				"dCollectionGUID", "dCollectionName", "dCollectionMark",
				"dCollectionInherit", "dChildManipulation" };
		for (int i = 0; i < removeProp.length; i++) {
			p.remove(removeProp[i]);
		}

		p.put("dCollectionType", String.valueOf(getType()));
		p
				.put("dCollectionQueries", String.valueOf(cd.getValueOfType(
						"yes/no", String.valueOf(getQueriesContent()))));
		p.put("dCollectionEnabled", String.valueOf(cd.getValueOfType("yes/no",
				String.valueOf(getEnable()))));

		CollectionStructure col = newParent.forceChild(cd, p, name,
				CollectionStructure.HIERARCHY_COLLECTION, null, true,
				creator, CollectionStructure.NEW_FOLDER_ID);
		col.forceSelfLoad(cd);

		// The source's children are copied one by one under the new folder, each with the same
		// creator.
		Hashtable children = getChildren(cd);

		synchronized (children) {
			for (Enumeration e = children.keys(); e.hasMoreElements();) {
				String childname = (String) e.nextElement();
				CollectionStructure child = (CollectionStructure) children
						.get(childname);
				child.forceGetCopy(cd, child.getName(), col, creator);
			}
		}
		cd.collectionCopyContent(this, col);
		newParent.refresh(cd);
		return col;
	}

	public void forceName(CollectionUserHandler cd, String name, String modifier)
			throws ServiceException, DataException {
		forceName(cd, name, true, modifier);
	}

	/**
	 * Renames this folder. An unchanged name does nothing and an empty name is refused; the name
	 * must pass verifyTitle and, under a parent, must not match another child ignoring case.
	 */
	public void forceName(CollectionUserHandler cd, String name, boolean bSecure,
			String modifier) throws ServiceException, DataException {
		if (getName().equals(name)) {
			return;
		}
		if ((name == null) || (name.length() < 1)) {
			cd.setStatusReason("csCollectionFolderHasNoName");
			throw new ServiceException("!csCollectionFolderHasNoName");
		}
		CollectionStructure.verifyTitle(cd, name);
		if (!bSecure || hasModifyAccess(cd)) {
			CollectionStructure parent = getParent(cd);
			if (parent != null) {
				CollectionStructure col = parent.getChildIgnoreCase(cd, name);
				// equals compares hierarchy ids, so a case-only rename such as "docs" to "Docs"
				// finds this folder itself and is allowed.
				if ((col != null) && (!col.equals(this))) {
					cd.setStatusReason("csCollectionContentAlreadyExists");
					cd
							.getService()
							.createServiceExceptionEx(null,
									LocaleUtils.encodeMessage("!csCollectionContentAlreadyExists", null,name,parent.getSlashSeparatedPath(cd)), -17);
				}
			}
			DataBinder db = new DataBinder();
			db.putLocal("xCollectionID", String.valueOf(getID()));
			PluginFilters.filter("structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor());
			
			Properties p = new Properties();
			p.put("dCollectionName", name);
			p.put("dCollectionModifier", getModifier(cd.getService(),modifier));
			p.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
			p.put("dCollectionID", String.valueOf(getID()));
			cd.getWorkspace().execute("UcollectionName", new PropParameters(p));

			
			folderHistoryInfo(cd, "rename");
			refresh(cd);
			if (getParent(cd) != null) {
				getParent(cd).refresh(cd);
			}	
			PluginFilters.filter("structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor());
		} else {
			cd.reassessSecurity();
			cd.setStatusReason("csCollectionUnableToRenameCollection");
			cd.getService().createServiceExceptionEx(null,
					"!csCollectionUnableToRenameCollection", -18);
		}
	}

	/**
	 * Writes an IfolderHistory row for this folder: action dates are computed with dID set to the
	 * folder id, which is then removed again; the parent id is m_parentid, -1 for a top folder.
	 */
	protected void folderHistoryInfo(CollectionAdminHandler cd, String userAction)
			throws ServiceException, DataException {
		DataBinder db = new DataBinder();
		String idStr = Long.toString(this.getID());
		db.putLocal("dID", idStr);
		DataUtils.computeActionDates(db, 0);
		db.removeLocal("dID");
		String user = cd.getService().getUserData().m_name;
		db.putLocal("dUser", user);
		db.putLocal("dAction", userAction);
		db.putLocal("dCollectionID", idStr);
		db.putLocal("dParentCollectionID", Long.toString(m_parentid));
		db.putLocal("dCollectionName", this.getName());
		cd.getWorkspace().execute("IfolderHistory", db);
	}

	/**
	 * Queues one IfolderHistory row per changed child, reading the id from column 0 and the name
	 * from column 1.
	 */
	protected void folderHistoryInfoChildren(CollectionAdminHandler cd,
			DataResultSet updatedChildren, String userAction) throws ServiceException,
			DataException {
		DataBinder db = new DataBinder();
		String user = cd.getService().getUserData().m_name;
		db.putLocal("dUser", user);
		db.putLocal("dAction", userAction);
		db.putLocal("dParentCollectionID", Long.toString(this.getID()));
		if (updatedChildren != null && !updatedChildren.isEmpty()
				&& updatedChildren.first()) {
			do {
				String idStr = updatedChildren.getStringValue(0);
				db.putLocal("dID", idStr);
				DataUtils.computeActionDates(db, 0);
				db.removeLocal("dID");
				db.putLocal("dCollectionID", idStr);
				db.putLocal("dCollectionName", updatedChildren.getStringValue(1));
				cd.getWorkspace().addBatch("IfolderHistory", db);
			} while (updatedChildren.next());
		}
	}

	/**
	 * Turns a false result from forceDeleteEx into csCollectionUnableDeleteChild (-18).
	 */
	public void forceDelete(CollectionUserHandler cd, boolean bForce)
			throws ServiceException, DataException {
		if (!forceDeleteEx(cd, bForce)) {
			cd.getService().getBinder().putLocal("StatusReason",
					"csCollectionUnableDeleteChild:" + getName());
			cd.getService().createServiceExceptionEx(null,
					"!csCollectionUnableDeleteChild", -18);
		}
	}
	/**
	 * Default true: folders with content or subfolders may be deleted.
	 */
	public static boolean isNestedDelete() {
		return SharedObjects.getEnvValueAsBoolean("CollectionNestedDelete", true);
	}
	public static boolean isCollectionLogging() {
		return SharedObjects.getEnvValueAsBoolean("CollectionLogging", false);
	}

	/** 
	 * @param bForce
	 *            if true skip the security checks, the content removal and
	 *            the marked folder check
	 * @return true if all contents was deleted
	 * @throws ServiceException
	 * @throws DataException
	 */
	public boolean forceDeleteEx(CollectionUserHandler cd, boolean bForce)
			throws ServiceException, DataException {

		// Deletes depth first: children, then links, then content, then this folder's rows, and
		// the rows only if everything below succeeded.
		boolean bAll = true;
		if (!bForce && !canDelete(cd)) {
			cd.reassessSecurity();
			return false;
		}
			// With nested delete off, a non-forced delete of a folder that has content or
			// subfolders is reported as csCollectionUnableToDeleteNested.
			if (!bForce && !isNestedDelete() && (getNumContent(cd) != 0 || getNumCollections(cd) != 0)) {
				cd.getService().getBinder().putLocal(
						"StatusReason", "csCollectionUnableToDeleteNested:"+getName());
				cd.getService().createServiceException(null,
						LocaleUtils.encodeMessage("csCollectionUnableToDeleteNested", null,getName()));				
			}
			// With CollectionLogging on, a delete of a folder with content is logged with its
			// path, counts and user.
			if (isCollectionLogging() && getNumContent(cd) != 0){
					Report.info(null,
						LocaleUtils.encodeMessage("csCollectionDeleteRequest",null,getSlashSeparatedPath(cd),String.valueOf(getNumContent(cd)),String.valueOf(getNumCollections(cd)))
						+','+cd.getService().getUserData().m_name, null);
			}

		// Every child is attempted even after one fails; bAll records any failure.
		if (getType() == HIERARCHY_COLLECTION) {
			Hashtable children = getChildren(cd);
			synchronized (children) {
				Enumeration e = children.elements();
				int i = 0;
				while (e.hasMoreElements()) {
					CollectionStructure col = (CollectionStructure) e
							.nextElement();
					if (!col.forceDeleteEx(cd, bForce)) {
						if (bAll) {
							bAll = false;
						}
					}
					i++;
				}
			}
			if (!forceDeleteAllLinks(cd)) {
				if (bAll) {
					bAll = false;
				}
			}
			if (!bForce && !cd.removeContent(this)) {
				if (bAll) {
					bAll = false;
				}
			}
		}
		// A non-forced delete returns false, leaving rows in place, when
		// QCollectionFolderIsUnMarked returns no row for this id.
		if (!bForce) {
			Properties p = new Properties();
			p.put("dCollectionID", String.valueOf(getID()));
			ResultSet rs = cd.getWorkspace().createResultSet(
					"QCollectionFolderIsUnMarked", new PropParameters(p));
			if (rs == null || rs.isEmpty()) {
				return false;
			}
		}
		// Rows are removed only when everything below was removed. Links pointing at this folder
		// go first, and only a folder with a parent has its rows deleted.
		if (bAll) {
			String delete = null;
			if (getType() == HIERARCHY_COLLECTION) {
				forceDeleteCollectionLinksBySource(cd, getID());
			}
			DataBinder db = new DataBinder();
			db.putLocal("xCollectionID", String.valueOf(getID()));
			PluginFilters.filter("structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor());
			if (getParent(cd) != null) {
				delete = "DELETE FROM " + cd.getCollectionMetaTableName()
						+ " WHERE dCollectionID=" + getID();
				cd.getWorkspace().executeSQL(delete);
				delete = "DELETE FROM " + cd.getCollectionTableName()
						+ " WHERE dCollectionID=" + getID();
				cd.getWorkspace().executeSQL(delete);

				folderHistoryInfo(cd, "delete");
			}
			// When DeletesTableUtils is available, deletions of both rows are also recorded in the
			// deletes table.
			if (m_bDeletesTableUtils) {
				DeletesTableUtils.insertEntry(cd.getWorkspace(), cd
					.getCollectionMetaTableName(), String.valueOf(getID()),
					"dCollectionID", "Number");
				DeletesTableUtils.insertEntry(cd.getWorkspace(), cd
					.getCollectionTableName(), String.valueOf(getID()),
					"dCollectionID", "Number");			
			}
		}
		// This folder and its parent are refreshed even when nothing was deleted.
		refresh(cd);
		if (getParent(cd) != null) {
			getParent(cd).refresh(cd);
		}
		return bAll;
	}

	/**
	 * Current in-memory flags as database values for forceMeta with forceSettings; an empty mark
	 * becomes the literal null. Caller meta is merged over these, so caller values win.
	 */
	private Properties forcedSettings(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		Properties p = new Properties();
		p
				.put("dCollectionQueries", String.valueOf(cd.getValueOfType(
						"yes/no", String.valueOf(getQueriesContent()))));
		p.put("dCollectionEnabled", String.valueOf(cd.getValueOfType("yes/no",
				String.valueOf(getEnable()))));
		p.put("dCollectionInherit", String.valueOf(cd.getValueOfType("yes/no",
				String.valueOf(getInherit()))));
		p.put("dCollectionMark", (getMark().length() != 0) ? cd.getValueOfType(
				"text", getMark()) : "null");
		p.put("dCollectionType", String.valueOf(getType()));
		p.put("dChildManipulation", String.valueOf(cd.getValueOfType("yes/no",
				String.valueOf(getChildManipulation()))));
		p.put("dCollectionGUID", cd.getValueOfType("text", getGUID()));
		return p;
	}
	/**
	 * Defaults the modifier to the quotable current user name, or "-" when there is no user.
	 */
	protected String getModifier(Service service, String modifier) throws ServiceException, DataException {
		if (modifier == null) {
			modifier = (service != null) && (service.getUserData() != null) ? StringUtils
					.createQuotableString(service.getUserData().m_name) : "-";
		}
		return modifier;
	}
	/**
	 * Updates this folder's rows from meta, whose values must already be SQL literals since they
	 * are written verbatim after key=. With bSecure, collaboration rules may refuse changes to
	 * entity lists, and modify access is required. The folder table and the meta table each get
	 * one UPDATE limited to their own columns.
	 */
	public void forceMeta(CollectionUserHandler cd, Properties meta, boolean bSecure,
			String modifier, boolean logHistory, boolean forceSettings) throws ServiceException, DataException {
		if (forceSettings) {
			Properties p = forcedSettings(cd);
			p.putAll(meta);
			meta = p;
		}

		if (bSecure) {
				SecurityImplementor securityImpl = (SecurityImplementor) cd
						.getService().getSecurityImplementor();
				DocumentAccessSecurity docAccessSecurity = securityImpl
						.getDocumentAccessSecurity();
			String strSecurityGroup = meta.getProperty("dSecurityGroup");
			boolean bUseCollaboration = HelperHandler.useEntitySecurity();
			// The entity check applies only when collaboration security is on and the user is
			// neither entity admin nor folder admin.
			if (bUseCollaboration && !canEntityAdmin(cd) && !canAdmin(cd)) { 
				boolean hasAdminRights = false;
				if(strSecurityGroup != null
					&& canAdminGroup(cd, strSecurityGroup) ){
					hasAdminRights=true;
				}
				// The group arrives quoted, so its first and last characters are stripped:
				// "'Public'" is checked as Public. For a special authorization group the user
				// cannot administer, entity lists and owner may not change unless
				// FolderPropogateWithWrite is on and the user can write.
				if (!hasAdminRights && strSecurityGroup != null
					&& docAccessSecurity.isSpecialAuthGroup(strSecurityGroup.substring(1, strSecurityGroup
						.length() - 1))) {
						if (!canWrite(cd)
						|| !SharedObjects.getEnvValueAsBoolean(
								"FolderPropogateWithWrite", false)) {
							getAssociatedMeta(cd);
							validateEntitySecurity(cd, meta);
						}
				}
			}
		}
		// Flag columns set to the literal NULL are dropped so they keep their stored values.
		cleanMetaFromNullSettings(meta);
		if (!bSecure || hasModifyAccess(cd)) {
			meta.remove("dCreateDate");
			meta.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
			meta.put("dCollectionModifier", cd.getDatabaseText(getModifier(cd.getService(),
					modifier), 1));

			 MetaInTableIterator metaCollectionIterator = new MetaInTableIterator(
			 cd.getTableMetaSet(cd.getCollectionTableName(),true),meta) ;

			StringBuffer sbSet = new StringBuffer();
			while (metaCollectionIterator.hasNext()) {
				String key = metaCollectionIterator.next();
				// A dParentCollectionID of -1 is written as SQL NULL.
				String strValue = (key.equals("dParentCollectionID") && meta
						.get(key).equals("-1")) ?  "NULL" : (String) meta.get(key);
				if (strValue != null) {
					if(sbSet.length() > 0) {
						sbSet.append(",");
					}
					sbSet.append(key).append("=").append(strValue);
				}
			}
			// A history row is written only when logHistory is set and at least one UPDATE ran.
			boolean hasUpdated = false;
			if (sbSet.length() > 0) {
				cd.getWorkspace().executeSQL("UPDATE " + cd.getCollectionTableName() + " SET " + sbSet + " WHERE dCollectionID=" + getID());
				hasUpdated = true;
			}
			MetaInTableIterator metaInColMetaIterator = new MetaInTableIterator(
					cd.getTableMetaSet(cd.getCollectionMetaTableName(),false),meta);
			sbSet = new StringBuffer();
			while (metaInColMetaIterator.hasNext()) {
				String key = metaInColMetaIterator.next();
				String strValue = (String)meta.get(key);
				if(SharedObjects.getEnvValueAsBoolean("AllowMixedCaseACL",true) == false 
						&& ( key.equals("xClbraUserList") || key.equals("xClbraAliasList"))){
					strValue = strValue.toLowerCase();
				}
				if (strValue != null) {
					if(sbSet.length() > 0) {
						sbSet.append(",");
					}
					sbSet.append(key).append("=").append(strValue);
				}
			}
			if (sbSet.length() > 0) {
				cd.getWorkspace().executeSQL("UPDATE " + cd.getCollectionMetaTableName() + " SET " + sbSet + " WHERE dCollectionID=" + getID());
				hasUpdated = true;
			}
			if (logHistory && hasUpdated) {
				folderHistoryInfo(cd,"update");
			}
		} else {
			cd.reassessSecurity();
			cd.setStatusReason("csCollectionUnableToUpdateCollection");
			throw new ServiceException("!csCollectionUnableToUpdateCollection");
		}
		// Reached after either UPDATE path, so the folder reloads from the database.
		refresh(cd);
	}

	/**
	 * Matches keys by exact name and the value "NULL"; keys are gathered first and removed
	 * afterwards, because removing from the table while iterating its key set would make the
	 * iterator fail.
	 */
	private void cleanMetaFromNullSettings(Properties meta) {
		Iterator it = meta.keySet().iterator();
		HashSet hs = new HashSet();
		while(it.hasNext()){
			Object obj = it.next();
			if(meta.get(obj).equals("NULL")){
				if ((obj.equals("dCollectionQueries") ||
					obj.equals("dCollectionEnabled") ||
					obj.equals("dCollectionInherit") ||
					obj.equals("dChildManipulation") ||
					obj.equals("dPromptForMetadata"))) {
					
					hs.add(obj);
				}		
			}
		}
		it = hs.iterator();
		while(it.hasNext()){
			meta.remove(it.next());
		}
	}

	/**
	 * Iterates the property names of meta that tableData contains. hasNext advances and remembers
	 * the match, and next only returns it, so hasNext must be called before each next; two next
	 * calls in a row return the same key.
	 */
	private class MetaInTableIterator implements Iterator {
		private Enumeration e;
		Set list;
		String next = null;
		MetaInTableIterator(Set tableData,Properties meta) throws ServiceException, DataException {
			this.e = meta.propertyNames();
			list =tableData;
		}
		public boolean hasNext() {
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (list.contains(key)) {
					next = key;
					return true;
				}
			}
			next =null;
			return false;
		}

		public String next() {
			return next;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Refuses any change to the user list, alias list or owner of this folder. Requested list
	 * values are quoted literals and are compared with the stored value wrapped in quotes, so
	 * "'u1'" matches a stored u1; a pair that is empty or NULL on both sides passes. Owner values
	 * are compared as given.
	 */
	private void validateEntitySecurity(CollectionAdminHandler cd, Properties meta)
			throws ServiceException, DataException {
		if (meta.containsKey("xClbraUserList")
				|| meta.containsKey("xClbraAliasList")
				|| meta.containsKey("dCollectionOwner")) {
			String select = "SELECT * FROM COLMETA WHERE dCollectionID="
					+ this.getID();
			ResultSet rs = cd.getWorkspace().createResultSetSQL(select);
			FieldInfo fi = new FieldInfo();

			if (meta.containsKey("xClbraUserList")
					&& rs.getFieldInfo("xClbraUserList", fi)) {
				String xClbraUserList1 = (String) meta.get("xClbraUserList");
				String xClbraUserList2 = ResultSetUtils.getValue(rs,
						"xClbraUserList");
				if (((xClbraUserList1 != null)
						&& !(xClbraUserList1.equals("NULL")) && (xClbraUserList1
						.length() != 0))
						|| ((xClbraUserList2 != null)
								&& !(xClbraUserList2.equals("NULL")) && (xClbraUserList2
								.length() != 0))) {
					if (!xClbraUserList1.equals("'" + xClbraUserList2 + "'")) {
						cd.setStatusReason("csCollectionUnableToUpdateCollection");
						throw new ServiceException(
								"!csCollectionUnableToUpdateCollection");
					}
				}
			}

			if (meta.containsKey("xClbraAliasList")
					&& rs.getFieldInfo("xClbraAliasList", fi)) {
				String xClbraAliasList1 = (String) meta.get("xClbraAliasList");
				String xClbraAliasList2 = ResultSetUtils.getValue(rs,
						"xClbraAliasList");
				if (((xClbraAliasList1 != null)
						&& !(xClbraAliasList1.equals("NULL")) && (xClbraAliasList1
						.length() != 0))
						|| ((xClbraAliasList2 != null)
								&& !(xClbraAliasList2.equals("NULL")) && (xClbraAliasList2
								.length() != 0))) {
					if (!xClbraAliasList1.equals("'" + xClbraAliasList2 + "'")) {
						cd.setStatusReason("csCollectionUnableToUpdateCollection");
						throw new ServiceException(
								"!csCollectionUnableToUpdateCollection");
					}
				}
			}

			if (meta.containsKey("dCollectionOwner")
					&& rs.getFieldInfo("dCollectionOwner", fi)) {
				String dCollectionOwner1 = (String) meta.get("dCollectionOwner");
				String dCollectionOwner2 = ResultSetUtils.getValue(rs,
						"dCollectionOwner");
				if (!dCollectionOwner1.equals(dCollectionOwner2)) {
					cd.setStatusReason("csCollectionUnableToUpdateCollection");
					throw new ServiceException(
							"!csCollectionUnableToUpdateCollection");
				}
			}
		}
	}

	public Properties getAssociatedMeta(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getAssociatedMeta(cd, true);
	}

	// empty values are dropped, except dCollectionOwner
	public Properties getAssociatedMeta(CollectionAdminHandler cd, boolean bInherit)
			throws ServiceException, DataException {

		// Query folders return their full criteria; hierarchy folders return a copy of their self
		// row, inherited when asked; other types return an empty set.
		if (getType() == QUERY_BASED_COLLECTION) {
			return getCriteria(cd, true);
		}
		if (getType() == HIERARCHY_COLLECTION) {
			Properties self = (Properties) getSelf(cd, bInherit).clone();
			// A blank parent id is reported as -1.
			String value = (String) self.get("dParentCollectionID");
			if ((value == null) || (value.length() == 0)) {
				self.put("dParentCollectionID", "-1");
			}
			Enumeration e = self.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.equals("dCollectionOwner")) {
					continue;
				}
				String strvalue = self.getProperty(key);
				if ((strvalue != null) && (strvalue.length() == 0)) {
					self.remove(key);
				}
			}
			// Without CollectionDynamicInherit, inheritance is reported as off whatever the row
			// says.
			if (!HelperHandler.getBool(SharedObjects
					.getEnvironmentValue("CollectionDynamicInherit"), false)) {
				self.put("dCollectionInherit", "0");
			}			
			return self;
		}
		return new Properties();
	}

	/**
	 * Path from the top down to this folder, stopping at folder nCol: for root/A/B, B gives
	 * "/A/B/" with nCol -1 and "/B/" with A's id.
	 */
	public String getSlashSeparatedPathAt(CollectionAdminHandler cd,int nCol) throws ServiceException,
			DataException {
		if ((getParent(cd) == null) || ((getType() == HIERARCHY_COLLECTION) && (getID() == nCol)))
			return "/";
		return getParent(cd).getSlashSeparatedPathAt(cd,nCol) + getName() + "/";
	}

	public String getSlashSeparatedPath(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		return getSlashSeparatedPathAt(cd,-1);
	}

	/**
	 * One result set per folder from the root's child down to this folder; the root itself adds
	 * nothing.
	 */
	public Vector getPath(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		Vector path = null;
		CollectionStructure parent = getParent(cd);
		if (parent == null) {
			path = new Vector();
		} else {
			path = parent.getPath(cd);
			ResultSet rs = getAsResultSet(cd);
			path.addElement(rs);
		}
		return path;
	}

	/**
	 * Concatenates the path rows in order, or returns an empty result set at the root.
	 */
	public ResultSet getPathAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		Vector path = getPath(cd);
		ResultSetWrapper rsw = null;
		if (path.size() > 0) {
			rsw = new ResultSetWrapper((ResultSet) path.elementAt(0));
			for (int i = 1; i < path.size(); i++) {
				rsw.appendResultSet((ResultSet) path.elementAt(i));
			}
		}
		return (rsw == null) ? new DataResultSet() : (ResultSet) rsw;
	}

	public int compare(Object obj1, Object obj2) {
		return ((CollectionStructure) obj1).getName().compareTo(
				((CollectionStructure) obj2).getName());
	}

	/**
	 * Counts direct child rows by stepping through the result set; 0 for non-hierarchy folders.
	 */
	public int getNumCollections(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (getType() != HIERARCHY_COLLECTION) {
			return 0;
		}
		String query = "SELECT * FROM " + cd.getCollectionTableName() + " WHERE "
				+ cd.getCollectionTableName() + ".dParentCollectionID="
				+ getID();
		ResultSet rs = cd.getResultSetSQL(query);
		int row = 0;
		if ((rs != null) && (!rs.isEmpty())) {
			do {
				row++;
			} while (rs.next());
		}
		return row;
	}

	/**
	 * Reads the count from the first column of QCollectionUnMarkedFoldersCount.
	 */
	public int getNumUnmarkedCollections(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		if (getType() != HIERARCHY_COLLECTION) {
			return 0;
		}
		Properties p = new Properties();
		p.put("dParentCollectionID", String.valueOf(this.getID()));
		ResultSet rs = cd.getWorkspace().createResultSet(
				"QCollectionUnMarkedFoldersCount", new PropParameters(p));
		int size = 0;
		if (rs != null && !rs.isEmpty()) {
			size = Integer.valueOf(rs.getStringValue(0)).intValue();
		}
		return size;
	}

	/**
	 * True when QdocnameInCollectionCount returns a count above zero.
	 */
	public boolean hasDocName(CollectionAdminHandler cd, String strDocName)
			throws ServiceException, DataException {
		Properties p = new Properties();
		p.put("dCollectionID", String.valueOf(this.getID()));
		p.put("dDocName", strDocName);
		ResultSet rs = cd.getWorkspace().createResultSet(
				"QdocnameInCollectionCount", new PropParameters(p));
		boolean docNameFound = (rs != null & !rs.isEmpty()) && Integer.valueOf(
				rs.getStringValue(0)).intValue() > 0;
		return docNameFound;
	}

	/**
	 * Sum of the handler's content count, the cached folder links and the QlinksInCollectionCount
	 * value.
	 */
	public int getNumContent(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		loadChildren(cd);
		Hashtable col = getCollectionLinksCache(cd);
		int size = ((CollectionUserHandler)cd).getNumContent(this);
		if (col != null) {
			size += col.size();
		}
		
		Properties p = new Properties(); 
		p.put("dCollectionID", String.valueOf(getID()));
		ResultSet rs = cd.getWorkspace().createResultSet("QlinksInCollectionCount",
				new PropParameters(p));
		if (!rs.isEmpty()) {
			size += Integer.valueOf(rs.getStringValue(0)).intValue();
		}
		return size;
	}

	public Row getRow(CollectionAdminHandler cd, DataResultSet rs)
			throws ServiceException, DataException {
		return getRow(cd, rs, false);
	}

	/**
	 * Fills a row for every possible column: the name and five flags from the in-memory fields
	 * first, then every associated meta value, which can replace them.
	 */
	public Row getRow(CollectionAdminHandler cd, DataResultSet rs, boolean bInherit)
			throws ServiceException, DataException {
		Row row = new Row(rs);
		String[] fields = getAllPossible(cd);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals("dCollectionName")) {
				row.set("dCollectionName", getName());
			} else if (fields[i].equals("dCollectionEnabled")) {
				row.set("dCollectionEnabled", getEnable() ? "1" : "0");
			} else if (fields[i].equals("dCollectionQueries")) {
				row
						.set("dCollectionQueries", getQueriesContent() ? "1"
								: "0");
			} else if (fields[i].equals("dCollectionInherit")) {
				row.set("dCollectionInherit", getInherit() ? "1" : "0");
			} else if (fields[i].equals("dChildManipulation")) {
				row
						.set("dChildManipulation", getChildManipulation() ? "1"
								: "0");
			}
		}
		Properties p = getAssociatedMeta(cd, bInherit);
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = p.getProperty(key);
			row.set(key, value);
		}
		return row;
	}

	/**
	 * Queries folder rows with the optional clause, the handler's read-security clause and, unless
	 * disabled folders are shown, an enabled filter; returns null when the handler gives no read
	 * clause.
	 */
	public ResultSet where(CollectionAdminHandler cd, String clause, String order)
			throws ServiceException, DataException {
		String query = "SELECT * FROM " + cd.getCollectionTableName() + ", "
				+ cd.getCollectionMetaTableName() + " WHERE "
				+ cd.getCollectionTableName() + ".dCollectionID="
				+ cd.getCollectionMetaTableName() + ".dCollectionID";
		String securityRead = cd.getReadSecurityClause();
		if ((clause != null) && (clause.length() != 0)) {
			query += " AND (" + clause + ")";
		}
		if (securityRead == null) {
			return null;
		}
		if (securityRead.length() != 0) {
			query += " AND (" + securityRead + ")";
		}
		if (!cd.isDisplayDisabled()) {
			query += " AND dCollectionEnabled <> 0";
		}
		if ((order != null) && (order.length() != 0)) {
			query += " " + order;
		}
		ResultSet rs = cd.getResultSetSQL(query);
		DataResultSet drs = new DataResultSet();
		drs.copyEx(rs, 0, true);
		return addSecurity(cd, verifyColumns(cd, drs));
	}

	/**
	 * True when every key in p has a value in rs equal to it ignoring case; an absent column means
	 * false.
	 */
	public boolean resultSetContains(ResultSet rs, Properties p) {
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String rsvalue = ResultSetUtils.getValue(rs, key);
			if (rsvalue == null) {
				return false;
			}
			if (!rsvalue.equalsIgnoreCase(p.getProperty(key))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes rows that lack an exact match for every key of p. Rows are visited from last to
	 * first so deleting one does not shift those still to visit; the cursor ends on the first row.
	 */
	public DataResultSet filter(ResultSet rs, Properties p) {
		DataResultSet drs = new DataResultSet();
		drs.copyEx(rs, 0, true);
		if (drs.isEmpty() || (p == null) || p.isEmpty()) {
			drs.first();
			return drs;
		}
		drs.first();
		int rows = drs.getNumRows();
		for (int i = rows - 1; i >= 0; i--) {
			drs.setCurrentRow(i);
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = p.getProperty(key);
				String rsvalue = ResultSetUtils.getValue(drs, key);
				if ((rsvalue == null) || !value.equals(rsvalue)) {
					drs.deleteCurrentRow();
					break;
				}
			}
		}
		drs.first();
		return drs;
	}
	/**
	 * Sorts a copy of rs by strOrderBy, then dOriginalName, then dCollectionName, using whichever
	 * are present, and returns the unsorted copy when none is. Descending order is made by moving
	 * rows: for [a,b,c] the loop moves c, then b, then a to the end, giving [c,b,a].
	 */
	public static DataResultSet reSort(ResultSet rs, String strOrderBy, boolean bSortDown)throws ServiceException, DataException {
		 if (rs == null) {
		  return null;
		 }
		 DataResultSet drs = new DataResultSet();
		 drs.copyEx(rs, 0, true);
		 int size = 0;
		 if (rs.getFieldInfoIndex(strOrderBy) > -1) {
		  size++;
		 }
		 if (rs.getFieldInfoIndex("dOriginalName") > -1) {
		  size++;
		 }
		 if (rs.getFieldInfoIndex("dCollectionName") > -1) {
		  size++;
		 }
		 String[] fields = new String[size];
		 int pos = 0;
		 if (rs.getFieldInfoIndex(strOrderBy) > -1) {
		  fields[pos] = strOrderBy;
		  pos++;
		 }
		 if (rs.getFieldInfoIndex("dOriginalName") > -1) {
		  fields[pos] = "dOriginalName";
		  pos++;
		 }
		 if (rs.getFieldInfoIndex("dCollectionName") > -1) {
		  fields[pos] = "dCollectionName";
		  pos++;
		 }
		 if (pos == 0) {
		  return drs;
		 }
		 // CollectionSortIgnoreCase selects the case-insensitive sort.
		 if (SharedObjects.getEnvValueAsBoolean(
		   "CollectionSortIgnoreCase", false)) {
			 ResultSetUtils.sortResultSet(drs, fields, 1);
		 } else {
		  ResultSetUtils.sortResultSet(drs, fields);
		 }
		 if (bSortDown) {
		  int nRows = drs.getNumRows();
		  for (int i = 1; i <= nRows; i++) {
		   drs.setCurrentRow(nRows - i);
		   Vector row = drs.getCurrentRowValues();

		   drs.deleteRow(nRows - i);
		   drs.addRow(row);
		  }
		 }
		 return drs;
		}

	public boolean isContentLoaded() {
		return m_bContentLoaded;
	}

	/**
	 * Content result sets of hierarchy folders keyed by Type (id, web view, released only), shared
	 * by all folders and handlers.
	 */
	static Hashtable m_content = new Hashtable();
	static boolean m_bDeletesTableUtils;

	// entries in the deletes table are only written when DeletesTableUtils is available
	static {
		m_bDeletesTableUtils = false;
		// Class.forName only tests whether the class can be loaded.
		try {
			Class.forName("zendatra.server.utils.DeletesTableUtils");
			m_bDeletesTableUtils = true;
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Stores a copy of rs as this folder's content: hierarchy folders in m_content under the
	 * handler's web-view and released-only flags, other types in their cache.
	 */
	public void setContent(CollectionAdminHandler cd, ResultSet rs) {
		m_bContentLoaded = true;
		DataResultSet rsContent = new DataResultSet();
		rsContent.copyEx(rs, 0, true);
		if (getType() == HIERARCHY_COLLECTION) {
			m_content
					.put(new Type(getID(), cd.isWebView(), cd
							.requestingReleasedOnly()), rsContent);
		} else {
			getCache(cd).setContentResultSet(rsContent);
		}
	}

	/**
	 * A single dOriginalName column listing the file names in the content cache.
	 */
	public ResultSet getContentAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		String[] fields = { "dOriginalName" };
		DataResultSet drs = new DataResultSet(fields);
		Enumeration e = getContentCache(cd).keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Vector row = new Vector();
			CollectionContent con = (CollectionContent) getContentCache(cd)
					.get(key);
			row.addElement(con.getFilename());
			drs.addRow(row);
		}
		return verifyColumns(cd, drs);
	}

	public ResultSet getContentAsResultSet(CollectionAdminHandler cd,
			String strOrderBy, String strDirection) throws ServiceException,
			DataException {
		return getContentAsResultSet(cd, strOrderBy, strDirection, true);
	}

	/**
	 * Returns null until setContent has run for this folder. Hierarchy content is copied under the
	 * stored set's lock so each caller works on its own copy; content links are placed before the
	 * content rows, dName is mapped to dOriginalName, and the result is sorted and given isLink
	 * and, with bSecure, security columns.
	 */
	public ResultSet getContentAsResultSet(CollectionAdminHandler cd,
			String strOrderBy, String strDirection, boolean bSecure)
			throws ServiceException, DataException {
		if (!m_bContentLoaded) {
			return null;
		}
		if (strOrderBy == null) {
			strOrderBy = "dName";
		}
		if (strDirection == null) {
			strDirection = "ASC";
		}
		boolean bSortDown = true;
		if ((strDirection != null) && strDirection.equals("ASC")) {
			bSortDown = false;
		}
		ResultSet rs = null;
		if (getType() == HIERARCHY_COLLECTION) {
			rs = (ResultSet) m_content.get(new Type(getID(), cd.isWebView(),
					cd.requestingReleasedOnly()));
			if (rs != null) {
				DataResultSet drs = null;
				synchronized (rs) {
					drs = new DataResultSet();
					drs.copyEx(rs, 0, true);
				}
				rs = drs;
			}
		} else {
			CollectionCache cc = getCache(cd);
			rs = cc.getContentResultSet();
		}
		if (rs == null) {
			return null;
		}
		ResultSet sc = getContentLinksAsResultSet(cd);
		if ((rs == null) || rs.isEmpty()) {
			rs = sc;
		} else if ((sc != null) && !sc.isEmpty()) {
			ResultSetWrapper rsw = new ResultSetWrapper(sc);
			rsw.appendResultSet(rs);
			rs = rsw;
		}
		if (rs == null) {
			rs = new DataResultSet();
		}
		if ((strOrderBy != null) && strOrderBy.equals("dName")) {
			strOrderBy = "dOriginalName";
		}

		rs = addLink(cd, CollectionStructure.reSort(rs, strOrderBy, bSortDown));
		if (bSecure) {
			rs = addContentSecurity(cd, rs);
		}
		rs = verifyColumns(cd, rs);
		return rs;
	}

	/**
	 * Folder links first, then child rows, both rewound; if either is empty the other is returned
	 * as is, otherwise both are copied into a new result set.
	 */
	public DataResultSet getChildrenResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		loadChildren(cd);
		DataResultSet sc = getCollectionLinksAsResultSet(cd);
		CollectionCache cc = getCache(cd);
		DataResultSet rsChildren = cc.getChildrenResultSet();
		if (rsChildren != null) {
			rsChildren.first();
		}
		if (sc != null) {
			sc.first();
		}
		if ((sc == null) || sc.isEmpty()) {
			return rsChildren;
		} else if ((rsChildren == null) || rsChildren.isEmpty()) {
			return sc;
		}
		DataResultSet drs = new DataResultSet();
		ResultSetWrapper rsw = new ResultSetWrapper(sc);
		rsw.appendResultSet(rsChildren);
		rsw.first();
		drs.copyEx(rsw, 0, true);
		return drs;
	}

	/**
	 * Mutable counter passed through the branch recursion to cap how many folders are added.
	 */
	public class Count {
		int m_nCount = 0;

		public Count inc() {
			m_nCount++;
			return this;
		}

		public int value() {
			return m_nCount;
		}
	}

	
	/**
	 * Appends the branch of each non-system child; nothing is added when this folder's parent is
	 * not a hierarchy folder.
	 */
	public ResultSet addChildren(CollectionAdminHandler cd, ResultSetWrapper rsw,
			int nMaxBranch, Count c) throws ServiceException, DataException {
		if ((getParent(cd) != null)
				&& (getParent(cd).getType() != CollectionStructure.HIERARCHY_COLLECTION)) {
			return rsw;
		}
		Hashtable table = getChildren(cd);
		synchronized (table) {
			Enumeration e = table.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				CollectionStructure child = (CollectionStructure) table.get(key);
				if (child.getType() != CollectionStructure.SYSTEM_COLLECTION) {
					child
							.getBranchAsResultSet(cd, rsw, nMaxBranch,
									c);
				} else {
					continue;
				}
			}
		}
		return rsw;
	}

	/**
	 * Depth-first: appends this folder's row with its dLevel, counts it, then its children;
	 * nMaxBranch -1 means no cap. With nMaxBranch 2 from the public variant, the first child and
	 * its first descendant are added and every later call returns null at once.
	 */
	public ResultSet getBranchAsResultSet(CollectionAdminHandler cd,
			ResultSetWrapper rsw, int nMaxBranch, Count c)
			throws ServiceException, DataException {
		if ((nMaxBranch != -1) && (c != null) && (c.value() >= nMaxBranch)) {
			return null;
		}
		ResultSetWrapper child = new ResultSetWrapper(getAsResultSet(cd, true, false, false));
		child.addColumn(new Column("dLevel", String.valueOf(getLevel())));
		rsw.appendResultSet(child);
		if (c != null)
			c.inc();
		return addChildren(cd,rsw, nMaxBranch, c);
	}

	/**
	 * Starts from an empty result set with the folder columns so the combined set has the full
	 * layout, adds this folder's row uncounted, then the capped branch, security and isLink
	 * columns and optional sorting, and rewinds.
	 */
	public ResultSet getBranchAsResultSet(CollectionAdminHandler cd,
			String strOrderBy, String strDirection, int nMaxBranch)
			throws ServiceException, DataException {
		if (strDirection == null) {
			strDirection = "ASC";
		}
		boolean bSortDown = true;
		if ((strDirection != null) && strDirection.equals("ASC")) {
			bSortDown = false;
		}
		ResultSet complete = new DataResultSet(CollectionHelper.toStringArray(getCollectionPossibleMeta(cd)));
		ResultSetWrapper parent = new ResultSetWrapper(complete);
		parent.appendResultSet(getAsResultSet(cd, true, false, false));
		parent.addColumn(new Column("dLevel", String.valueOf(getLevel())));
		ResultSetWrapper rsw = new ResultSetWrapper(parent);
		ResultSet rs = verifyColumns(cd,setExtraColumns(cd,addChildren(cd,rsw, nMaxBranch, new Count())));
		if (strOrderBy != null)
			rs = reSort(rs, strOrderBy, bSortDown);
		rs.first();
		return rs;
	}

	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd)
			throws ServiceException, DataException {
		return getChildrenAsResultSet(cd, null, null);
	}

	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd,
			String strOrderBy, String strDirection) throws ServiceException,
			DataException {
		return getChildrenAsResultSet(cd, strOrderBy, strDirection, null);
	}

	/**
	 * For hierarchy folders, returns null without read access; otherwise the child rows sorted
	 * (dName meaning dCollectionName) and filtered by p, plus rows for in-memory children of other
	 * types, and, unless disabled folders are shown, only enabled rows. Other folder types build
	 * rows from their in-memory children.
	 */
	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd,
			String strOrderBy, String strDirection, Properties p)
			throws ServiceException, DataException {
		if (strOrderBy == null) {
			strOrderBy = "dName";
		}
		if (strDirection == null) {
			strDirection = "ASC";
		}
		ResultSet rs2 = null;
		boolean bSortDown = true;
		if ((strDirection != null) && strDirection.equals("ASC")) {
			bSortDown = false;
		}
		if (getType() == HIERARCHY_COLLECTION) {
			if (!canRead(cd)) {
				cd.reassessSecurity();
				return null;
			}
			if ((strOrderBy != null) && strOrderBy.equals("dName")) {
				strOrderBy = "dCollectionName";
			}
			ResultSet childrenrs = getChildrenResultSet(cd);
			
			ResultSet rs = reSort(childrenrs, strOrderBy, bSortDown);
			DataResultSet rs3 = filter(rs, p);
			Hashtable children = getChildren(cd);

			synchronized (children) {
				Enumeration e = children.keys();
				Vector table = new Vector();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					CollectionStructure col = getChild(cd,key);
					// Hierarchy and query children are already in the rows and are skipped;
					// children of other types are skipped only when disabled while disabled
					// folders are hidden.
					if (col.getType() == HIERARCHY_COLLECTION || col.getType() == QUERY_BASED_COLLECTION || !col.getEnable()) {
						if (!cd.isDisplayDisabled()) {
							continue;
						}
					}
					if (col.getType() == HIERARCHY_COLLECTION || col.getType() == QUERY_BASED_COLLECTION) {
						continue; // already part of the children result set
					}
					if (p != null) {
						String strName = p.getProperty("dCollectionName");
						if ((strName != null)
								&& !strName.equals(col.getName())) {
							continue;
						}
						// Compared with String.valueOf of the flag, that is "true" or "false".
						String strEnable = p.getProperty("dCollectionEnable");
						if ((strEnable != null)
								&& !strEnable
										.equals(String.valueOf(col.getEnable()))) {
							continue;
						}
					}
					CollectionHelper.putInList(table, strOrderBy, bSortDown, col
							.getRow(cd, rs3).getVector(), rs3);
				}
				CollectionHelper.addVectors(rs3, table);
			}
			ResultSet rs4 = rs3;
			if (!cd.isDisplayDisabled()) {
				ResultSetRow rsr = new ResultSetRow() {
					public boolean contains(ResultSet theRs) {
						String strEnabled = ResultSetUtils.getValue(
								theRs, "dCollectionEnabled");
						return HelperHandler.getBool(strEnabled);
					}
				};
				ResultSetWrapper rsw = new ResultSetWrapper(rs3);
				rsw.addFilterRow(rsr);
				rs4 = rsw;
			}
			rs2 = verifyColumns(cd,setExtraColumns(cd,rs4));
		} else {
			String[] fields = getAllPossible(cd);
			DataResultSet rs = new DataResultSet(fields);
			Hashtable children = getChildren(cd);
			
			synchronized (children) {
				Enumeration e = children.keys();
				Vector table = new Vector();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					CollectionStructure child = (CollectionStructure) children.get(key);
					CollectionHelper.putInList(table, strOrderBy, bSortDown, child
							.getRow(cd, rs).getVector(), rs);
				}
				CollectionHelper.addVectors(rs, table);
			}
			rs2 = verifyColumns(cd,rs);
		}
		return rs2;
	}

	boolean canExist(CollectionAdminHandler cd) throws ServiceException,DataException {
		if(cd.getService().isConditionVarTrue("noSecurity")){
			return true;
		}
		if (!isGlobal(cd)) {
			return true;
		}
		if (getID() == -1) {
			return true;
		}
		ResultSet rs = addSecurity(cd, true, getAsResultSet(cd,false, true));
		if (rs.first() && !rs.isEmpty()) {
			return ResultSetUtils.getValue(rs, "dExists").equals("1");
		} else {
			return false;
		}
	}

	boolean canRead(CollectionAdminHandler cd) throws ServiceException,DataException {
		if(cd.getService().isConditionVarTrue("noSecurity")){
			return true;
		}
		if (!isGlobal(cd)) {
			return true;
		}
		if (getID() == -1) {
			return true;
		}
		ResultSet rs = addSecurity(cd, true, getAsResultSet(cd,false, true));
		if (rs.first() && !rs.isEmpty()) {
			return ResultSetUtils.getValue(rs, "dRead").equals("1");
		} else {
			return false;
		}
	}

	boolean canWrite(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if(cd.getService().isConditionVarTrue("noSecurity")){
			return true;
		}
		if (!isGlobal(cd)) {
			return true;
		}
		// The hierarchy root grants write only to folder admins; a root of another type gets no
		// write.
		if (getID() == -1 && getType() == HIERARCHY_COLLECTION ) {
			return canAdmin( cd);
		}else if (getID() == -1) {
			return false;
		}
		ResultSet rs = addSecurity(cd, true, getAsResultSet(cd,false, true),false);
		if (rs.first() && !rs.isEmpty()) {
			return ResultSetUtils.getValue(rs, "dWrite").equals("1");
		} else {
			return false;
		}
	}

	boolean canDelete(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if(cd.getService().isConditionVarTrue("noSecurity")){
			return true;
		}
		if (!isGlobal(cd)) {
			return true;
		}
		// The root is refused here.
		if (getID() == -1) {
			return false;
		}
		ResultSet rs = addSecurity(cd, true, getAsResultSet(cd,false, true),false);
		if (rs.first() && !rs.isEmpty()) {
			return ResultSetUtils.getValue(rs, "dDelete").equals("1");
		} else {
			return false;
		}
	}

	boolean canAdmin(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if(cd.getService().isConditionVarTrue("noSecurity")){
			return true;
		}
		
		if (!isGlobal(cd)) {
			return true;
		}
		ResultSet rs = addSecurity(cd, true, getAsResultSet(cd,false, true),false);
		if (rs.first() && !rs.isEmpty()) {
			return ResultSetUtils.getValue(rs, "dAdmin").equals("1");
		} else {
			return false;
		}
	}

	/**
	 * Strips the quotes from the group literal and tests privilege bit 8 of the user's rights in
	 * it; "'Public'" is checked as Public.
	 */
	boolean canAdminGroup(CollectionAdminHandler cd, String strGroup)
			throws DataException, ServiceException {
		return ((SecurityUtils.determineGroupPrivilege(cd.getService()
				.getUserData(), strGroup.substring(1, strGroup.length() - 1)) & 8) != 0);
	}

	/**
	 * Only with UseCollaboration: builds entity values from the folder row and asks for privilege
	 * 8 for the current user; a ServiceException is printed and treated as no access.
	 */
	boolean canEntityAdmin(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		if (SharedObjects.getEnvValueAsBoolean("UseCollaboration", false)) {
			try {
				DocumentAccessSecurity das = ((SecurityImplementor) cd
						.getService().getSecurityImplementor())
						.getDocumentAccessSecurity();
				if (das.m_service == null) {
					das.m_service = cd.getService();
				}
				List<EntityValue> entityValues = das.createEntityList();
				das.populateEntityList(entityValues, null, getAsResultSet(cd,
						false, true), false, false);
				return das.hasEntityPrivilege(cd.getService()
						.getUserData().m_name, entityValues,
						8);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * With FoldersModifyWithRW true (the default) or collaboration, modify means write; otherwise
	 * it means delete or admin.
	 */
	public boolean hasModifyAccess(CollectionAdminHandler cd) throws DataException,
			ServiceException {
		if (!SharedObjects.getEnvValueAsBoolean("FoldersModifyWithRW", true) && !HelperHandler.useCollaboration()) {
			return (canDelete(cd) || canAdmin(cd));
		} else {
			return canWrite(cd);				
		}
	}

	/**
	 * Same rule read from an existing security row's dWrite or dDelete.
	 */
	protected boolean hasModifyAccess(ResultSet securityRS) {
		if (!SharedObjects.getEnvValueAsBoolean("FoldersModifyWithRW", true)
				&& !HelperHandler.useCollaboration()) {
			return HelperHandler
					.getBool(ResultSetUtils.getValue(securityRS,
							"dDelete"));			
		} else {
			return HelperHandler
					.getBool(ResultSetUtils.getValue(securityRS,
							"dWrite"));			
		}
	}

	/**
	 * Caches per folder whether any enabled folder of the type exists. A refresh may null
	 * m_typeTable during the query; the table captured before it is put back so the result can
	 * still be stored.
	 */
	public boolean doesTypeExist(CollectionAdminHandler cd, int type)
			throws ServiceException, DataException {
		Integer i = new Integer(type);
		Boolean b;

		if (m_typeTable == null) {
			m_typeTable = new Hashtable();
		}

		b = (Boolean) m_typeTable.get(i);

		if (b == null) {
			Hashtable backup = m_typeTable;
			b = (doesTypeExist(type,cd) ? Boolean.TRUE : Boolean.FALSE);
			if (m_typeTable == null) { // an update happened in between
				m_typeTable = backup;
			}
			m_typeTable.put(i, b);
		}

		return b.booleanValue();
	}

	/**
	 * Also cached in the service under COLLECTION_TYPE_<type>, for example COLLECTION_TYPE_3 for
	 * query folders.
	 */
	static boolean doesTypeExist(int type, CollectionAdminHandler cd)
			throws ServiceException, DataException {
		String key = "COLLECTION_TYPE_" + Integer.toString(type);
		Boolean exists = (Boolean) cd.getService().getCachedObject(key);

		if (exists != null) {
			return exists.booleanValue();
		}

		String query = "SELECT * from " + cd.getCollectionTableName()
				+ " WHERE dCollectionType=" + type + " AND dCollectionEnabled <> 0";
		ResultSet rs = cd.getResultSetSQL(query);
		exists = ((rs != null) && (!rs.isEmpty())) ? Boolean.TRUE : Boolean.FALSE;

		cd.getService().setCachedObject(key, exists);
		return exists.booleanValue();
	}

	/**
	 * False when the handler has no root.
	 */
	static boolean hasQueryBased(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		CollectionStructure root = ((CollectionUserHandler) cd).getRoot();
		return (root == null) ? false : root.doesTypeExist(cd, QUERY_BASED_COLLECTION);
	}

	/**
	 * Query folders are referenced by slash path and hierarchy folders by id; other types give an
	 * empty set.
	 */
	public Properties getReference(CollectionAdminHandler cd) throws ServiceException,
			DataException {
		Properties p = new Properties();
		if (this.getType() == CollectionStructure.QUERY_BASED_COLLECTION) {
			p.put("hasCollectionPath", "true");
			p
					.put("dCollectionPath", CollectionHelper
							.getSlashSeperatedString(this.getPath(cd)));
		}
		if (this.getType() == CollectionStructure.HIERARCHY_COLLECTION) {
			p.put("hasCollectionID", "true");
			p.put("dCollectionID", String.valueOf(this.getID()));
		}
		return p;
	}

	public String getContentType() throws ServiceException, DataException {
		if (this.getType() == CollectionStructure.QUERY_BASED_COLLECTION) {
			return "folder/query";
		} else if (this.getType() == CollectionStructure.HIERARCHY_COLLECTION) {
			return "folder/hierarchy";
		}
		return "folder/unknown";
	}

	/**
	 * Returns a fixed release descriptor string; arg is ignored.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 112954 $";
	}
	
	/**
	 * Replaces "&amp;" with "&" and then decodes XML escape sequences through
	 * StringUtils.decodeXmlEscapeSequence; null or blank names are returned unchanged.
	 */
	public static String getUrlDecodedEscapeSequence(String name){
		if (name != null && !"".equals(name.trim())) {
		name = name.replaceAll("&amp;", "&");
		return zendatra.common.StringUtils.decodeXmlEscapeSequence(name.toCharArray(), 0, name.length());
		} else {
			return name;
		}
	}
	
	/**
	 * Rewrites column 1 of every row with the decoded dLinkName and leaves the cursor past the
	 * last row, so callers rewind it.
	 */
	public DataResultSet decodeExistingEncodedLinkNamesForDisplay(
			DataResultSet drs) throws DataException {
		drs.first();
		if (!drs.isEmpty()) {
			do {
			drs.setCurrentValue(1, getUrlDecodedEscapeSequence(ResultSetUtils.getValue(
					drs, "dLinkName")));
			} while (drs.next());
		}
		return drs;
	}



}
