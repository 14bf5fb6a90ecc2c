/*
 * Checkin filter that checks the target folder of a revision before it is stored. It reads the
 * folder ID from the hierarchy metadata field and the primary file path, from primaryFile:path or,
 * when allowed, primaryFile. It then runs COLLECTION_ISVALID_META on a copy of the binder, with
 * the caller's user and condition variables. On success the caller's local data is reset to a
 * snapshot taken before the run, plus dOriginalName for copy revisions. A missing folder can
 * optionally be cleared to "0"; other failures pass the service status fields back and rethrow.
 */
package collections;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * @hide
*/
public class CollectionValidateCheckinData implements FilterImplementor
{
    /**
     * @hide
    */
    public int doFilter(Workspace ws,DataBinder binder,ExecutionContext cxt) throws DataException, ServiceException
    {
        String colid = binder.getLocal(CollectionAdminHandler.getHierarchyMeta());	// xCollectionID

        // primaryFile:path is set when the primary file was copied locally, as in mapPrimaryFile;
        // the raw primaryFile value is used only when that key is absent and the environment flag
        // allows it (default true).
        String primaryFilePath = binder.getLocal("primaryFile:path");
        if ( primaryFilePath == null )
        {
            if ( SharedObjects.getEnvValueAsBoolean( "EnforceNoDuplicateFilesInFolderForBatchLoad", true ) ) {
                primaryFilePath = binder.getLocal( "primaryFile" );
            }
        }
        
        String strID = binder.getLocal("dID");

        // Validation runs only for a positive numeric folder ID and either a file path with a
        // nonzero dID or IsUpdateMetaOnly=true.
        if ( isValidNonRootCollectionID( colid ) && isValidCheckinPathAndDid( primaryFilePath, strID, binder ) ) {
            Report.trace("folders", " CollectionValidateCheckinData colid=["
                    + colid + "]  dID=[" + strID + "]  primaryFilePath=["
                    + primaryFilePath + "]", null);

            DataBinder db = null;
            try {
                db = binder.createShallowCopy();
                // Gives the copy its own local data, so changes made by the validation service
                // cannot alter the caller's values directly.
                db.setLocalData((Properties)binder.getLocalData().clone());
                // Snapshot taken before the service runs; it becomes the caller's local data on
                // success.
                Properties p = (Properties)binder.getLocalData().clone();
                
                db.putLocal("hasCollectionID", "true");
                // With hasCollectionID true and dCollectionID removed, the service must resolve
                // the folder from the metadata field value.
                db.removeLocal("dCollectionID"); // force a lookup based on xCollectionID
                ServiceData serviceData = ServiceManager.getService("COLLECTION_ISVALID_META");
                Service service = ServiceManager.createService(serviceData.m_classID, ws, null, db, serviceData);
                service.setCachedObject("ConditionVariables", cxt.getCachedObject("ConditionVariables"));
                service.setSendFlags(true, true);
                service.initDelegatedObjects();
                // The cast requires the execution context to be a Service; the validation then
                // runs with the checking-in user's identity.
                service.setUserData(((Service) cxt).getUserData());
                service.globalSecurityCheck();
                service.preActions();
                service.doActions();
                service.postActions();
                
                if (service.isConditionVarTrue("isCopyRevision")) {
                    // dOriginalName is the only value carried back from the validation binder.
                    p.put("dOriginalName", service.getBinder().getLocal("dOriginalName"));
                }
                binder.setLocalData(p);
            }
            catch ( DataException de ) {
                throw de;
            }
            catch ( ServiceException se ) {
                if ( se.getMessage().contains( "csCollectionDoesNotExist" ) 
                        && SharedObjects.getEnvValueAsBoolean("ClearCollectionIDIfInvalid", false) ) 
                {
                    String meta = SharedObjects.getEnvironmentValue("CollectionMeta");
                    // The field to clear comes from CollectionMeta, or xCollectionID when that
                    // setting is unset.
                    meta = ( meta == null ? "xCollectionID" : meta );       // default meta name
                    String folderID = binder.getLocal( meta );

                    String msg = LocaleUtils.encodeMessage("csCollectionIgnoreBadFolderOnCheckin", 
                            null, binder.getLocal("dID"), binder.getLocal("dDocName"), folderID);
                    Report.warning("system", msg, null);
                    // Setting the field to "0" moves the item to the root instead of failing the
                    // checkin; this happens only when ClearCollectionIDIfInvalid is true.
                    binder.putLocal( meta, "0" );
                }
                else {
                    if ( db != null && binder != null ) {
                        // Copies the service's status fields to the caller's binder before
                        // rethrowing, so the error response shows the validation result.
                        String statusKey[] = { "StatusCode", "StatusReason", "StatusMessage" };
                        for ( int i = 0; i < statusKey.length; i++ ) {
                            String val = db.getLocal( statusKey[i] );
                            if ( val != null ) {
                                binder.putLocal( statusKey[i], val );
                            }
                        }
                    }
                    throw se;
                }
            }
        }
        return 0;
    }

    private boolean isValidNonRootCollectionID( String colid )
    {
        if ( colid == null ) {
            return false;
        }
        colid = colid.trim();
        if ( colid.length() == 0 ) {
            return false;
        }
        if ( colid.equals( "0" ) ) {
            return false;
        }
        // Examples: " 12 " is trimmed to 12 and accepted; "abc" parses to the default -99 and "-5"
        // is negative, so both are rejected. The trim affects only this check, not the binder
        // value.
        return ( NumberUtils.parseLong( colid, -99 ) > 0 );
    }
        
    private boolean isValidCheckinPathAndDid( String primaryFilePath, String dID, DataBinder binder )
    {
        // IsUpdateMetaOnly=true alone is enough, even with no file path or dID.
        return ( primaryFilePath != null 
                && dID != null && dID.length() > 0 && ! dID.equals( "0" ) )
                || DataBinderUtils.getBoolean(binder, "IsUpdateMetaOnly", false);
    }
    
    /**
     * @hide
    */
    public static Object idcVersionInfo(Object object)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 112947 $";
    }
}
