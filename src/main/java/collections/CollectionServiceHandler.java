/*
 * Serves folder ("collection") requests that read their input from the request binder m_binder. It
 * resolves folder paths from either a slash-separated dCollectionPath or numbered levelN fields,
 * and checks folder names. It edits a metadata field's option list by reading the current options
 * with SQL, rewriting them as newline-joined text and running UPDATE_OPTION_LIST. It also copies
 * the primary file to a temp path for later checkin filters. The option helpers rely on
 * isOptionList leaving the DocMetaDefinition cursor on the matched field row, so that call must
 * come before the option key is read.
 */
package collections;

import daldatra.HelperUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * @hide
*/
public class CollectionServiceHandler extends CollectionSearchHandler
{
    /**
     * @hide
    */
	static int m_count = 0;
    /**
     * Shared by every instance; each constructor call replaces it with a new LimitedResource.
     */
    static LimitedResource m_lr = null;
    
    /**
     * @hide
    */
    public CollectionServiceHandler()
    {
        try {
            // If the class lookup fails, the exception is swallowed and m_lr keeps whatever value
            // it had before.
            m_lr = new LimitedResource(5, Class.forName("collections.CollectionBuffer"));
        }
        catch (ClassNotFoundException e) { }
    }

    /**
     * @hide
    */
    protected int getCollectionSize() throws ServiceException, DataException{ return 0; }
    
    /**
     * @hide
    */
    protected int getSpecifiedLevel()    { return getSpecifiedLevel(""); }
    
    /**
     * @hide
    */
    protected int getSpecifiedLevel(String prefix)
    {
        // A missing numlevels gives -1, meaning "not given"; a value that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        String strLevel = m_binder.getLocal(prefix + "numlevels");
        if( strLevel == null ) return -1;
        return Integer.valueOf(strLevel).intValue();
    }
    
    /**
     * @hide
    */
    public void validateCollectionName() throws ServiceException, DataException
    {
        String collection = m_binder.getLocal("collection");
        // Rejects an empty name and any name containing '/', '\\' or '?', because those characters
        // would break path and URL handling of folder names.
        if( collection.length() == 0 || collection.indexOf('/') != -1 
            || collection.indexOf('\\') != -1 || collection.indexOf('?') != -1 ) {
            m_service.createServiceException(null, "!csCollectionInvalidCharactersInCollection");
        }
    }

    /**
     * @hide
    */
    protected Vector getSpecifiedCollections() throws ServiceException, DataException
    {
        return getSpecifiedCollections("");
    }
    
    /**
     * @hide
    */
    protected Vector getSpecifiedCollections(String prefix) throws ServiceException, DataException
    {
        // When hasCollectionPath is true, the explicit path wins and the levelN fields are
        // ignored; a missing dCollectionPath in that mode is an error rather than a fallback.
        boolean hasCollectionPath = DataBinderUtils.getBoolean(m_binder, prefix + "hasCollectionPath", false);
        if (hasCollectionPath) {
            String dCollectionPath = m_binder.getLocal(prefix + "dCollectionPath");
            if (null == dCollectionPath) {
                throw new ServiceException(LocaleUtils.encodeMessage("csCollectionPathNotSpecified", null, null));
            }
            return CollectionHelper.getSlashSeparatedList(m_binder.getLocal(prefix + "dCollectionPath"));
        }
        
        // Reads level0, level1 and so on, and stops at the first missing index; with level0=A,
        // level1=B and no level2 the result is [A, B], and any level3 is never read. With no
        // level0, the method returns null, not an empty Vector.
        String value = m_binder.getLocal(prefix + "level0");
        if( value == null ) return null;
        Vector collectionNames = new Vector();
        collectionNames.addElement(value);
        int i = 1;
        while( value != null )
        {
            value = m_binder.getLocal(prefix + "level" + i);
            if( value != null ) {
                collectionNames.addElement(value);
                ++i;
            }
        }
        return collectionNames;
    }
    
    /**
     * @hide
    */
    protected boolean allMetaSpecified() throws ServiceException, DataException {
        int level = getSpecifiedLevel();
        // With getCollectionSize returning 0 as defined here, any given numlevels of 0 or more
        // counts as complete, and only an absent numlevels (-1) gives false.
        if( level != -1 && level >= getCollectionSize() ) return true;
        return false;
    }
    
    /**
     * @hide
    */
    protected static String getCollectionDir() throws ServiceException, DataException
    {
        // Creates the collectionconfig subdirectory under the app data directory if needed, so
        // callers can write to the returned path, which ends in a slash.
        FileUtils.checkOrCreateSubDirectory(DirectoryLocator.getAppDataDirectory(),"collectionconfig/");
        return DirectoryLocator.getAppDataDirectory() + "collectionconfig/";
    }
    
    /**
     * @hide
    */
    protected Vector getAllOptions(Properties p, String meta, boolean isWebView)
            throws ServiceException, DataException
    {
        DataBinder db = new DataBinder();
        // Works on a clone so the search flags added below never appear in the caller's
        // Properties.
        Properties params = (Properties)p.clone();
        params.put("field", meta);
        params.put("current", "true");
        params.put("collection", "true");
        params.put("groupby", "true");
        params.put("collectionconverted", "true");
        if (isWebView) {
            params.put("webview", "true");
        }
        db.setLocalData(params);
        // Runs a grouped search on the field, then returns the first column of each row of the
        // "content" result set; no rows gives an empty Vector.
        executeCommand("COLLECTION_SEARCH_CONTENT", db, true, false);
        ResultSet rs = db.getResultSet("content");
        Vector opts = new Vector();
        if( rs != null && !rs.isEmpty())
        {
            rs.first();
            do {
                opts.addElement(rs.getStringValue(0));
            } while(rs.next());
        }
        return opts;
    }

    /**
     * Returns the dOption values stored for one option-list key, in result order, or an empty
     * Vector when nothing matches.
     */
    private Vector  getOptions(String key) throws ServiceException, DataException
    {
        // quotes are doubled so the key stays inside the SQL string literal
        String select = "select dOption from OptionsList where dKey='"
                + (key == null ? null : key.replace("'", "''")) + "'";
        ResultSet rs = getResultSetSQL(select);
        Vector list = new Vector();
        if( rs == null || rs.isEmpty() ) return list;
        rs.first();
        do {
            list.addElement(rs.getStringValue(0));
        } while(rs.next());
        return list;
    }
    
    /**
     * @hide
    */
    protected void addOption(String list, String option) throws ServiceException, DataException
    {
        MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
        if (mData == null || mData.isEmpty())
             return;
        if( isOptionList(list) ) {
            // The cursor is still on the row that isOptionList matched, so this reads the
            // option-list key of that field.
            String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
            Vector opts = getOptions(optionKey);
            String strOptions = "";
            for(int i = 0; i < opts.size(); ++i) {
                // Drops an empty last entry so the rebuilt text has no blank line before the new
                // option; an empty entry elsewhere is kept.
                if (i != opts.size()-1 || ((String)opts.elementAt(i)).length() != 0) {
                    strOptions += opts.elementAt(i) + "\n";
                }
            }
            strOptions += option;
            m_binder.putLocal("dKey", optionKey);
            m_binder.putLocal("OptionListString", strOptions);
            executeCommand("UPDATE_OPTION_LIST", m_binder, true, false);
        }
    }
    
    private void removeOption(String list, String option) throws ServiceException, DataException
    {
        if( list == null || option == null ) return;
        MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
        if (mData == null || mData.isEmpty())
             return;
        if( isOptionList(list) ) {
            String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
            Vector opts = getOptions(optionKey);
            int before = opts.size();
            for(int i = 0; i < opts.size(); ++i) {
                // Removes only the first matching option; duplicates after it stay.
                if( opts.elementAt(i).equals(option) ) {
                    opts.removeElementAt(i);
                    break;
                }
            }
            // Nothing matched, so the stored list is left untouched and no update is run.
            if( before == opts.size() ) return;
            String strOptions = "";
            for(int i = 0; i < opts.size(); ++i) {
                strOptions += opts.elementAt(i);
                if( i < opts.size() - 1 ) {
                    strOptions += '\n';
                }
            }
            m_binder.putLocal("dKey", optionKey);
            m_binder.putLocal("OptionListString", strOptions);
            executeCommand("UPDATE_OPTION_LIST", m_binder, true, false);
        }
    }
    
    /**
     * Scans DocMetaDefinition for the field named list and reports whether its option-list column
     * parses to a nonzero integer. It leaves the cursor on the matched row for the caller to read.
     */
    private boolean isOptionList(String list)
    {
        boolean found = false;
        MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
        if (mData != null && !mData.isEmpty())
        {
            mData.first();
            do {
                if( mData.getStringValue(mData.m_nameIndex).equals(list) ) {
                    found = Integer.valueOf(mData.getStringValue(mData.m_isOptionListIndex)).intValue() != 0;
                    break;
                }
            } while (mData.next());
        }
        return found;
    }
    
    /**
     * @hide
    */
    public void alterOptionList() throws ServiceException, DataException
    {
        String list = m_binder.getLocal("toggle");
        String optionfrom = null;
        String optionto = null;
        if( list != null ) {
            // The value under the field's own name is the option to replace, and "to"+field holds
            // the new one; the removal runs before the add, so a rename keeps one entry.
            optionfrom = m_binder.getLocal(list);
            optionto = m_binder.getLocal("to" + list);
        } else {
            return;
        }
        
        removeOption(list, optionfrom);
        addOption(list, optionto);
    }

    /**
     * @hide
    */
    public void removeOption() throws ServiceException, DataException
    {
        boolean bIsWebView = getBool(m_binder.getLocal("webview"));
        String list = m_binder.getLocal("toggle");
        if( list == null ) return;
        String option = m_binder.getLocal(list);
        if( option == null ) return;
        Properties p = new Properties();
        p.put(list, option);
        // The option is removed only when no content carries that value in the field; otherwise
        // the service exception path is taken.
        ResultSet rs = getAllContentMatching(m_workspace, p, bIsWebView);
        if( rs != null && !rs.isEmpty() ) {
            m_service.createServiceException(null, "!csCollectionUnableToRemoveOption");
        }
        else {
            removeOption(list, option);
        }
    }
    
    /**
     * @hide
    */
    protected Properties getAllConfig(String[] options)
    {
        Properties p = new Properties();
        
        for (int i = 0; i < options.length; ++i) {
            String value = m_binder.getLocal(options[i]);
            if (value != null) {
                // filenameMetaOrder must start with dDocName: "xTitle" becomes "dDocName/xTitle",
                // "dDocName/xTitle" is kept, and an empty value stays empty.
                if (options[i].equals("filenameMetaOrder")) {
                    // an empty filenameMetaOrder is kept as it is
                    if (0 != value.length()) {
                        // require the primary name field
                        if (!value.startsWith("dDocName")) {
                            value = "dDocName/" + value;
                        }
                    }
                }
                p.put(options[i], value);
            }
        }
        return p;
    }
    
    /**
     * @hide
    */
    public void checkInRev() throws ServiceException, DataException
    {
        // Runs the checkin form on a shallow copy, then passes that copy's DOC_INFO result set to
        // HelperUtils.fillInLocalIfNotDefinedFromResultSet.
        DataBinder db = m_binder.createShallowCopy();
        executeCommand("CHECKIN_SEL_FORM", db, true, false);
        HelperUtils.fillInLocalIfNotDefinedFromResultSet(db, 
                    db.getResultSet("DOC_INFO"), null, null, true, true);
    }
    
    /**
     * @hide
    */
    protected void mapPrimaryFile(DataBinder db) throws ServiceException, DataException
    {
        // The temp name is the next file counter plus the extension, for example counter 42 and
        // dExtension "pdf" give "42.pdf" under DataBinder.m_tempDir.
        String tempFileName = ""+DataBinder.getNextFileCounter();
        String extension = db.getLocal("dExtension");
        if( extension != null && extension.length() > 0 )
        {
            tempFileName = tempFileName + "." + extension;
        }
        String tempFilePath = DataBinder.m_tempDir + tempFileName;

        // Set before createDescriptor so the descriptor refers to the primary rendition.
        db.putLocal("RenditionId", "primaryFile");
        IdcFileDescriptor descriptor = m_service.m_fileStore.createDescriptor(db, null, m_service);
        try
        {
            m_service.m_fileStore.copyToLocalFile(descriptor, new File(tempFilePath), null);
        }
        catch (IOException e)
        {
            m_service.createServiceException(e, null);
        }
        // Registers the copy as a temp file of the binder and publishes its path as
        // primaryFile:path, the key CollectionValidateCheckinData reads first.
        db.addTempFile(tempFilePath);
        db.putLocal("primaryFile:path", tempFilePath);
    }

    /**
     * @hide
    */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed build-information string; the argument is not used.
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 97821 $";
    }
}
