/*
 * Wraps one object of the webdav component's file-reference class, which is loaded by name, so
 * this code has no compile-time link to that class. Each getter finds the target method by name
 * with reflection, calls it on the wrapped object and casts the result. The flag setters and
 * getData reach the object's public fields directly. Lock-id handling goes through the getLock
 * method and then CoreWDUtils. A subclass may override the path and file getters and still reach
 * these forwarding versions through super.
 */
package galvorio;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CoreWDFileRef
{
  private Object wdFileRef;
  /**
   * Stays null if the class cannot be loaded; every reflective call below goes through this Class
   * object.
   */
  private static Class webdavfileRefClass;

  static {
    try {
      webdavfileRefClass = Class.forName("webdavcomponent.WebdavFileReference");
    } catch (ClassNotFoundException cnfe) {}
  }

  /**
   * Reflection failures, and exceptions thrown by the target method, are thrown on unchecked.
   */
  private Object invoke(String methodName, Class[] params, Object[] args)
  {
    try {
      // The method is looked up on each call and not cached. An empty Class array matches only the
      // no-argument overload.
      Method method = webdavfileRefClass.getMethod(methodName, params);
      // For the no-argument getters, args is null, which Method.invoke treats as an empty argument
      // list.
      return method.invoke(this.wdFileRef, args);
    } catch (NoSuchMethodException nsme) {
      throw new RuntimeException(nsme);
    } catch (InvocationTargetException ite) {
      // The wrapped method's own exception is rethrown as the cause, without the
      // InvocationTargetException layer around it.
      throw new RuntimeException(ite.getCause());
    } catch (IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  /**
   * Wraps an existing reference object that was built elsewhere, for example one handed over by
   * the webdav handler.
   */
  public CoreWDFileRef(Object theWdFileRef) {
    this.wdFileRef = theWdFileRef;
  }

  /**
   * If construction fails its failure is thrown on unchecked, as in invoke.
   */
  public CoreWDFileRef(String strReference, String prepath) {
    try {
      // The component class needs a public (String, String) constructor taking the reference path
      // and the prepath, in that order.
      Constructor wdFileRefConstructor = webdavfileRefClass.getConstructor(new Class[] { String.class, String.class });

      this.wdFileRef = wdFileRefConstructor.newInstance(new Object[] { strReference, prepath });
    }
    catch (NoSuchMethodException nsme) {
      throw new RuntimeException(nsme);
    } catch (InstantiationException ie) {
      throw new RuntimeException(ie);
    } catch (InvocationTargetException ite) {
      throw new RuntimeException(ite.getCause());
    } catch (IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  private Object wdFileRefGetLock() {
    // Returns the component's lock object, or whatever getLock yields; getLockId maps a null lock
    // to a null id.
    return invoke("getLock", new Class[0], null);
  }

  public DataBinder getData() {
    DataBinder data = null;
    try {
      // Reads the public field directly, because no getter is used for it.
      Field dataField = webdavfileRefClass.getField("m_data");
      // Returns null when the field is missing or not accessible, so callers must check for null
      // before use.
      data = (DataBinder)dataField.get(this.wdFileRef);
    } catch (NoSuchFieldException nsfe) {
    } catch (IllegalAccessException iae) {
    }
    return data;
  }

  public void setIsExistingFile(boolean flag) {
    try {
      Field isExistingFileField = webdavfileRefClass.getField("m_isExistingFile");
      // If the field is missing the call has no effect and reports nothing.
      isExistingFileField.setBoolean(this.wdFileRef, flag);
    } catch (NoSuchFieldException nsfe) {
    } catch (IllegalAccessException iae) {
    }
  }

  public void setIsExistingCollection(boolean flag) {
    try {
      Field isExistingCollectionField = webdavfileRefClass.getField("m_isExistingCollection");
      isExistingCollectionField.setBoolean(this.wdFileRef, flag);
    } catch (NoSuchFieldException nsfe) {
    } catch (IllegalAccessException iae) {
    }
  }

  public boolean isExistingCollection() {
    // Casting to Boolean and unboxing assumes the target method returns a boolean.
    return ((Boolean) invoke("isExistingCollection", new Class[0], null)).booleanValue();
  }

  public boolean isLocked() {
    return ((Boolean) invoke("isLocked", new Class[0], null)).booleanValue();
  }

  public boolean isRealLocked() {
    return ((Boolean) invoke("isRealLocked", new Class[0], null)).booleanValue();
  }

  public boolean isFile() {
    return ((Boolean) invoke("isFile", new Class[0], null)).booleanValue();
  }

  public String getPath() {
    return ((String) invoke("getPath", new Class[0], null));
  }

  public String getPrePath() {
    return ((String) invoke("getPrePath", new Class[0], null));
  }

  public String[] getPathArray() {
    return ((String[]) invoke("getPathArray", new Class[0], null));
  }

  protected String getLockId() {
    // Gets the id in two reflective steps: first the lock object from the wrapped reference, then
    // its getId through CoreWDUtils.
    return CoreWDUtils.getLockId(wdFileRefGetLock());
  }

  protected void updateLockId(String lockid) throws DataException, ServiceException
  {
    // The current lock id is read before the call, so the locks manager can rename that lock's
    // entry to lockid.
    CoreWDUtils.updateLockId(getLockId(), lockid);
  }

  /**
   * Package-private access to the raw component object, so CoreWDUtils can pass it to component
   * methods that need the real type.
   */
  Object webdavfileRef() {
    return this.wdFileRef;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 83610 $";
  }
}
