/*
 * Filter that refreshes folder metadata after a database design change. When the ColMeta table
 * exists and the COLLECTION_UPDATE_META_TABLE service is registered, it runs that service with an
 * empty binder, then evicts three cached folder field tables. It always returns 0, whatever path
 * it takes.
 */
package collections;

import zendatra.common.AppObjectRepository;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;

/**
 * @hide
 */
public class CollectionUpdateDatabaseDesign implements FilterImplementor
{
    /**
     * @hide
    */
    public int doFilter(Workspace ws,DataBinder binder,ExecutionContext cxt) throws DataException, ServiceException
    {
        Report.trace("folders", " CollectionUpdateDatabaseDesign", null);

        // Without the ColMeta table the folder schema is absent, so there is nothing to update.
        if ( !HelperHandler.doesTableExist(ws, "ColMeta") )
            return 0;

        ServiceData serviceData = ServiceManager.getService( "COLLECTION_UPDATE_META_TABLE" );
        if ( serviceData != null ) 
        {
            // Runs on the filter's workspace with a new empty binder, so none of the caller's
            // request data reaches the update.
            Service service = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
            service.initDelegatedObjects();
            service.doActions();

            String cachedFolderTables[] = { 
                    "collections.HelperHandlerFieldNameSetCaseSensitive",
                    "collections.HelperHandlerFieldNameSetCaseIgnore",
                    "collections.HelperHandlerFieldInfoList" 
            };
            // Dropped only after the update has run, so later lookups cannot get field lists
            // cached before the change; if the service is missing, the caches are kept.
            for ( String tableName : cachedFolderTables ) {
                AppObjectRepository.removeObject( tableName );
            }
        }
        return 0;
    }
	
    /**
     * @hide
    */
    public static Object idcVersionInfo(Object object)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 74993 $";
    }
}
