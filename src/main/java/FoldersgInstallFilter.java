/*
 * Runs as a server filter for the Folders_g component and picks its work from the
 * "filterParameter" string cached on the execution context: config init, install after services
 * load, subject initialization, or uninstall. Before any of these it stops startup with a fatal
 * error on older product versions, unless a sufficient core-update feature is enabled or the check
 * is switched off. The install path reads Config rows keyed by version identity strings to decide
 * which one-time schema upgrades still need to run. It then sets up metadata fields and the
 * component's config.cfg and install.cfg, registers the folder ID counter, and verifies tables and
 * default folders. Version data is published in SharedObjects under "Folders" for other code to
 * read, and uninstall hides the component's metadata fields and removes its install marker.
 */
import collections.CollectionAdminHandler;
import collections.CollectionHelper;
import collections.CollectionUserHandler;
import collections.GUID;
import collections.HelperHandler;

import daldatra.HelperUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcCounterUtils;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.SerializeTable;
import zendatra.server.ServerConfigurationAnalyzer;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentFeatures;
import zendatra.server.utils.ComponentInstaller;
import zendatra.server.utils.ComponentListManager;
import zendatra.server.utils.ComponentPreferenceData;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Apart from the fixed Version markers and the static component name, no state is kept between
 * calls. Each doFilter call works only from the workspace, binder and context it receives, plus
 * SharedObjects and Config rows.
 */
public class FoldersgInstallFilter implements FilterImplementor
{
    /**
     * Class to compare version levels
     */
    public class Version
    {
        /**
         * The constructor overwrites all five defaults, so these zeros and the null never appear
         * on a built instance.
         */
        int m_nVersionMax = 0;
        float m_fVersionMin = 0;
        int m_nRevision = 0;
        int m_nPointRevision = 0;
        Date m_dBuildDate = null;

        /**
         * Values are stored as given and nothing is checked. A null builddate causes equals on
         * another instance and getBuildYearMonthDayStr to throw NullPointerException.
         */
        public Version(int versionmax, float versionmin, int revision, int pointrevision, Date builddate)
        {
            m_nVersionMax = versionmax;
            m_fVersionMin = versionmin;
            m_nRevision = revision;
            m_nPointRevision = pointrevision;
            m_dBuildDate = builddate;
        }

        /**
         * This overloads Object.equals rather than overriding it, so it is chosen only when the
         * argument's static type is Version, as in doPrior. All five parts must match, including
         * the build Date to the millisecond.
         */
        public boolean equals(Version v)
        {
            return ((v.getVersionMax() == getVersionMax()) && 
                    (v.getVersionMin() == getVersionMin()) && 
                    (v.getRevision() == getRevision()) && 
                    (v.getPointRevision() == getPointRevision()) &&
                    (v.getBuildDate().equals(getBuildDate())));
        }
        public int getVersionMax() { return m_nVersionMax; }
        public float getVersionMin() { return m_fVersionMin; }
        public int getRevision() { return m_nRevision; }
        public int getPointRevision() { return m_nPointRevision; }
        public Date getBuildDate() { return m_dBuildDate; }
        /**
         * Calendar.MONTH is zero-based, so the middle number is the same month argument that was
         * passed to the GregorianCalendar constructor, not the calendar month. The three parts are
         * joined with underscores and are not zero-padded.
         */
        public String getBuildYearMonthDayStr() { Calendar c = new GregorianCalendar(); c.setTime(m_dBuildDate); return c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.DATE); }
    }

    /**
     * Each marker stands for one upgrade step. getIdentity turns it into the Config key that
     * records the step as done, so changing any value here makes that step look undone, and it
     * reruns on installs that already have it.
     */
    Version linkidstodrevclassid = new Version(7, 0, 90, 0, new GregorianCalendar(2004, 3, 4).getTime());
    Version tableswithoutforeign = new Version(7, 0, 90, 0, new GregorianCalendar(2004, 4, 8).getTime());
    Version fieldlengths = new Version(7, 5, 156, 0, new GregorianCalendar(2006, 3, 21).getTime());
    Version lastmodifieddate = new Version(7, 5, 128, 0, new GregorianCalendar(2005, 5, 11).getTime());
    Version linkname = new Version(7, 5, 167, 0, new GregorianCalendar(2006, 6, 8).getTime());
    Version mounts = new Version(7, 5, 167, 0, new GregorianCalendar(2007, 5, 21).getTime());
    /**
     * The identity of current is the ComponentUpdate key for a whole install. Its VersionMax
     * alone, 8, is the ComponentInstall key that doInstall checks and doUninstall deletes.
     */
    Version current = new Version(8, 0.1f, 0, 1, new GregorianCalendar(2008, 5, 15).getTime());

    /**
     * Used both as the Config row name and as the component name for install IDs and config paths.
     * Some calls below write the literal "Folders_g" instead, and that must match this value.
     */
    private static String compName = "Folders_g";

    //  ---------------------------------------------------------------------------

    public Version getCurrentVersion()
    {
        return current;
    }

    public void setVersion()
    {
        // Publishes current under the "Folders" object group. The getFolders* getters near the end
        // cast these entries back, so the types stored here (Integer, Float, Integer, Integer,
        // Date) must stay in step with them.
        SharedObjects.putObject("Folders", "VersionMax", new Integer(current.getVersionMax()));
        SharedObjects.putObject("Folders", "VersionMin", new Float(current.getVersionMin()));
        SharedObjects.putObject("Folders", "Revision", new Integer(current.getRevision()));
        SharedObjects.putObject("Folders", "PointRevision", new Integer(current.getPointRevision()));
        SharedObjects.putObject("Folders", "BuildDate", current.getBuildDate());
    }

    //  ----------------------------------------------------------------------------

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // Ensure core update feature is enabled and has the correct version, otherwise
        // halt installation.
        String lastVersionWithoutSupport = "7.2.2.184";
        // Per SystemUtils.isOlderVersion, this is true when the listed version is older than the
        // running product. In that case the core-update feature check below is skipped entirely.
        boolean isSupportedWithoutCoreUpdate = 
                        SystemUtils.isOlderVersion(lastVersionWithoutSupport, VersionInfo.getProductVersionInfo());
        // The environment flag skipFoldersGCompatibilityCheck defaults to false. Setting it
        // bypasses the whole version and feature check.
        boolean skipCompatibilityCheck = SharedObjects.getEnvValueAsBoolean("skipFoldersGCompatibilityCheck", false);
        if (!skipCompatibilityCheck && !isSupportedWithoutCoreUpdate)
        {
            String minimumSupportedVersion = "7.2.2.185";
            String featureCoreUpdate = "CS10gR3CoreUpdate";
            String featureLevelCoreUpdate = "1.0.0.96";

            // Make sure ComponentInstaller.getAppFeatureLevels() exists.
            String msg = null;
            try
            {
                // Looks up getAppFeatureLevels(boolean, boolean, String[]) by reflection first. On
                // a core that lacks it, this gives a localized fatal message and a
                // ServiceException instead of a NoSuchMethodError from the direct call further
                // down.
                ComponentInstaller.class.getMethod("getAppFeatureLevels", new Class[] {Boolean.TYPE, Boolean.TYPE, new String[0].getClass()});
            } catch (NoSuchMethodException nsme)
            {
                System.err.println(" **** FAILED TO FIND getAppFeatureLevels method! ****");
                msg = LocaleUtils.encodeMessage("csFoldersInstallFailSystemVersionCompatibility", null, minimumSupportedVersion, 
                       featureCoreUpdate, featureLevelCoreUpdate);
                Report.fatal(null, msg, null);
                throw new ServiceException(msg);
            }

            // With (true, false) the call returns the enabled features, as a map from feature name
            // to level string.
            ComponentFeatures cf = new ComponentFeatures();

            // Now verify the enabled CS Core update level
            Map enabledFeatures = cf.getAppFeatureLevels(true, false, null);
            String csCoreUpdateFeatureLevel = (String)enabledFeatures.get(featureCoreUpdate);
            // A level passes when it is present and not older than the required level. For
            // example, a level equal to or above the required one passes, while a missing feature
            // or a lower level fails.
            boolean hasSufficientCoreUpdateLevel = 
                        ((csCoreUpdateFeatureLevel != null) && 
                        !SystemUtils.isOlderVersion(csCoreUpdateFeatureLevel, featureLevelCoreUpdate));

            // Failing here always ends with Report.fatal and a ServiceException, so no filter hook
            // runs. Only the wording of the message depends on the case.
            if (!hasSufficientCoreUpdateLevel)
            {
                // Determine if core update feature is disabled.
                if (csCoreUpdateFeatureLevel == null)
                {                
                    // Not enabled, so check whether it is installed but disabled
                    Map disabledFeatures = cf.getAppFeatureLevels(false, true, null);
                    // With (false, true) the call returns the disabled features. A sufficient
                    // level found only here means the update is installed but switched off.
                    csCoreUpdateFeatureLevel = (String)disabledFeatures.get(featureCoreUpdate);
                    if ((csCoreUpdateFeatureLevel != null) &&
                        !SystemUtils.isOlderVersion(csCoreUpdateFeatureLevel, featureLevelCoreUpdate))
                    {
                        // Core update is disabled, so have appropriate message
                        msg = LocaleUtils.encodeMessage("csFoldersInstallFailCoreUpdateNotEnabled", null, featureCoreUpdate);
                    }
                }
                // msg is still null when the feature is absent in both maps or present but too
                // old, so the general compatibility message is used.
                if (msg == null)
                {
                    msg = LocaleUtils.encodeMessage("csFoldersInstallFailSystemVersionCompatibility", null, minimumSupportedVersion, 
                                                  featureCoreUpdate, featureLevelCoreUpdate);
                }
                Report.fatal(null, msg, null);
                throw new ServiceException(msg);
            }
        }

		// A missing or non-String parameter makes the filter return 0 without doing anything.
		Object paramObj = cxt.getCachedObject("filterParameter");
        if( paramObj == null || !(paramObj instanceof String) )
        {
            return 0;
        }

        String param = (String)paramObj;
        IdcExtendedLoader loader = null;
        // When the context is itself a loader, its workspace also fills in a null ws. A Service
        // context gets a freshly built loader. Any other context leaves loader null, and only the
        // install and uninstall branches use it.
        if (cxt instanceof IdcExtendedLoader)
        {
            loader = (IdcExtendedLoader) cxt;
            if (ws == null)
                ws = loader.getLoaderWorkspace();
        }
        else if (cxt instanceof Service)
            loader = (IdcExtendedLoader) ComponentClassFactory.createClassInstance("IdcExtendedLoader",
                    "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");

		// Runs at config init: reports legacy component conflicts, publishes version data, and
		// sets the WebUrl-mapped folders flag.
		if( param.equals( "extraAfterConfigInit" ) )
		{
			// Conflicts are only reported as an error here and are not thrown, so startup carries
			// on either way.
			hasConflictingLegacyComponent();
            setVersion();

            // Flag WebUrl-mapped folders when the WebUrlMap component is enabled and its classes can be loaded
            boolean isWeburlmapFound = false;
            DataResultSet enabledComponents = SharedObjects.getTable("Components");
    		String status = ResultSetUtils.findValue(enabledComponents, "name", "WebUrlMapPlugin", "status");
    		// Both conditions must hold: the component is listed as Enabled, and its utility class
    		// loads. If either fails, the environment value is not set.
    		isWeburlmapFound = (status != null && status.equals("Enabled"));
    		try
    		{	
    			Class.forName("weburlmap.WebUrlMapUtils");
    		}
    		catch (ClassNotFoundException cnfe)
    		{
    			isWeburlmapFound = false;
    		}
    		if ( isWeburlmapFound )
    		{
    			SharedObjects.putEnvironmentValue("WebUrlMappedFoldersEnabled", "1");
    		}
		}
		else if( param.equals("extraAfterServicesLoadInit") )
		{
            // doInstall runs first, so that initialize and the two subservices see any tables,
            // columns and metadata fields it has just added or changed.
            doInstall(loader, ws, binder, cxt);
            initialize(ws);

			HelperUtils.executeService("FOLDERSLOCAL.INITIALIZE_SUB", null, ws, binder, false, null);

		    HelperUtils.executeService("INDEXERSTATE.INITIALIZE_SUB", null, ws, binder, false, null);
		}
		else if( param.equals( "initSubjects" ) )
		{
            // In case running in no-DB mode is the case bail out.
            if (ws == null)
            {
                Report.trace("system", "Not initializing Folders_g without a database connection.", null);
                return 0;
            }
			// Meta priming and column mapping need a live workspace, which the null check above
			// guarantees.
			initialize(ws);
            setWorkspace(ws);

            // Defaults to true, so the deprecation alert appears only when
            // DisableFoldersgDeprecationMessage is explicitly set to false.
            boolean disableFoldersgDeprecationMesssage = SharedObjects.getEnvValueAsBoolean("DisableFoldersgDeprecationMessage", true);
            if (!disableFoldersgDeprecationMesssage)
            {
                IdcMessage message = IdcMessageFactory.lc("csFoldersgDeprecationMesssage", new Object[0]);
                ServerConfigurationAnalyzer.addAlert("FoldersgDeprecationMesssage", message,  null);
            }
        }
        else if( param.equals("FoldersComponentUninstallFilter"))
        {
			// Uninstall errors are caught inside doUninstall, so this branch also ends by
			// returning 0.
			doUninstall(loader, ws, binder, cxt);
        }

        return 0;
    }

    //  ---------------------------------------------------------------------------

    public void initialize(Workspace ws)
        throws ServiceException, DataException
    {
        // primeMeta runs before syncCollectionMetaTable, as in every caller of this method.
        CollectionAdminHandler.primeMeta(ws);
        CollectionAdminHandler.syncCollectionMetaTable(ws);
    }

    //  ---------------------------------------------------------------------------

    public void setWorkspace(Workspace ws)
    {
        // Only JDBC workspaces take a column map. For any other workspace this method does
        // nothing.
        if (ws instanceof JdbcWorkspace)
        {
            // Each addColumnMapRow adds one row to this two-column column/alias table. The
            // finished table is handed to the workspace in one loadColumnMap call.
            DataResultSet drs = new DataResultSet(new String[] { "column", "alias" });
            QueryUtils.addColumnMapRow(drs, "dCollectionID");
            QueryUtils.addColumnMapRow(drs, "dCollectionGUID");
            QueryUtils.addColumnMapRow(drs, "dParentCollectionID");
            QueryUtils.addColumnMapRow(drs, "dCollectionName");
            QueryUtils.addColumnMapRow(drs, "dCollectionType");
            QueryUtils.addColumnMapRow(drs, "dCollectionMark");
            QueryUtils.addColumnMapRow(drs, "dDependent");
            QueryUtils.addColumnMapRow(drs, "dCollectionQueries");
            QueryUtils.addColumnMapRow(drs, "dCollectionEnabled");
            QueryUtils.addColumnMapRow(drs, "dPromptForMetadata");
            QueryUtils.addColumnMapRow(drs, "dCollectionInherit");
            QueryUtils.addColumnMapRow(drs, "dChildManipulation");
            QueryUtils.addColumnMapRow(drs, "dCreateDate");
            QueryUtils.addColumnMapRow(drs, "dInDate");
            QueryUtils.addColumnMapRow(drs, "dOutDate");
            QueryUtils.addColumnMapRow(drs, "dReleaseDate");
            QueryUtils.addColumnMapRow(drs, "dDocName");
            QueryUtils.addColumnMapRow(drs, "dDocType");
            QueryUtils.addColumnMapRow(drs, "dDocTitle");
            QueryUtils.addColumnMapRow(drs, "dDocAuthor");
            QueryUtils.addColumnMapRow(drs, "dRevLabel");
            QueryUtils.addColumnMapRow(drs, "dSecurityGroup");
            QueryUtils.addColumnMapRow(drs, "dDocAccount");
            QueryUtils.addColumnMapRow(drs, "dCollectionOwner");
            QueryUtils.addColumnMapRow(drs, "dCollectionCreator");
            QueryUtils.addColumnMapRow(drs, "dCollectionModifier");
            QueryUtils.addColumnMapRow(drs, "dLastModifiedDate");
            QueryUtils.addColumnMapRow(drs, "dLinkID");
            QueryUtils.addColumnMapRow(drs, "dLinkName");
            QueryUtils.addColumnMapRow(drs, "dLinkType");
            QueryUtils.addColumnMapRow(drs, "dLinkCollectionID");
            QueryUtils.addColumnMapRow(drs, "dLinkItemID");
            QueryUtils.addColumnMapRow(drs, "dLinkCreateDate");
            QueryUtils.addColumnMapRow(drs, "dLinkOwner");

            ((JdbcWorkspace)ws).loadColumnMap(drs);
        }
    }

    //  ---------------------------------------------------------------------------

    public void changeFieldLength(Workspace ws, String tablename, String[] pk, String[] fields, int[] newLen)
        throws DataException, ServiceException
    {
        // Any field that is part of the primary key forces the full rebuild path below. The same
        // happens when the database cannot change a column in place.
        boolean pkChanged = false;
        int i;
        for (i = 0; i < fields.length; ++i)
        {
            if(StringUtils.findStringIndex(pk, fields[i]) >= 0)
            {
                pkChanged = true;
                break;
            }
        }
        if (pkChanged || !ws.supportsSqlColumnChange())
        {
            // The select is used only to read the table's column definitions. Its result set is
            // closed straight after the field info is copied.
            String query = "select * from " + tablename;
            ResultSet rset = ws.createResultSetSQL(query);
            DataResultSet drset = new DataResultSet();
            drset.copyFieldInfo(rset);
            rset.closeInternals();
            int nTableFields = drset.getNumFields();

            FieldInfo[] newTableFields = new FieldInfo[nTableFields];
            // On the first pass over fields (i == 0), every column's FieldInfo is copied into
            // newTableFields. Later passes reuse those copies, so several fields can be resized in
            // one rebuild. This assumes fields is not empty; otherwise newTableFields would stay
            // all null.
            for(i = 0; i < fields.length; ++i)
            {
                for(int j = 0; j < nTableFields; ++j)
                {
                    FieldInfo fi = null;
                    if (i == 0)
                    {
                        fi = new FieldInfo();
                        newTableFields[j] = fi;
                        drset.getIndexFieldInfo(j, fi);
                    }
                    else
                    {
                        fi = newTableFields[j];
                    }
                    if (fi.m_name.equals(fields[i]))
                    {
                        // Only the length of columns whose name matches is changed. For example,
                        // fields {dLinkName} with newLen {255} sets that one column's maximum to
                        // 255 and leaves the rest as they were.
                        fi.m_maxLen = newLen[i];
                    }
                }
            }

            SerializeTable st = new SerializeTable(ws, null);
            String dir = DirectoryLocator.getAppDataDirectory();
            String name = tablename + "_upgrade.hda";
            String tmpName = tablename + "_upgrade_temp.hda";
            // File names are lowercased, so a table name in any case maps to the same backup file.
            name = name.toLowerCase();
            tmpName = tmpName.toLowerCase();
            String filePath = dir + name;

            // if we got here before there is a workitem that doesn't not need to be serialized and restored.
            if (FileUtils.checkFile(filePath, false, false) != 0)
            {
                // The table is saved under a temporary name first and renamed only after the write
                // completes. This way the final name exists only for a complete backup, which is
                // what the checkFile test above looks for on a rerun.
                st.serialize(dir, tmpName, tablename, null, true);
                FileUtils.renameFile(dir + tmpName, dir + name);
            }
            // The order matters: drop the table, recreate it with the widened field info and the
            // same keys, reload the saved rows from the upgrade file, then delete that file.
            ws.deleteTable(tablename);
            ws.createTable(tablename, newTableFields, pk);
            st.serialize(dir, name, tablename, null, false);
            FileUtils.deleteFile(dir + name);
        }
        else
        {
            // The default length of 30 is only a starting value. The loop below overwrites each
            // entry with the length requested for that field, by position, so fields and newLen
            // must have the same length.
            FieldInfo[] fiNew = createFieldInfo(fields, 30);
            for (i = 0; i < newLen.length; ++i)
            {
                fiNew[i].m_maxLen = newLen[i];
            }
            // Passing null as the delete list means the listed columns are only altered and no
            // others are dropped.
            ws.alterTable(tablename, fiNew, null, pk);
        }
    }

    //  ---------------------------------------------------------------------------

    public FieldInfo[] createFieldInfo(String[] fields, int defLen)
    {
        // A positive defLen marks every field as fixed length with that maximum. A defLen of zero
        // or less leaves the fields not fixed, with that value as their length.
        FieldInfo[] fi = new FieldInfo[fields.length];
        for(int i = 0; i < fi.length; ++i)
        {
            fi[i] = new FieldInfo();
            fi[i].m_name = fields[i];
            fi[i].m_isFixedLen = (defLen > 0);
            fi[i].m_maxLen = defLen;
        }
        return fi;
    }

    //  ---------------------------------------------------------------------------

    public boolean expandLinksFieldLengths(Workspace ws)
        throws ServiceException, DataException
    {
        // Errors are logged and answered with false, so the remaining upgrade steps still run and
        // this one is not recorded as done.
        try
        {
            // When the Links table is missing, nothing is changed and the method still returns
            // true, so doPrior records the step as done.
            if(HelperHandler.doesTableExist(ws, "Links"))
            {
                changeFieldLength(ws, "Links", new String[] { "dLinkID" },
                    new String[] { "dLinkName" }, new int[] { 255 });
                Report.trace("foldersinstall", "expandLinksFieldLengths()", null);
            }
            return true;
        }
        catch(Exception e)
        {
            Report.error(null, "csInstallError", e);
            e.printStackTrace();
            return false;
        }
    }

    //  ---------------------------------------------------------------------------

    public void updateMounts(Workspace ws)
        throws ServiceException, DataException
    {
        // The handler is built through the class factory so that any configured replacement class
        // is used. Its admin config supplies the mount table.
        CollectionUserHandler cuh = (CollectionUserHandler)ComponentClassFactory.createClassInstance("",
            "collections.CollectionUserHandler", "!csServiceHandlerError");
        DataResultSet drs = cuh.getMountResultSet(cuh.loadAdminConfig());
        // A null or empty mount table means no mounts, and the step ends without running any
        // service.
        if(drs != null && drs.first())
        {
            int ndCollectionID = ResultSetUtils.getIndexMustExist(drs, "dCollectionID");
            int nPath = ResultSetUtils.getIndexMustExist(drs, "mountpoint");
            do
            {
                // A fresh binder for each mount row keeps one row's values from reaching the next
                // service call.
                DataBinder db = new DataBinder();
                db.putLocal("mdPath", drs.getStringValue(nPath));
                db.putLocal("mdName", "xCollectionID");
                db.putLocal("mdValue", drs.getStringValue(ndCollectionID));
                // Each mount becomes a CREATE_MOUNT_SUB call that ties the mount path to the
                // folder through the xCollectionID field.
                HelperUtils.executeService("FOLDERSLOCAL.CREATE_MOUNT_SUB", null, ws, db, false, null);
                Report.trace("foldersinstall", "updateMounts() mdPath/mdValue = " + db.getLocal("mdPath") + "/" + db.getLocal("mdValue"), null);
            }
            while(drs.next());
        }
    }

    //  ---------------------------------------------------------------------------

    public boolean expandFileFieldLengths(Workspace ws)
        throws ServiceException, DataException
    {
        try
        {
            // Each field is widened by its own call, so each rebuild or alter touches one column.
            // The first exception stops the remaining calls and returns false, which leaves the
            // DevUpdate marker unchanged so that all of them run again next time.
            changeFieldLength(ws, "Documents", new String[] { "dDocID" },
                new String[] { "dOriginalName" }, new int[] { 255 });
            changeFieldLength(ws, "Documents", new String[] { "dDocID" },
                new String[] { "dExtension" }, new int[] { 255 });
            changeFieldLength(ws, "Revisions", new String[] { "dID" },
                new String[] { "dWebExtension" }, new int[] { 255 });
            changeFieldLength(ws, "Revisions", new String[] { "dID" },
                new String[] { "dDocTitle" }, new int[] { 255 });
            // Primary keys are passed per table, so a rebuild recreates each table with the same
            // keys it had.
            changeFieldLength(ws, "ArchiveHistory",
                new String[] { "dActionDate", "dActionMillis", "dID" },
                new String[] { "dDocTitle" }, new int[] { 255 });
            changeFieldLength(ws, "WorkflowHistory", new String[] { "dActionDate", "dActionMillis" },
                new String[] { "dDocTitle" }, new int[] { 255 });
            changeFieldLength(ws, "ExtensionFormatMap", new String[] { "dExtension" },
                new String[] { "dExtension" }, new int[] { 255 });
            Report.trace("foldersinstall", "expandFileFieldLengths()", null);
            return true;
        }
        catch(Exception e)
        {
            Report.error(null, "csInstallError", e);
            e.printStackTrace();
            return false;
        }
    }

    //  ---------------------------------------------------------------------------

    public static void updateLinkIDs(Workspace ws)
        throws DataException
    {
        if(HelperHandler.doesTableExist(ws, "Links"))
        {
            try
            {
                // For every Links row, dLinkItemID is replaced by the highest dRevClassID among
                // the revisions of the document whose dDocID it held, which turns document IDs
                // into revision class IDs.
                String strQuery = "update Links SET dLinkItemID=(select MAX(dRevClassID) from Revisions,Documents WHERE Documents.dDocID=Links.dLinkItemID AND Documents.dID=Revisions.dID)";
                ws.executeSQL(strQuery);
                Report.trace("foldersinstall", "updateLinkIDs() SQL-update= " + strQuery, null);
            }
            catch(Exception e)
            {
                // Errors are logged and not rethrown. doPrior therefore still marks this step as
                // done when the update fails.
                Report.error(null, "csInstallError", e);
                e.printStackTrace();
            }
        }
    }

    //  ---------------------------------------------------------------------------

    public static void addLastModifiedDate(Workspace ws)
        throws DataException
    {
        if(HelperHandler.doesTableExist(ws, "Collections"))
        {
            // The existence check uses the mixed-case name, while the alter and update here use
            // the lowercase table name.
            String tableName = "collections";
            String[] keys = new String[] { "dCollectionID" };
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dLastModifiedDate";
            fi.m_type = 5;
            FieldInfo[] addInfo = { fi };
            // The single new column is added keyed on dCollectionID, with no columns dropped.
            ws.alterTable(tableName, addInfo, null, keys);
            Properties p = new Properties();
            // The current time, formatted by LocaleUtils.formatODBC, is passed as the query
            // parameter dLastModifiedDate.
            p.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
            ws.execute("UcollectionsLastModifiedDate", new PropParameters(p));
            Report.trace("foldersinstall", "addLastModifiedDate():  UcollectionsLastModifiedDate ", null);
        }
    }

    //  ---------------------------------------------------------------------------

    public static void dropForeignKeysAndAddGuid(Workspace ws)
        throws DataException
    {
        if(HelperHandler.doesTableExist(ws, "Collections"))
        {
            try
            {
                // Each foreign-key drop is tried independently and its errors are only logged. A
                // failed drop does not block the other drops or the GUID column work below.
                execute(ws, "AdropCollectionsFK", new PropParameters(new Properties()));
                Report.trace("foldersinstall", "dropForeignKeysAndAddGuid():  AdropCollectionsFK ", null);
            }
            catch(Exception e)
            {
                Report.error(null, "csInstallError", e);
            }
        }

        if(HelperHandler.doesTableExist(ws, "ColMeta"))
        {
            try
            {
                execute(ws, "AdropCollectionsMetaFK", new PropParameters(new Properties()));
                Report.trace("foldersinstall", "dropForeignKeysAndAddGuid():  AdropCollectionsMetaFK ", null);
            }
            catch(Exception e)
            {
                Report.error(null, "csInstallError", e);
            }
        }

        if(HelperHandler.doesTableExist(ws, "Links"))
        {
            try
            {
                execute(ws, "AdropLinksFK", new PropParameters(new Properties()));
                Report.trace("foldersinstall", "dropForeignKeysAndAddGuid():  AdropLinksFK ", null);
            }
            catch(Exception e)
            {
                Report.error(null, "csInstallError", e);
            }
        }

        if(HelperHandler.doesTableExist(ws, "Collections"))
        {
            String tableName = "collections";
            String[] keys = new String[] { "dCollectionID" };
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dCollectionGUID";
            fi.m_type = 6;
            // Room for 36 characters, which fits the string form of a GUID.
            fi.m_maxLen = 36;
            FieldInfo[] addInfo = { fi };
            ws.alterTable(tableName, addInfo, null, keys);
            ResultSet idsrs = ws.createResultSet("QcollectionIDs", new PropParameters(new Properties()));
            DataResultSet drs = new DataResultSet();
            // The rows are copied into a DataResultSet before the loop, so the update queries
            // below run without the ID query still open.
            drs.copy(idsrs);
            if (drs != null && !drs.isEmpty())
            {
                do
                {
                    Properties p = new Properties();
                    String strID = drs.getStringValue(0);
                    // Only the row with dCollectionID "-1" is skipped. Every other folder gets a
                    // newly generated GUID through UcollectionGUID, one update per row.
                    if(!strID.equals("-1"))
                    {
                        p.put("dCollectionID", strID);
                        p.put("dCollectionGUID", (new GUID()).toString());
                        ws.execute("UcollectionGUID", new PropParameters(p));
                        Report.trace("foldersinstall", "dropForeignKeysAndAddGuid():  UcollectionGUID dCollectionID=" + strID + "  dCollectionGUID=" + p.get("dCollectionGUID"), null);
                    }
                }
                while(drs.next());
            }
        }
    }

    //  ---------------------------------------------------------------------------

    /*
    Moves legacy backgroundthread, collections and quickhelp class packages found
    in the classes directory into a LegacyFolderPackages directory so they are hidden.
    */
    public static void verifyLegacyFolderClassesAreNotObstructing()
    {
        // The three package names are checked in order, and each is moved on its own, so one
        // failure does not stop the others.
        String[] legacyClassesList = new String[]{"backgroundthread", "collections", "quickhelp"};
        String zendatraDir = SharedObjects.getEnvironmentValue("ZendatraDir");
        String classesLocation = FileUtils.getAbsolutePath(zendatraDir, "classes");
        for(int i=0; i<legacyClassesList.length; i++)
        {
            String packageLoc = FileUtils.getAbsolutePath(classesLocation, legacyClassesList[i]);
            File df = new File(packageLoc);
            if(df.exists() && df.isDirectory())
            {
                Report.trace("system", "Legacy Folder class package '" + legacyClassesList[i] + "' exists. The Folders_g install filter will attempt to hide it.", null);
                String legacyPackageLoc = FileUtils.getAbsolutePath(classesLocation, "LegacyFolderPackages");
                File legacyDir = new File(legacyPackageLoc);
                if(!legacyDir.exists())
                {
                    // mkdir's result is not used. The following exists() check decides whether the
                    // folder is usable, whether it was just made or was already there.
                    legacyDir.mkdir();
                }
                if(!legacyDir.exists())
                {
                    Report.error(null, LocaleUtils.encodeMessage("csFailedToCreateLegacyFolderDir", legacyPackageLoc), null);
                    Report.trace("system", "Legacy Folder class package '" + legacyClassesList[i] + "' could not be hidden because directory " + legacyPackageLoc + " could not be created.", null);
                }
                else
                {
                    String hiddenPackageLoc = FileUtils.getAbsolutePath(legacyPackageLoc, legacyClassesList[i]);
                    // File.renameTo returns false instead of throwing when the move fails. Both
                    // outcomes are reported, and the method then moves on to the next package.
                    if(df.renameTo(new File(hiddenPackageLoc)))
                    {
                        Report.info(null, LocaleUtils.encodeMessage("csMovedLegacyFolderPackage", hiddenPackageLoc), null);
                        Report.trace("system", "Legacy Folder class package '" + legacyClassesList[i] + "' was successfully  moved/renamed to " + hiddenPackageLoc, null);
                    }
                    else
                    {
                        String msg = LocaleUtils.encodeMessage("csFailedToMovedLegacyFolderPackage", null, hiddenPackageLoc);
                        Report.error(null, null, new ServiceException(msg));
                        Report.trace("system", "Legacy Folder class package " + legacyClassesList[i] + " could not be hidden because it could not be moved/renamed to " + hiddenPackageLoc, null);
                    }
                }
            }
        }
    }

    //  ---------------------------------------------------------------------------

    public static void verifyPromptForMetaDataExists(Workspace ws)
        throws DataException
    {
        if(HelperHandler.doesTableExist(ws, "Collections"))
        {
            // The probe select on a single ID decides whether the column exists. Any
            // DataException, such as an unknown column, is treated as the column being absent.
            boolean promptForMetaDataExists = true;
            try
            {
                ws.createResultSetSQL("SELECT dPromptForMetadata FROM Collections where dCollectionID=-1").closeInternals();
            }
            catch(DataException e)
            {
                promptForMetaDataExists = false;
            }
            Report.trace("foldersinstall", "verifyPromptForMetaDataExists() promptForMetaDataExists= " + promptForMetaDataExists, null);
            if(promptForMetaDataExists)
            {
                return;
            }
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dPromptForMetadata";
            fi.m_type = 1;
            // The column is added only when the probe failed, so repeated runs do not try to add
            // it twice.
            ws.alterTable("Collections", new FieldInfo[] { fi }, null, new String[] { "dCollectionID" });
            Report.trace("foldersinstall", "verifyPromptForMetaDataExists() alterTable Collections: add field dPromptForMetadata", null);
        }
    }

    //  ---------------------------------------------------------------------------

    public static void verifyCollectionCreatorFieldsExist(Workspace ws)
        throws DataException
    {
        if(HelperHandler.doesTableExist(ws, "Collections"))
        {
            // The two arrays are paired by index: each field name takes the type at the same
            // position.
            String[] field = new String[] { "dCollectionCreator", "dCollectionModifier" };
            short[] fieldType = new short[] { 6, 6 };
            for(int i = 0; i < field.length; ++i)
            {
                boolean fieldExists = true;
                try
                {
                    ws.createResultSetSQL("SELECT " + field[i] + " FROM Collections where dCollectionID=-1").closeInternals();
                }
                catch(DataException e)
                {
                    fieldExists = false;
                }
                Report.trace("foldersinstall", "verifyCollectionCreatorFieldsExist() " + field[i] + " Exists= " + fieldExists, null);
                if(!fieldExists)
                {
                    FieldInfo fi = new FieldInfo();
                    fi.m_name = field[i];
                    fi.m_type = fieldType[i];
                    // Fields of type 6 get a fixed maximum length of 200. Any other type would
                    // keep the FieldInfo defaults.
                    if(fi.m_type == 6)
                    {
                        fi.m_maxLen = 200;
                        fi.m_isFixedLen = true;
                    }
                    ws.alterTable("Collections", new FieldInfo[] { fi }, null, new String[] { "dCollectionID" });
                    Report.trace("foldersinstall", "verifyCollectionCreatorFieldsExist() alterTable Collections: add field " + field[i], null);
                }
            }
        }
    }

   /**
    *   verifyWebDavKey 
    *   Replaces a missing or known default WebDAV key with a random one.
    */
   protected void verifyWebDavKey()
      throws Exception
   {
      // A missing key counts the same as a listed default value. Both cases cause a new random key
      // to be written.
      String[] badDefaults = { "stellent" };
      String strWebDAV = SharedObjects.getEnvironmentValue("WebDAVSecretKey");
      boolean hasBadDefault = (strWebDAV == null);
      if( !hasBadDefault )
      {
         for(int i = 0; i < badDefaults.length; ++i)
         {
            if (badDefaults[i].equals(strWebDAV))
            {
               hasBadDefault = true;
               break;
            }
         }
      }

      if( hasBadDefault )
      {
        // Only the component's config.cfg under its install path gets the new key. The
        // WebDAVSecretKey environment value in the running server is not changed.
        String installID = CompInstallUtils.getInstallID(compName);
        Properties configData = ComponentPreferenceData.getComponentData(compName, installID, 2);
        configData.put("WebDAVSecretKey", getRandomWebDAVKey());
        String componentConfigFilePath = 
            CompInstallUtils.getInstallConfPath(installID, compName) + "config.cfg";
        CompInstallUtils.setFileProperty(configData, componentConfigFilePath);
      }
   }

   /** 
    * getRandomWebDAVKey   Generates random strings
    */
   protected String getRandomWebDAVKey()
   {
      Random keySizeRandomizer = new SecureRandom();
      // The key length is 5 to 30 characters: nextInt(26) gives 0 to 25, and 5 is added.
      int keySize = keySizeRandomizer.nextInt(26) + 5;
      Random keyCharRandomizer = new SecureRandom();
      StringBuffer key = new StringBuffer(keySize);							
      for(int i=0; i<keySize; i++)
      {
         // nextInt(95) gives 0 to 94, and adding 33 gives character codes 33 to 127.
         key.append((char) (keyCharRandomizer.nextInt(95) + 33));
      }
      return key.toString();
   }

	
    // resizeTableColumns
    // If a column in alterTable needs to be bigger because it was also resized in masterTable
    // then alter the table and resize the columns
	protected void resizeTableColumns(Workspace ws, String masterTable, String alterTable) throws DataException
	{
        // see if the columns dealing with this collection need to be bigger
		FieldInfo[] alterTableColumns = ws.getColumnList(alterTable);
		// The alter table's columns are indexed by name, so each master column can be matched in
		// one lookup.
		HashMap alterTableColNames = new HashMap();
		FieldInfo[] masterTableColumns = ws.getColumnList(masterTable);
        ArrayList addInfo = new ArrayList();
        ArrayList delStrs = new ArrayList();
        // create a hashmap and compare fields in the masterTable and the alterTable
        // to see if the alterTable field needs to be resized
		for(int j=0; j<alterTableColumns.length; j++)
		{
			alterTableColNames.put(alterTableColumns[j].m_name, alterTableColumns[j]);
		}

        for(int k=0; k<masterTableColumns.length; k++)
        {
        	String masterTableFieldName = masterTableColumns[k].m_name;
        	if(alterTableColNames.containsKey(masterTableFieldName))
        	{
		        int alterTableFieldSize = ((FieldInfo)alterTableColNames.get(masterTableFieldName)).m_maxLen;
        		int masterTableFieldSize = masterTableColumns[k].m_maxLen;
                // A column is listed only when it appears in both tables and the master's length
                // is greater. For example, a master length of 255 against an alter length of 80
                // lists the column, while equal or smaller master lengths are ignored.
                if(masterTableFieldSize > alterTableFieldSize)
                {
                    addInfo.add(masterTableColumns[k]);
                    delStrs.add(masterTableFieldName);
                }
        	}
        }
        if(addInfo.size()>0)
        {
			Report.trace("foldersinstall", "resizeTableColumns() masterTable=" + 
                masterTable + " alterTable=" + alterTable + "   columns to resize=" + 
                addInfo, null);
            // Each listed column is passed both as a field to add, using the master's FieldInfo,
            // and as a name to delete, so the alter replaces it at the larger size. The alter
            // table's own primary keys are kept.
            ws.alterTable(alterTable, (FieldInfo[])addInfo.toArray(new FieldInfo[0]), (String[])delStrs.toArray(new String[0]), ws.getPrimaryKeys(alterTable));
        }
	}
	
	
	// sizeOfFieldInTable
	// return the maxLength of a field in a table
    // return -1 if the field is not found in that table
    protected int sizeOfFieldInTable(Workspace ws, String field, String table) throws DataException
    {
		// The first column whose name matches exactly gives the answer. When no column matches,
		// including when the table has no columns, the result is -1.
		FieldInfo[] columns = ws.getColumnList(table);
		for(int j=0; j<columns.length; j++)
		{
			if(columns[j].m_name.equals(field))
			{
                return columns[j].m_maxLen;
			}
		}
        return -1;
    }

	// verifyTables
	// verify the tables exist, and have the correct sizes
	protected void verifyTables(Workspace ws, IdcExtendedLoader loader) throws ServiceException, DataException
	{
		// If the column length in Collections has changed so have columns in other tables that are related
		if(HelperHandler.doesTableExist(ws, "Collections"))
		{
            // Collections columns that share a name with Revisions are widened to at least the
            // Revisions size.
            resizeTableColumns(ws, "Revisions", "Collections");   
		}
        
        //  Set a value for the size of dCollectionName
        FieldInfo[] fi = ws.getColumnList("Collections");
        // The size of dCollectionName is published as the environment value dCollectionNameSize
        // only when the column is found. If it is not found, any earlier value stays.
        if(fi.length > 0)
        {
            int i;
            for(i=0; i<fi.length; i++)
            {
                if(fi[i].m_name.equals("dCollectionName"))
                {
                    break;
                }           
            }
            if(i<fi.length)
                SharedObjects.putEnvironmentValue("dCollectionNameSize", Integer.toString(fi[i].m_maxLen));     
        }

        // Missing Collections columns are added before the ColMeta resize and the Links markers
        // below.
        verifyPromptForMetaDataExists(ws);
        verifyCollectionCreatorFieldsExist(ws);

		// If the column length in ColMeta has changed so have columns in other tables that are related
		if(HelperHandler.doesTableExist(ws, "ColMeta"))
		{
            resizeTableColumns(ws, "DocMeta", "ColMeta");   
		}

        // Mark these updates as done as well
    	if(HelperHandler.doesTableExist(ws, "Links"))
        {
            // With the Links table present, these three upgrade steps are treated as covered and
            // are written as done. doPrior then skips them on later installs.
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(linkidstodrevclassid), "1");
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(tableswithoutforeign), "1");
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(lastmodifieddate), "1");
        }


		// Now verify that columns in the indexer state are big enough to handle what's in other tables
		if(HelperHandler.doesTableExist(ws, "IndexerState"))
		{
            // IndexerState is widened against both Revisions and DocMeta, so it can hold values
            // from either table.
            resizeTableColumns(ws, "Revisions", "IndexerState");
            resizeTableColumns(ws, "DocMeta", "IndexerState");
		}
		// Runs last, after every column has its final size.
		verifyDefaultFolders(ws);
	}

	//  ---------------------------------------------------------------------------

    protected void doPrior(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt, String theCompName )
    {
        // Any exception in the steps below is caught at the end, logged, and not rethrown.
        // doInstall therefore carries on with its own setup even when an upgrade step fails
        // partway.
        try
        {
            // Only run if there is more than 1 folder
            String strQuery = "SELECT Count(dCollectionID) from Collections"; 
            
            ResultSet rs = ws.createResultSetSQL(strQuery);
            int numdCollectionIDItems = 0;
            
            if( rs != null && !rs.isEmpty() )
            {
            	// The count is read as a string from the first column and parsed. An empty result
            	// leaves it at 0.
            	numdCollectionIDItems = Integer.parseInt(rs.getStringValue(0));
            }
            if( rs != null )
            {
            	rs.closeInternals();
            }
      
            // With one folder or none, all the upgrade steps are skipped and no done markers are
            // written.
            if( numdCollectionIDItems > 1 )
            {

                // A step runs only when neither the Folders_g nor the Folders name has a
                // ComponentUpdate row for the step's identity.
                String foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(lastmodifieddate));
    
                if(foldersUpdate == null)
                {
                    addLastModifiedDate(ws);
                    // Sheesh, don't reset the same version
                    if(!getCurrentVersion().equals(this.lastmodifieddate))
                    {
                        loader.setDBConfigValue("ComponentUpdate", theCompName, getIdentity(lastmodifieddate), "1");
                    }
                }

                foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(tableswithoutforeign));
                if(foldersUpdate == null)
                {
                    dropForeignKeysAndAddGuid(ws);
                    if(!getCurrentVersion().equals(this.tableswithoutforeign))
                    {
                        loader.setDBConfigValue("ComponentUpdate", theCompName, getIdentity(tableswithoutforeign), "1");
                    }
                }

                foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(linkidstodrevclassid));
                if(foldersUpdate == null)
                {
                    updateLinkIDs(ws);
                    if(!getCurrentVersion().equals(this.linkidstodrevclassid))
                    {
                        loader.setDBConfigValue("ComponentUpdate", theCompName, getIdentity(linkidstodrevclassid), "1");
                    }
                }

                // A missing value or values 1 to 4 mean the file fields have not been widened.
                // After a successful widening the value is set to 5, which stops any rerun.
                String devUpdate = loader.getDBConfigValue("DevUpdate", "FileFieldLengths", "6.5");
                if((devUpdate == null) || devUpdate.equals("1") || devUpdate.equals("2")||
                    devUpdate.equals("3") || devUpdate.equals("4"))
                {
                    boolean bExpanded = expandFileFieldLengths(ws);
                    // Sheesh, don't reset the same version
                    if(bExpanded && !getCurrentVersion().equals(this.fieldlengths))
                    {
                        loader.setDBConfigValue("DevUpdate", "FileFieldLengths", "6.5", "5");
                    }
                }

                foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(linkname));
                if(foldersUpdate == null)
                {
                    // Unlike the steps above, this marker is written only when the widening
                    // reported success, so a failed attempt is retried on the next install.
                    boolean bExpanded = expandLinksFieldLengths(ws);

                    // Sheesh, don't reset the same version
                    if(bExpanded && !getCurrentVersion().equals(this.linkname))
                    {
                        loader.setDBConfigValue("ComponentUpdate", theCompName, getIdentity(linkname), "1");
                    }
                }

                foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(mounts));
                if(foldersUpdate == null)
                {
                    // The mounts step has no success flag. Its marker is written after
                    // updateMounts returns normally.
                    updateMounts(ws);
                    // Sheesh, don't reset the same version
                    if(!getCurrentVersion().equals(this.mounts))
                    {
                        loader.setDBConfigValue("ComponentUpdate", theCompName, getIdentity(mounts), "1");
                    }
                }
            }
        }
        catch(Exception e)
        {
            Report.error(null, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", theCompName), e);
            e.printStackTrace();
        }
    }

	//  ---------------------------------------------------------------------------

    protected String getComponentUpdateDBConfigValue(IdcExtendedLoader loader, String appVersionCreated)
        throws DataException
    {
        // The Folders_g row is checked first, then the legacy Folders name under the same section
        // and identity. The result is null only when neither row exists.
        String configValue = loader.getDBConfigValue("ComponentUpdate", "Folders_g", appVersionCreated);
        return (configValue != null) ? configValue : loader.getDBConfigValue("ComponentUpdate", "Folders", appVersionCreated);
    }
    //  ---------------------------------------------------------------------------

    protected void setInitialFolderID(Properties installData, Workspace ws)
        throws DataException
    {
        // If the Folders counter already has a registered initial value, the method returns
        // without changing the counter, the install data or the environment.
        ResultSet rs = ws.createResultSet("QFoldersCounterInitValue", new PropParameters(new Properties()));
        if( rs != null && !rs.isEmpty() )
        {
            Report.trace("foldersinstall", "setInitialFolderID() Folders counter already registered, will not reset.  Registered FoldersCounterInitValue= " + rs.getStringValue(0), null);
            rs.closeInternals();
            return;
        }
        if( rs != null )
        {
            rs.closeInternals();
        }

        String strInitialColID = SharedObjects.getEnvironmentValue("InitialFolderID");
        Report.trace("foldersinstall", "setInitialFolderID() InitialFolderID = " + strInitialColID, null);
        long initColID;
        try
        {
            // A missing, empty or non-numeric InitialFolderID becomes -1000, which leads to the
            // random branch below.
            initColID = ((strInitialColID != null) && (strInitialColID.length() != 0)) ? Long.valueOf(strInitialColID).longValue() : -1000L;
        }
        catch(NumberFormatException nfe)
        {
            initColID = -1000L;
        }
        if(initColID > -1)
        {
            // Values above the cap are clamped and have "000001" appended. For example,
            // 1234567890123 becomes 999999999999000001, which still fits in a long.
            if(initColID > 999999999999L)
            {
                Report.info(null, "Value for InitialFolderID is greater than 999999999999 setting to 999999999999", null);
                strInitialColID = "999999999999";
                strInitialColID += "000001";//min user id size
            }
            else if(initColID == 0)
            {
                strInitialColID = "1";
            }
            else
            {
                // "000001" is appended to the value. For example, InitialFolderID 5 becomes
                // 5000001.
                strInitialColID = Long.toString(initColID);
                strInitialColID += "000001";//min user id size
            }

            try
            {
                initColID = Long.valueOf(strInitialColID);
            }
            catch(NumberFormatException nfe)
            {
                initColID = -1000L;
            }
        }
        // This branch is reached by negative, missing or unparsable settings. The first part gives
        // 0 to 999998 millions, and the second adds 1000 to 999998. Shifting by six digits and
        // adding 1 means the ID ends in 000001. For example, 12 and 5000 give 12005000000001.
        if(initColID < 1L)
        {
            initColID = new Random().nextInt(999999) * 1000000L;//6 random digits
            initColID += new Random().nextInt(998999) + 1000;//random low digits, at least 1000
            initColID *= 1000000L;
            initColID++;
        }
        strInitialColID = Long.toString(initColID);
        // The counter starts at the chosen value and steps by 1. The same string goes into the
        // install data and the environment value InitialColID.
        IdcCounterUtils.registerCounter(ws, "ColID", initColID, 1);
        installData.put("InitialColID", strInitialColID);
        SharedObjects.putEnvironmentValue("InitialColID", strInitialColID);
        Report.trace("foldersinstall", "setInitialFolderID() Registered InitialColID=" + strInitialColID, null);
    }

    /**
     * This method ensures that the metadata field which stores the folders
     * metadata exists, and adds an index on it in the DocMeta table when the
     * field is newly added.
     * 
     * The name of the metadata field is taken from the configured CollectionMeta
     * value, or failing that a hardcoded value.
     * 
     * @param ws
     *            Current workspace
     * @param cxt
     * @throws ServiceException
     * @throws DataException
     */
    private void makeSureCollectionMetaFieldExists(Workspace ws, ExecutionContext cxt)
        throws ServiceException, DataException
    {
        // A missing or empty CollectionMeta setting falls back to xCollectionID.
        String metaName = SharedObjects.getEnvironmentValue("CollectionMeta");
        if( metaName==null || metaName.length()==0 )
        {
            metaName = "xCollectionID";
        }
        boolean needToAddField = !MetaFieldUtils.hasDocMetaDef(metaName);
        boolean needIndex = needToAddField; // start w/ same answer (if the field is new, then it isn't indexed)
            
        // fixup proper, but missing MetaFieldDefs row
        try
        {
            String compName = "Folders_g";
            Properties propsMetafieldInfo = new Properties();
            propsMetafieldInfo.put("dCaption", "apxFolder");
            propsMetafieldInfo.put("dType", "Int");
            propsMetafieldInfo.put("dIsRequired", "0");
            propsMetafieldInfo.put("dIsEnabled", "1");
            propsMetafieldInfo.put("dIsSearchable", "1");
            propsMetafieldInfo.put("dIsOptionList", "0");
            propsMetafieldInfo.put("dDefaultValue", "");
            propsMetafieldInfo.put("dOptionListKey", "");
            propsMetafieldInfo.put("dOptionListType", "");
            propsMetafieldInfo.put("dDecimalScale", "1");
            propsMetafieldInfo.put("dOrder", "10100");
            propsMetafieldInfo.put("dComponentName", compName);
            
            // The last argument tells the update whether to add the field or only update its
            // definition row, based on whether a DocMeta definition existed.
            MetaFieldUtils.updateMetaDataFromProps(ws, null, propsMetafieldInfo, metaName, needToAddField);
        }
        catch( Exception e1 )
        {
            // Any failure while writing the definition is swallowed, so no index is attempted for
            // a field that may not exist.
            needIndex = false; // if we can't update/add the metadata then we definitely don't need to add an index
        }
        
        try
        {
            if( needIndex )
            {
                CompInstallUtils.addIndex(ws, "DocMeta", metaName);// throws proper ServiceException
            }
        }
        catch( ServiceException e )
        {
            Report.error(null, "Could not add index for column " + metaName + " in table DocMeta.", e);
            // An index failure is logged and then rethrown, unlike the metadata failure above.
            throw e;
        }
    }

    private void configureMetaField(Workspace ws,  
    		Properties configData, String configuredMetaName, String caption, String optListType, String indexed, String order)
    		throws    ServiceException, DataException
    {
		// The field name comes from the environment first, then from the component config data. If
		// neither has a non-empty value, no field is created.
		String metaName = SharedObjects.getEnvironmentValue(configuredMetaName);
		if( metaName ==null || metaName.length()<1 ) 
		{
			metaName = configData.getProperty(configuredMetaName);
			if( metaName == null || metaName.length()<1 )
			{
				Report.trace("foldersinstall", "configureMetaField: " 
			    		+ configuredMetaName + ", can not find configured value. Metafield not created.", null);
				return;
			}
		}
		
        Properties propsMetafieldInfo = new Properties();
        propsMetafieldInfo.put("dCaption", caption);
        propsMetafieldInfo.put("dType", "Text");
        propsMetafieldInfo.put("dIsRequired", "0");
        propsMetafieldInfo.put("dIsEnabled", "1");
        propsMetafieldInfo.put("dIsSearchable", indexed);
        propsMetafieldInfo.put("dIsOptionList", "1");
        propsMetafieldInfo.put("dDefaultValue", "FALSE");
        propsMetafieldInfo.put("dOptionListKey", "view://Folders.TrueFalseView");
        propsMetafieldInfo.put("dOptionListType", optListType);
        propsMetafieldInfo.put("dOrder", order);
        propsMetafieldInfo.put("dComponentName", compName);

        // Every field built here is a Text option list over the shared true/false view, defaulting
        // to FALSE. Only caption, list type, searchable flag and display order differ between
        // callers.
        MetaFieldUtils.updateMetaDataFromProps(ws, null, propsMetafieldInfo, metaName, !MetaFieldUtils.hasDocMetaDef(metaName));
    	
    }
    
    //  ---------------------------------------------------------------------------

    protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
    {
        try
        {
            // The install marker is keyed by VersionMax only, and the update marker by the full
            // identity string of current.
            String foldersInstalled = loader.getDBConfigValue("ComponentInstall", compName, String.valueOf(getCurrentVersion().getVersionMax()));
            String foldersUpdate = loader.getDBConfigValue("ComponentUpdate", compName, getIdentity());
            Report.trace("foldersinstall", "foldersInstalled = " + foldersInstalled, null);
            Report.trace("foldersinstall", "foldersUpdate = " + foldersUpdate, null);
            String installID = ComponentListManager.getEditor().getComponentData(compName).getLocal("installID");
            Properties installData = CollectionHelper.configOrInstallData(1, installID);
            boolean updateAdminConfigFlag = false;
            // Full setup runs when either marker is missing or not "1", or when isReinstall
            // reports a forced reinstall. Otherwise only the counter, legacy class, table and
            // WebDAV checks after this block run.
            if(foldersInstalled == null || !foldersInstalled.equals("1") ||
                foldersUpdate == null || !foldersUpdate.equals("1") || isReinstall() )
            {
                // Schema upgrades run before any metadata fields are created or config files are
                // written.
                doPrior(loader, ws, binder, cxt, compName);
                Report.trace("foldersinstall", "doInstall():  installID= " + installID + "  compName=" + compName, null);
                Properties configData = CollectionHelper.configOrInstallData(2, installID);
                
                // Create metadata field for folder ID if needed.
                makeSureCollectionMetaFieldExists(ws, cxt);

                // Create true/false list metadata fields
                configureMetaField(ws, configData, 
                 		"CollectionHiddenMeta", "apxHidden", "choice", "1", "10110" );
                                  
                configureMetaField(ws, configData, 
                		"CollectionReadOnlyMeta", "apxReadOnly", "choice", "1", "10120" );

                configureMetaField(ws, configData, 
                		"CollectionInhibitUpdateMeta", "apxInibitMetadataUpdate", "chunval", "1", "10130" );

                configureMetaField(ws, configData, 
                		"CollectionForceFolderSecurityMeta", "apxForceFolderSecurity", "chunval", "0", "10140" );

				// When moving folders is enabled, folder system defaults are switched on in the
				// component config.
				if ( SharedObjects.getEnvValueAsBoolean("CollectionMoveEnabled", false) ) {
					configData.put("CollectionSystemDefaultsEnabled", "true");
				}

                // Configure trash bin meta fields
                boolean setupTrashBinSettings = SharedObjects.getEnvValueAsBoolean("SetupTrashBinSettings", false);
                if( setupTrashBinSettings )
                {
					CollectionHelper.createMetaFieldsUsedWithFolderTrash(ws, configData, cxt);
                }
                Report.trace("foldersinstall", "doInstall():  setupTrashBinSettings= " + setupTrashBinSettings, null);
                
                // The value goes both into the config file and into the running environment, so it
                // takes effect before the next restart.
                configData.put("AuthorDelete", "true");// so can delete folders you add
                SharedObjects.putEnvironmentValue("AuthorDelete", "true");// to support admin binder
                Report.trace("foldersinstall", "doInstall():  AuthorDelete= true", null);
                // The flag defers the admin config service call until after verifyTables, once
                // tables and default folders have been checked.
                updateAdminConfigFlag = true;

                String strWebDAV = SharedObjects.getEnvironmentValue("WebDAVSecretKey");
                if(strWebDAV != null)
                {
                    configData.put("WebDAVSecretKey", strWebDAV);
                    Report.trace("foldersinstall", "doInstall():  WebDAVSecretKey set", null);
                }
                String locDir = CompInstallUtils.getInstallConfPath(installID, compName);
                // config.cfg and install.cfg are both written into the component's install
                // configuration folder for this install ID.
                CompInstallUtils.setFileProperty(configData, locDir + "config.cfg");
                CompInstallUtils.setFileProperty(installData, locDir + "install.cfg");
                Report.trace("foldersinstall", "doInstall():  location component  configData: " + locDir + "config.cfg", null);
                Report.trace("foldersinstall", "doInstall():  location component  installData: " + locDir + "install.cfg", null);
                if(foldersUpdate == null || !foldersUpdate.equals("1"))
                {
                    // Only missing or unset markers are written, so a forced reinstall leaves
                    // existing rows as they are.
                    loader.setDBConfigValue("ComponentUpdate", "Folders_g", getIdentity(), "1");
                }
                if(foldersInstalled == null || !foldersInstalled.equals("1"))
                {
                    loader.setDBConfigValue("ComponentInstall", "Folders_g", String.valueOf(getCurrentVersion().getVersionMax()), "1");
                }
                CollectionAdminHandler.initializeInheritMetadata();
                CollectionAdminHandler.initializeSystemDefaultFields();
            }
            // These steps run on every call, whether or not the full setup block ran.
            setInitialFolderID(installData, ws);
            verifyLegacyFolderClassesAreNotObstructing();
            CollectionHelper.setOracleFlag(ws);
            verifyTables(ws, loader);
            if(updateAdminConfigFlag)
            {
                String maxFolders = SharedObjects.getEnvironmentValue("MaxFolders");
                String maxContent = SharedObjects.getEnvironmentValue("MaxContent");
                DataBinder db = new DataBinder();
                // Folder and content limits fall back to 1000 each when MaxFolders or MaxContent
                // is not set.
                db.putLocal("maxCollections", maxFolders != null ? maxFolders : "1000");
                db.putLocal("maxContentPerCollection", maxContent != null ? maxContent : "1000");
                db.putLocal("setsetting", "true");
                CompInstallUtils.executeService(ws, "COLLECTION_UPDATE_ADMIN_CONFIG", db);
                Report.trace("foldersinstall", "doInstall():  MaxFolders= " + maxFolders, null);
                Report.trace("foldersinstall", "doInstall():  MaxContent= " + maxContent, null);
            }
            // Runs after config.cfg has been written above, so a generated key is written into
            // that freshly written file.
            verifyWebDavKey();

            // Detect data in the legacy TRUE-FALSE format and warn the user
            if (CollectionAdminHandler.legacyTrueFalseValuesFound(ws))
            {
                Report.trace("foldersinstall", "The system has detected data items or fields in an unsupported TRUE-FALSE format. This is most likely because this UCM instance has Content Items, Folders or both created from a development version of UCM 11g. Please see the Virtual Folder Administration Configuration page for recommended actions to correct the data format issues.", null);
                Report.warning("folders", null, "wwFolderUpgTrueFalseWarning", new Object[0]);
            }
         }
         catch(Exception e)
         {
             // Errors from any step are logged and not rethrown, and the filter still returns 0.
             Report.error(null, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName), e);
             e.printStackTrace();
         }

        // These two resets run whether or not the install succeeded. The cached MetaFieldInfo
        // table is dropped, and the handler's run-once flag is cleared.
        SharedObjects.removeTable("MetaFieldInfo");
        CollectionAdminHandler.m_bRunOncePerInstance = false;

        return 0;
    }

 	//  ---------------------------------------------------------------------------

    protected boolean isReinstall() 
    {
        // Currently the only reinstall trigger is a mismatch in the force-folder-security setup.
        boolean isReinstall = isReinstallOfForceFolderSecurityDifferent();
        Report.trace("foldersinstall", "isReinstall = " + isReinstall, null);
        return isReinstall;
    }

    //------------
    
    protected boolean isReinstallOfForceFolderSecurityDifferent()
    {
        // This is true only when force folder security is enabled, its field name is configured,
        // and that field has no DocMeta definition yet. The reinstall then creates the missing
        // field.
        if ( SharedObjects.getEnvValueAsBoolean("CollectionForceFolderSecurityEnabled", false) )
        {
            String metaName =  SharedObjects.getEnvironmentValue("CollectionForceFolderSecurityMeta");
            if( metaName!=null && metaName.length()>0 )
            {
	            return !MetaFieldUtils.hasDocMetaDef(metaName);
            }
        }
        return false;
    }

	//  ---------------------------------------------------------------------------

    /**
     * Looks up a value in the config data first, then the install data,
     * and finally the shared environment.
     * 
     * @param configData
     * @param installData
     * @param key
     */
    protected String getEnvironmentValue(Properties configData, Properties installData, String key)
    {
        // try the config data first
        String value = configData.getProperty(key);
        
        // Next try the install data
        if ( value==null )
        {
            // Install data is consulted only when the config data lacks the key. The shared
            // environment is the last source, and the result is null when all three lack it.
            value = installData.getProperty(key);
        }
        
        // finally try SharedObjects
        if ( value==null )
        {
            value = SharedObjects.getEnvironmentValue(key);
        }
        return value;
    }
    /**
     * Intentionally does nothing.
     */
    protected void uninstallComponent(String installID, String theCompName, String aCompName )
    {
    }

    //  ---------------------------------------------------------------------------


    protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
    {
        try
        {
        	// Config and install data are loaded with the same data-type codes, 2 and 1, used
        	// elsewhere for the two files.
        	String installID = CompInstallUtils.getInstallID(compName);
            Properties configData = ComponentPreferenceData.getComponentData(compName, installID, 2);
			Properties installData = ComponentPreferenceData.getComponentData(compName, installID, 1);
			
			// hide the metadata fields configured for use by the component (no delete)

			String[] collectionFields ={"CollectionMeta",
						 "CollectionReadOnlyMeta",
						 "CollectionHiddenMeta", 
						 "CollectionInhibitUpdateMeta", 	
						 "CollectionTrashDeleter", 
						 "CollectionTrashDeleteDate", 
						 "CollectionTrashDeleteOldName", 
						 "CollectionTrashDeleteLocation",
						 "CollectionForceFolderSecurityMeta",
						 };
			
			// Fields are hidden, not deleted, so existing document values stay in DocMeta. Each
			// name is resolved through config, install data and then the environment.
			for ( int i = 0; i < collectionFields.length; i++) 
			{				
				disableMetaField( ws, configData, installData, collectionFields[i]);
			}

            // Only the ComponentInstall row for VersionMax is removed. The ComponentUpdate rows
            // stay, so a later install reruns the full setup without repeating the recorded
            // upgrade steps.
            ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall') AND (dName = 'Folders_g') AND (dVersion='" + getCurrentVersion().getVersionMax() + "')");
        }
        catch(Exception e)
        {
            // Errors are only logged, and the method always returns 0.
            Report.error(null, LocaleUtils.encodeMessage("csUnableToUninstallComponent", compName), e);
        }
        return 0;
    }


    private void disableMetaField(Workspace ws, Properties configData, Properties installData, String collectionField)
    throws 
    	ServiceException, DataException
    {
		String field = getEnvironmentValue(configData, installData, collectionField );
		// Blank names and fields without a DocMeta definition are skipped, so a field that was
		// never configured or created is not touched.
		if( field !=null && field.length()>0 && !field.trim().equals("") && MetaFieldUtils.hasDocMetaDef(field) )
		{
			MetaFieldUtils.hideMetaData(ws, null , field);
		}
    }

    public boolean hasOptionList(String optionListKey)
    {
        // True only when the named option list exists and has at least one entry.
        Vector opts = SharedObjects.getOptList(optionListKey);
        if(opts == null || opts.size() == 0)
            return false;
        else
            return true;
    }

    //  ---------------------------------------------------------------------------

    /* make sure the default folders exist */
    public void verifyDefaultFolders(Workspace ws) 
    	throws ServiceException, DataException
    {
    	// A COLLECTION_UPDATE_STRUCTURE service is built on this workspace with an empty binder,
    	// and its actions run before its collection handler is asked to check the default folders.
    	ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
    	Service service = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
        service.initDelegatedObjects(); 
        service.doActions();

        CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
        cuh.verifyDefaultFolders();
	}
     
    //  ---------------------------------------------------------------------------

    public int getFoldersVersionMax() { return ((Integer) SharedObjects.getObject("Folders", "VersionMax")).intValue(); }
    /**
     * These getters read back the values setVersion stored. They depend on the config-init hook
     * having run, and the casts must match the types stored there.
     */
    public float getFoldersVersionMin() { return ((Float) SharedObjects.getObject("Folders", "VersionMin")).floatValue(); }
    public int getFoldersRevision() { return ((Integer) SharedObjects.getObject("Folders", "Revision")).intValue(); }
    public int getFoldersPointRevision() { return ((Integer) SharedObjects.getObject("Folders", "PointRevision")).intValue(); }
    public Date getFoldersBuildDate() { return (Date) SharedObjects.getObject("Folders", "BuildDate"); }
    public String getIdentity() { return getIdentity(getCurrentVersion()); }

    public String getIdentity(Version v)
    {
        // The leading int and float are added as numbers before any text is joined. For example, 8
        // and 0.1f give "8.1", and 7 and 0 give "7.0". The result is followed by the build date
        // string and "rev" with revision and point revision. These strings are the Config keys, so
        // any change here makes every step look undone.
        return v.getVersionMax() + v.getVersionMin() + " " + v.getBuildYearMonthDayStr() + " rev " + v.getRevision() + "." + v.getPointRevision();
    }

    //  ---------------------------------------------------------------------------

   public static void execute(Workspace ws, String strQuery, Parameters p)
      throws ServiceException, DataException
   {
      try
      {
         // The query name is first tried with a database prefix, such as "ORACLE_AdropLinksFK". If
         // checking or running that query throws a DataException, the plain name is run instead.
         String strDQuery = getDatabase(ws) + "_" + strQuery;
         ws.checkQuery(strDQuery, p);
         ws.execute(strDQuery, p);
      }
      catch(DataException e)
      {
         ws.execute(strQuery, p);
      }
   }

   public static String getDatabase(Workspace wsJdbcOrOdbc)
      throws ServiceException, DataException
   {
      String strDatabase = "";
      // A non-JDBC workspace always maps to "ODBC". A JDBC workspace is tested against the known
      // databases in order, with "JDBC" as the fallback.
      if (!(wsJdbcOrOdbc instanceof JdbcWorkspace))
      {
         return "ODBC";
      }
      JdbcWorkspace ws = (JdbcWorkspace)wsJdbcOrOdbc;

      if (ws.getManager().isOracle())
      {
         strDatabase = "ORACLE";
      }
      else if (ws.getManager().isSybase())
      {
         strDatabase = "SYBASE";
      }
      else if (ws.getManager().isInformix())
      {
         strDatabase = "INFORMIX";
      }
      else if (ws.getManager().isDB2())
      {
         strDatabase = "DB2";
      }
      else if (ws.getManager().isTamino())
      {
         strDatabase = "TAMINO";
      }
      else if (ws.getManager().isPostgreSQL())
      {
         strDatabase = "POSTGRESQL";
      }
      else
      {
         strDatabase = "JDBC";
      }
      return strDatabase;
   }

    /* Reports enabled legacy components that conflict with Folders_g in one combined error. */
	protected boolean hasConflictingLegacyComponent() throws DataException, ServiceException
	{
		
		// Each listed component is looked up by name in the Components table. Only the status
		// "Enabled" counts as a conflict.
		String[] legacyComponent = {"Folders", "GalvoRio", "Helper", "BackgroundThread", "Lists", "FoldersLocal"};
		String conflictingComponents = null;
        DataResultSet enabledComponents = SharedObjects.getTable("Components");
		for( int i = 0; i < legacyComponent.length; i++ )
		{
			String status = ResultSetUtils.findValue(enabledComponents, "name", legacyComponent[i], "status");
			if( status != null && status.equals("Enabled"))
			{
				if( conflictingComponents == null )
				{
					conflictingComponents = "[";
				}
				// Names are appended with a leading space, and a closing bracket is added
				// afterwards. For example, enabled Folders and Lists give "[ Folders Lists ]".
				conflictingComponents = conflictingComponents + " " + legacyComponent[i];
			}
		}
		
		if( conflictingComponents != null )
		{
			conflictingComponents = conflictingComponents + " ]";
			// The conflict is reported as an error and not thrown. The return value tells the
			// caller whether any conflict was found.
			Report.error(null, 
					null, 
					new ServiceException(LocaleUtils.encodeMessage("csFoldersgLegacyComponentConflict", null, conflictingComponents)));
		}

		return conflictingComponents != null;
	}


   public static Object idcVersionInfo(Object arg)
   {
      // Returns a fixed comma-separated string of key=value pairs and ignores its argument.
      return "releaseInfo=7.3.5.185"
        + ",relengDate=2014-01-06 04:18:30Z"
        + ",releaseRevision=$Rev: 102513 $";
   }

}
