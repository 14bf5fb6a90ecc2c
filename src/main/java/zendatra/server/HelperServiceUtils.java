/*
 * Static helpers that set Service and ServiceRequestImplementor fields from outside those classes.
 * copyShallow copies references from one Service to another, so both then share the same objects.
 */
package zendatra.server;

public class HelperServiceUtils {
	public static void setPageMerger(Service service, PageMerger pm) {
		service.m_pageMerger = pm;
	}

	public static void copyShallow(Service src, Service dst) {
		// Each field is assigned by reference, so the binder, workspace, user data and the other
		// copied objects are shared; a change made through one service is seen by the other.
		dst.m_pageMerger = src.m_pageMerger;
		dst.m_workspace = src.m_workspace;
		dst.m_binder = src.m_binder;
		dst.m_userData = src.m_userData;
		dst.m_isJava = src.m_isJava;
		dst.m_isStandAlone = src.m_isStandAlone;
		dst.m_securityImpl = src.m_securityImpl;
		dst.m_httpImplementor = src.m_httpImplementor;
		dst.m_conditionVars = src.m_conditionVars;
		dst.m_locale = src.m_locale;
		dst.m_languageId = src.m_languageId;
		dst.m_pageEncoding = src.m_pageEncoding;
		dst.m_dateFormat = src.m_dateFormat;
		dst.m_timeZone = src.m_timeZone;
		try {
		    // m_cachedData is copied by reflection, made accessible, because it cannot be assigned
		    // directly from here; any failure is rethrown unchecked with the cause kept.
		    java.lang.reflect.Field f = Service.class.getDeclaredField("m_cachedData");
		    f.setAccessible(true);
		    f.set(dst, f.get(src));
		} catch (Exception e) {
		    throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}

	public static void setNestingServiceCount(ServiceRequestImplementor sri, int nCount) {
		sri.m_nestingServiceCount = nCount;
	}
    /**
     * Only prints the class name to standard error.
     */
    public static void main(String[] args)
    {
      System.err.println("... " + HelperServiceUtils.class);
    }	
    public static Object idcVersionInfo(Object obj)
    {
      return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 69240 $";
    }
}
