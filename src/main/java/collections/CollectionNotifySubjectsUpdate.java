/*
 * Filter run after document actions. When called from a service, dAction Update or Delete forces a
 * link resync, and Update or Checkin moves every revision of the named document whose hierarchy
 * metadata differs from the binder's collection id to that id. After that,
 * COLLECTION_UPDATE_STRUCTURE runs with an empty binder, unless a service called it with neither
 * dAction nor wfAction set. It always returns 0.
 */
package collections;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;

public class CollectionNotifySubjectsUpdate implements FilterImplementor {

   public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
         throws DataException, ServiceException {
      // Is this called by service?
      Service service = null;
      try {
         // Any other context leaves service null, which skips the binder checks but still triggers
         // the structure update below.
         if (cxt instanceof Service) {
            service = (Service)cxt;
         }
      } catch (Exception e) {
         ;
      }

      String wfAction = null;
      String dAction = null;
      if (service != null) {
         wfAction = service.getBinder().getLocal("wfAction");
         dAction = service.getBinder().getLocal("dAction");
         if (dAction != null && (dAction.equals("Update") || dAction.equals("Delete"))) {
            CollectionStructure.forceReSyncLinks(ws);
         }
         if ("Update".equals(dAction) || "Checkin".equals(dAction)) {
            // check to see if collection has changed
            String strCollectionID = service.getBinder().getAllowMissing(CollectionAdminHandler.getHierarchyMeta());
            String strDocName = service.getBinder().getAllowMissing("dDocName");
            // the collection id goes into the SQL unquoted, so only numeric ids are used
            if (strCollectionID != null
                  && strCollectionID.length() != 0
                  && strCollectionID.matches("-?\\d+")
                  && strDocName != null
                  && strDocName.length() != 0) {
               // Finds revisions of this document whose collection metadata differs from the
               // binder's id; the document name goes through createQuotableString before it is
               // placed inside quotes.
               String strSelect = "SELECT DocMeta.dID FROM Revisions,DocMeta WHERE dDocName='" + StringUtils.createQuotableString(strDocName) + "' "
                     + "AND NOT(DocMeta." + CollectionAdminHandler.getHierarchyMeta() + "=" + strCollectionID + ") AND Revisions.dID=DocMeta.dID";
               ResultSet rs = service.getWorkspace().createResultSetSQL(strSelect);
               // Rows are copied into a DataResultSet and iterated from that copy while the
               // updates run on the same workspace.
               DataResultSet drs = new DataResultSet();
               drs.copy(rs);
               if (drs.first() == true) {
                  do {
                     // update this row
                     String strUpdate = "UPDATE DocMeta SET " + CollectionAdminHandler.getHierarchyMeta() + "=" + strCollectionID + " "
                           + "WHERE dID=" + ResultSetUtils.getValue(drs, "dID");
                     service.getWorkspace().executeSQL(strUpdate);
                  } while (drs.next() == true);
               }
            }
         }
      }
      if (service == null || dAction != null || wfAction != null) {
         Report.trace("folders", "CollectionNotifySubjectsUpdate " + dAction + " " + wfAction, null);
         // The binder is dumped only when folders tracing is active, verbose mode is on and a
         // service is present.
         if (SystemUtils.isActiveTrace("folders") && SystemUtils.m_verbose && (service != null)) {
            HelperHandler.displayBinder(service.getBinder());
         }
         ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
         // A fresh DataBinder means the called service sees none of the caller's request values;
         // delegated objects are set up before actions run.
         Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
         callservice.initDelegatedObjects();
         callservice.doActions();
      }
      return 0;
   }

   public static Object idcVersionInfo(Object o)
   {
      return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 96305 $");
   }
}
