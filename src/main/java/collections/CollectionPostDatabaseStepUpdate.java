/*
 * Filter that traces the current time and then runs COLLECTION_UPDATE_STRUCTURE on the given
 * workspace with a fresh empty binder. If that service is not registered, nothing happens after
 * the trace. It always returns 0.
 */
package collections;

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

import java.util.Date;

public class CollectionPostDatabaseStepUpdate implements FilterImplementor {
   public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
         throws DataException, ServiceException {
      Report.trace("folderslocal", " CollectionPostDatabaseStepUpdate " + new Date(), null);
      ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
      if (serviceData != null) {
         // Same sequence as the other filters here: create with an empty binder, set up delegated
         // objects, then run actions.
         Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
         callservice.initDelegatedObjects();
         callservice.doActions();
      }
      return 0;

   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 74723 $");
   }
}
