/*
 * Runs COLLECTION_UPDATE_STRUCTURE in response to a subject notification, using the given
 * workspace and a new empty binder; the incoming binder and context are ignored.
 */
package collections;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;

/**
 * <p>Description: Extended class to process subject notification for collection</p>
 *
 */
public class CollectionRefresh implements FilterImplementor {

   /**
    * Calls the COLLECTION_UPDATE_STRUCTURE service.
    */
   public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException {
      // The lookup result is used without a check, so the service must be defined before this
      // filter fires.
      ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
      Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
      callservice.initDelegatedObjects();
      callservice.doActions();
      // Returns 0 whatever the called service did.
      return 0;
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $");
   }
}
