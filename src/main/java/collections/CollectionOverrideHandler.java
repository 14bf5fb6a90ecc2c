/*
 * Wraps the base document-info update between two plugin filter hooks, beforeUpdateDocInfo and
 * afterUpdateDocInfo, each given the service's workspace and binder, with the service as context.
 */
package collections;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.DocServiceHandler;
import zendatra.shared.PluginFilters;

public class CollectionOverrideHandler extends DocServiceHandler {

   public CollectionOverrideHandler() throws ServiceException, DataException {
   }

   public void updateDocInfo() throws ServiceException, DataException {
      PluginFilters.filter("beforeUpdateDocInfo", m_service.getWorkspace(), m_service.getBinder(), m_service);
      super.updateDocInfo();
      // The after hook runs only if the base update returns without throwing.
      PluginFilters.filter("afterUpdateDocInfo", m_service.getWorkspace(), m_service.getBinder(), m_service);
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $");
   }

}
