/*
 * Bridges to the webdav component's utility, XML, lock, lock-manager and handler classes, all
 * loaded by name. Static helpers run class methods reflectively through staticMethodInvoke. Lock
 * objects and handler instances get their own invoke paths. When the target throws
 * ServiceException or DataException, it is unwrapped and rethrown to the caller. A missing method,
 * an access error or any other thrown exception makes the helper return null, or do nothing for
 * void calls. The public methods are thin wrappers that build the exact parameter-type arrays the
 * component signatures need.
 */
package galvorio;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.w3c.dom.Document;

public class CoreWDUtils
{
  private static Class webdavutilsClass;
  private static Class webdavxmlutilsClass;
  private static Class webdavlockClass;
  private static Class webdavlockMgrClass;
  private static Class webdavHandlerClass;
  private static Class webdavFileReferenceClass;

  /**
   * All six loads share one try block, so if one class is missing, it and every class listed after
   * it stay null.
   */
  static
  {
    try {
      webdavutilsClass = Class.forName("webdavcomponent.WebdavUtils");
      webdavxmlutilsClass = Class.forName("webdavcomponent.WebdavXMLUtils");
      webdavlockClass = Class.forName("webdavcomponent.WebdavLock");
      webdavlockMgrClass = Class.forName("webdavcomponent.WebdavLocksManager");
      webdavHandlerClass = Class.forName("webdavcomponent.WebdavHandler");
      webdavFileReferenceClass = Class.forName("webdavcomponent.WebdavFileReference");
    } catch (ClassNotFoundException cnfe) {
    }
  }

  private static Object wdutilsInvoke(String methodName, Class[] params, Object[] args)
    throws DataException, ServiceException
  {
    return staticMethodInvoke(webdavutilsClass, methodName, params, args);
  }

  private static Object wdxmlInvoke(String methodName, Class[] params, Object[] args)
    throws DataException, ServiceException
  {
    return staticMethodInvoke(webdavxmlutilsClass, methodName, params, args);
  }

  private static Object wdlockmgrInvoke(String methodName, Class[] params, Object[] args)
    throws DataException, ServiceException
  {
    return staticMethodInvoke(webdavlockMgrClass, methodName, params, args);
  }

  /**
   * Passing null as the target to Method.invoke calls a static method. Only the two checked
   * exceptions the callers declare are unwrapped; any other cause falls through to the null
   * return.
   */
  private static Object staticMethodInvoke(Class theClass, String methodName, Class[] params, Object[] args)
    throws DataException, ServiceException
  {
    try
    {
      Method method = theClass.getMethod(methodName, params);
      return method.invoke(null, args);
    } catch (NoSuchMethodException nsme) {
    } catch (InvocationTargetException ite) {
      // The ServiceException check comes first, so a cause that is both types would be thrown as
      // ServiceException.
      if ((ite.getCause() instanceof ServiceException)) {
        throw ((ServiceException)ite.getCause());
      }if ((ite.getCause() instanceof DataException)) {
        throw ((DataException)ite.getCause()); }
    } catch (IllegalAccessException iae) {
    }
    return null;
  }

  /**
   * Runs an instance method of the lock class on theLock. Every failure, including exceptions
   * thrown by the lock method, turns into a null result.
   */
  private static Object lockMethodInvoke(Object theLock, String methodName, Class[] params, Object[] args)
  {
    try
    {
      Method method = webdavlockClass.getMethod(methodName, params);
      return method.invoke(theLock, args);
    } catch (NoSuchMethodException nsme) {
    } catch (InvocationTargetException ite) {
    } catch (IllegalAccessException iae) {
    }
    return null;
  }

  public static void checkLock(Object webdavHandler, Object fileRef) throws DataException, ServiceException {
    try {
      // The parameter type must be the component's file-reference class itself, so callers pass
      // the raw wrapped object and not a CoreWDFileRef.
      Method method = webdavHandlerClass.getMethod("checkLock", new Class[] { webdavFileReferenceClass });

      // Returns normally when the check passes. A failed check surfaces as the ServiceException or
      // DataException thrown by the handler.
      method.invoke(webdavHandler, new Object[] { fileRef });
    } catch (NoSuchMethodException nsme) {
    } catch (InvocationTargetException ite) {
      if ((ite.getCause() instanceof ServiceException)) {
        throw ((ServiceException)ite.getCause());
      }if ((ite.getCause() instanceof DataException)) {
        throw ((DataException)ite.getCause()); }
    } catch (IllegalAccessException iae) {
    }
  }

  public static String getDestRef(DataBinder data) throws DataException, ServiceException {
    return ((String)wdutilsInvoke("getDestRef", new Class[] { DataBinder.class }, new Object[] { data }));
  }

  public static void writeItems(ResultSet itemsInfo, String[] requestProps, HashMap propsColumnMap, HashMap fieldsToHide, String hrefPrefix, boolean isCollection, Document document, boolean ignoreHrefKeyForFirstItem)
    throws DataException, ServiceException
  {
    // The Class array must match the target signature exactly: new String[0].getClass() gives the
    // String[] type, and Boolean.TYPE matches the primitive boolean parameters, which are passed
    // boxed.
    wdxmlInvoke("writeItems", new Class[] { ResultSet.class, new String[0].getClass(), HashMap.class, HashMap.class, String.class, Boolean.TYPE, Document.class, Boolean.TYPE }, new Object[] { itemsInfo, requestProps, propsColumnMap, fieldsToHide, hrefPrefix, Boolean.valueOf(isCollection), document, Boolean.valueOf(ignoreHrefKeyForFirstItem) });
  }

  public static void writeCollectionInfoXML(FoldersWDFileRef fileRef, String[] props, String name, Document document)
    throws DataException, ServiceException
  {
    // Unwraps the subclass wrapper with webdavfileRef(), because the XML method is declared
    // against the component's file-reference type.
    wdxmlInvoke("writeCollectionInfoXML", new Class[] { webdavFileReferenceClass, new String[0].getClass(), String.class, Document.class }, new Object[] { fileRef.webdavfileRef(), props, name, document });
  }

  public static String getLockId(Object webdavlock)
  {
    // A null lock short-circuits to a null id without any reflective call.
    return webdavlock == null ? null : ((String)lockMethodInvoke(webdavlock, "getId", new Class[0], null));
  }

  public static void updateLockId(String oldId, String newId) throws DataException, ServiceException {
    // oldId can be null when the reference held no lock; that value is passed to the locks manager
    // unchanged.
    wdlockmgrInvoke("updateLockId", new Class[] { String.class, String.class }, new Object[] { oldId, newId });
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 95532 $";
  }
}
