/*
 * Exposes collection lookups, formatting helpers and per-thread timing probes as script functions
 * and version values as script variables. Calls to the functions go through evaluateFunction,
 * which checks the argument count against a per-function definition row and converts the first two
 * arguments to a string or a long. It then dispatches on the row's id. Collection cases either run
 * the COLLECTION_GET_INFO service in a nested service, or walk the tree from the collection
 * handler's root. Timing cases keep their markers and timers in SharedObjects under the group
 * "CollectionScriptExtensions", keyed by thread name. evaluateValue serves the three variables and
 * only works when the execution context is a Service.
 */
package collections;

import daldatra.HelperUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.IntervalData;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.text.DecimalFormat;

/**
 * Registers its tables in the constructor; the adaptor base class uses them to route script calls
 * to evaluateFunction and variable reads to evaluateValue.
 */
public class CollectionScriptExtensions extends ScriptExtensionsAdaptor
{
    /**
     * Function ids; each value equals the position of the matching name in m_functionTable and is
     * the first column of that function's definition row, which evaluateFunction switches on.
     */
    final static int GET_COLLECTION_PATH_FROM_ID = 0;
    final static int GET_COLLECTION_MOUNTS = 1;
    final static int IS_COLLECTION_ID_IN_MARKED_ANCESTOR = 2;
    final static int GET_PARENT_COLLECTION_ID_FROM_ID = 3;
    final static int LOAD_COLLECTIONS_BY_ID = 4;
    final static int QT = 5;
    final static int GET_GUID = 6;
    final static int GET_COLLECTION_MOUNTS_BY_GUID = 7;
    final static int FORMAT_HUMAN_READABLE_SIZE = 8;
    final static int SET_THREAD_TIME_MARKER = 9;
    final static int TRACE_THREAD_MARKER_TIME = 10;
    final static int START_THREAD_INTERVAL_TIME = 11;
    final static int STOP_THREAD_INTERVAL_TIME = 12;
    final static int TRACE_THREAD_INTERVAL_TIME = 13;

    public CollectionScriptExtensions()
    {
        // Variable names, in the same order as the rows of m_variableDefinitionTable.
        m_variableTable = new String[] {
            "ProductVersion",
            "ProductVersionInfo",
            "SignificantProductVersion",
        };

        // Each row is {id, type}; evaluateValue switches on the id, and type 0 returns a string
        // while any other value returns a boolean.
        m_variableDefinitionTable = new int[][] {
            { 0, 0 }, // definition of "ProductVersion"
            { 1, 0 }, // definition of "ProductVersionInfo"
            { 2, 0 }, // definition of "SignificantProductVersion"
        };

        // Function names, in the same order as the rows of m_functionDefinitionTable.
        m_functionTable = new String[] {
            "getCollectionPathFromID",
            "getCollectionMounts",
            "isCollectionIDInMarkedAncestor",
            "getParentCollectionIDFromID",
            "loadCollectionByID",
            "qt",
            "generateGUID",
            "getCollectionMountsByGUID",
            "formatHumanReadableSize",
            "setThreadTimeMarker",
            "traceThreadMarkerTime",
            "startThreadIntervalTime",
            "stopThreadIntervalTime",
            "traceThreadIntervalTime",
        };

        // Columns are id, parameter count (-1 accepts any count), type codes for the first two
        // arguments (0 string, 1 long, -1 none), and the return-type code passed to
        // computeReturnObject.
        m_functionDefinitionTable = new int[][] {
            //  id                              NParams     Arg1Type Arg2Type  RetType
            //                                  |           |        |         |
            //                                  v           v        v         v
            { GET_COLLECTION_PATH_FROM_ID,      1,          1,       -1,       0 },
            { GET_COLLECTION_MOUNTS,            -1,         1,       0,        -1 },
            { IS_COLLECTION_ID_IN_MARKED_ANCESTOR, 2,       0,       1,        1 },
            { GET_PARENT_COLLECTION_ID_FROM_ID, 1,          1,       -1,       0 },
            { LOAD_COLLECTIONS_BY_ID,           1,          1,       -1,       0 },
            { QT,                               1,          0,       -1,       0 },
            { GET_GUID,                         0,          -1,      -1,       0 },
            { GET_COLLECTION_MOUNTS_BY_GUID,    -1,         0,       0,        -1 },
            { FORMAT_HUMAN_READABLE_SIZE,       1,          1,       -1,       0 },
            { SET_THREAD_TIME_MARKER,           0,          -1,      -1,       0 },
            { TRACE_THREAD_MARKER_TIME,         2,          0,       1,        0 },
            { START_THREAD_INTERVAL_TIME,       1,          0,       -1,       0 },
            { STOP_THREAD_INTERVAL_TIME,        1,          0,       -1,       0 },
            { TRACE_THREAD_INTERVAL_TIME,       1,          0,       -1,       0 },
        };
    }

    /**
     * Runs one script function call; args holds the caller's arguments followed by one extra slot
     * that receives the result. Returns false only when the row's id matches no case. Returns true
     * either after a result is written or when the HelperUtils begin hook supplies one.
     */
    public boolean evaluateFunction(ScriptInfo info, Object[] args,
        ExecutionContext context) throws ServiceException
    {
        // info.m_entry is the definition row of the called function and info.m_key is its name.
        int[] config = (int[])info.m_entry;
        String function = info.m_key;

        // the last arg is the slot for the return value
        int nargs = args.length - 1;

        // For example, qt called with two arguments gives nargs 2 against an allowed 1 and throws.
        // traceThreadMarkerTime is exempt, so it accepts zero, one or two arguments.
        int allowedParams = config[1];
        if (!function.equals("traceThreadMarkerTime") && allowedParams >= 0 && allowedParams != nargs)
        {
            String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                null, function, "" + allowedParams);
            throw new IllegalArgumentException(msg);
        }

        String msg = LocaleUtils.encodeMessage("csScriptMustBeInService",
            null, function, "Service");
        // The encoded message names the function and is passed to the lookup together with the
        // context.
        Service service = ScriptExtensionUtils.getService(context, msg);

        // Can be null; only the mounts cases check for that before handing it to the nested
        // service.
        UserData userData = (UserData)context.getCachedObject("UserData");

        // Defaults stay in place when an argument is absent or its type code is -1: sArg1 stays
        // null and both longs stay 0.
        String sArg1 = null;
        long lArg1 = 0;
        long lArg2 = 0;

        if (nargs > 0)
        {
            if (config[2] == 0)
            {
                // convert arg 1 to String
                sArg1 = ScriptUtils.getDisplayString(args[0], context);
            }
            else if (config[2] == 1)
            {
                // convert arg 1 to long
                lArg1 = ScriptUtils.getLongVal(args[0], context);
            }
        }

        if (nargs > 1)
        {
            if (config[3] == 0)
            {
                // convert arg 2 to String
                ScriptUtils.getDisplayString(args[1], context);
            }
            else if (config[3] == 1)
            {
                // convert arg 2 to long
                lArg2 = ScriptUtils.getLongVal(args[1], context);
            }
        }

        // The switch sets only the result slot it needs; computeReturnObject then picks one
        // according to the return-type code.
        boolean bResult = false;
        int iResult = 0;
        double dResult = 0.0;

        Object oResult = null;
        Report.trace("foldersidocfunction", function, null);
        try
        {
            // A non-null result from the begin hook short-circuits the call: its first element
            // becomes the return value, and both the switch and executeFunctionEnd are skipped.
            Object[] obj = HelperUtils.executeFunctionBegin(info, args, context);
            if (obj != null)
            {
                args[nargs] = obj[0];
                return true;
            }
        }
        catch (DataException de)
        {
            throw new ServiceException(de);
        }
        switch (config[0])
        {
            case GET_COLLECTION_PATH_FROM_ID:
                // An id of 0 yields an empty path without running any service.
                if (lArg1 == 0)
                {
                    oResult = "";
                    break;
                }

                // optimize into a cache to limit traffic
                String cacheKey = "getCollectionPathFromID_" + String.valueOf(lArg1);
                // The cache is per execution context, so repeated calls for the same id in one
                // request run the service only once. Failed lookups are not cached.
                oResult = context.getCachedObject(cacheKey);
                if (oResult != null)
                {
                    break;
                }

                // The binder carries the request to COLLECTION_GET_INFO, and after the actions run
                // it holds dCollectionPath.
                DataBinder db = new DataBinder();
                db.putLocal("dCollectionID", String.valueOf(lArg1));
                db.putLocal("hasCollectionID", "true");
                db.putLocal("mustExist", "false");
                try
                {
                    ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
                    Service colservice =
                        ServiceManager.createService(serviceData.m_classID,
                            service.getWorkspace(), null, db, serviceData);
                    // hand the cached collection types to the service
                    updatePathFromIDCache(context, colservice);
                    // set date format and send flags
                    colservice.setClientDateFormat(service.getClientDateFormat());
                    // The nested service goes through the full lifecycle in this order: delegated
                    // objects, user data, security check, then pre-, main and post-actions.
                    colservice.setSendFlags(true, true);
                    colservice.initDelegatedObjects();
                    colservice.setUserData(userData);
                    // service needs to be executed by using the doActions method
                    colservice.globalSecurityCheck();
                    colservice.preActions();
                    colservice.doActions();
                    colservice.postActions();

                    // Read back from the same binder that was passed to createService.
                    oResult = db.getLocal("dCollectionPath");

                    // Copies the collection-type entries back, so types cached by the nested
                    // service are reused on the next lookup in this context.
                    updatePathFromIDCache(colservice, context);

                    context.setCachedObject(cacheKey, oResult);
                }
                catch (Exception e)
                {
                    // A ServiceException with error code -16 and a StatusReason in the binder gets
                    // a one-line message. Any other failure prints the stack trace. Both paths
                    // return an empty path.
                    if(e instanceof ServiceException && ((ServiceException)e).m_errorCode == -16 && db.getLocal("StatusReason")!=null)
                    {
                        System.err.println("FAILED to evaluate idoc function getCollectionPathFromID(" + lArg1 + ")  because " + db.getLocal("StatusReason"));
                    }else
                    {	// dump stack trace
                        e.printStackTrace();
                    }
                    oResult = "";
                }
                break;

            case GET_COLLECTION_MOUNTS:
                // An id of 0 returns an empty string and adds no MOUNTS result set.
                if (lArg1 == 0)
                {
                    oResult = "";
                    break;
                }

                db = new DataBinder();
                db.putLocal("dCollectionID", String.valueOf(lArg1));
                db.putLocal("hasCollectionID", "true");
                db.putLocal("mustExist", "false");
                try
                {
                    ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
                    Service colservice =
                        ServiceManager.createService(serviceData.m_classID,
                            service.getWorkspace(), null, db, serviceData);
                    // set send flags
                    colservice.setSendFlags(true, true);
                    colservice.initDelegatedObjects();
                    // Without user data, the nested service runs with no user set and no global
                    // security check.
                    if (userData != null)
                    {
                        colservice.setUserData(userData);
                        // service needs to be executed by using the doActions method
                        colservice.globalSecurityCheck();
                    }
                    colservice.preActions();
                    colservice.doActions();
                    colservice.postActions();

                    // The script result is always an empty string; the mounts reach the caller
                    // only as the MOUNTS result set added to the calling service's binder.
                    ResultSet rs = colservice.getBinder().getResultSet("MOUNTS");

                    if (rs != null)
                    {
                        service.getBinder().addResultSet("MOUNTS", rs);
                    }
                    oResult = "";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    oResult = "";
                }
                break;

            case GET_COLLECTION_MOUNTS_BY_GUID:
                // Same flow as the id-based mounts lookup, but the collection is selected by the
                // string argument as a GUID.
                db = new DataBinder();
                db.putLocal("dCollectionGUID", String.valueOf(sArg1));
                db.putLocal("hasCollectionGUID", "true");
                db.putLocal("mustExist", "false");
                try
                {
                    ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
                    Service colservice =
                        ServiceManager.createService(serviceData.m_classID,
                            service.getWorkspace(), null, db, serviceData);
                    // set send flags
                    colservice.setSendFlags(true, true);
                    colservice.initDelegatedObjects();
                    if (userData != null)
                    {
                        colservice.setUserData(userData);
                        // service needs to be executed by using the doActions method
                        colservice.globalSecurityCheck();
                    }
                    colservice.preActions();
                    colservice.doActions();
                    colservice.postActions();

                    ResultSet rs = colservice.getBinder().getResultSet("MOUNTS");

                    if (rs != null)
                    {
                        service.getBinder().addResultSet("MOUNTS", rs);
                    }
                    oResult = "";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    oResult = "";
                }
                break;

            case IS_COLLECTION_ID_IN_MARKED_ANCESTOR:
                // Returns true only when both collections resolve and isAncestor confirms the
                // relation. Any exception leaves the default false.
                try
                {
                    CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
                    CollectionStructure col = cuh.getRootCollection();
                    // The marked collection is looked up by the string argument and the candidate
                    // child by the numeric second argument.
                    CollectionStructure marked = col.getMarked(cuh, sArg1);
                    CollectionStructure child = col.getByID(cuh, lArg2);

                    if (marked == null || child == null)
                    {
                        bResult = false;
                    }
                    else
                    {
                        bResult = child.isAncestor(cuh, marked);
                    }
                }
                catch (Exception e)
                {
                    // fall through and return default values
                }
                break;

            case GET_PARENT_COLLECTION_ID_FROM_ID:
                // Defaults to 0 and becomes the parent's id only when both the child and its
                // parent resolve. Exceptions keep the 0.
                oResult = new Long(0);
                try
                {
                    // Unlike the other tree cases, the handler is fetched from the service by
                    // class name and initialised here.
                    CollectionUserHandler cuh = (CollectionUserHandler)service.getHandler("collections.CollectionUserHandler");
                    cuh.init(service);

                    CollectionStructure col = cuh.getRootCollection();
                    CollectionStructure child = col.getByID(cuh, lArg1);
                    if (child == null)
                    {
                        iResult = 0;
                    }
                    else
                    {
                        CollectionStructure parent = child.getParent(cuh);

                        if (parent == null)
                        {
                            iResult = 0;
                        }
                        else
                        {
                            oResult = new Long(parent.getID());
                        }
                    }
                }
                catch (Exception e)
                {
                    // fall through and return default values
                }
                break;

            case LOAD_COLLECTIONS_BY_ID:
                // Adds COLLECTIONS_IN_COLLECTION to the calling service's binder; the script
                // result itself stays null.
                try
                {
                    CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);

                    CollectionStructure col = cuh.getRootCollection();

                    // -1 stands for the root collection
                    if (lArg1 != -1)
                    {
                        // When the id is not found, the exception that follows is swallowed by the
                        // catch and no result set is added.
                        col = col.getByID(cuh,lArg1);
                    }

                    ResultSet children = col.getChildrenAsResultSet(cuh);

                    if (children != null)
                    {
                        // The children are copied into a new DataResultSet, and that copy is what
                        // goes into the binder.
                        DataResultSet drsDst = new DataResultSet();

                        drsDst.copy(children);
                        service.getBinder().addResultSet(
                            "COLLECTIONS_IN_COLLECTION", drsDst);
                    }
                }
                catch (Exception e)
                {
                    // fall through and return default values
                }
                break;

            case QT:
                // Escapes the string argument for XML output.
                oResult = StringUtils.encodeXmlEscapeSequence(sArg1);
                break;

            case GET_GUID:
                oResult = new GUID();
                break;

            case FORMAT_HUMAN_READABLE_SIZE:
                // Uses powers of 1000 with integer division and strict comparisons. So 1500 gives
                // "1 KB", 1000 gives "1000 B", and 2,500,000 gives "2 MB". Zero and negative sizes
                // fall through to the byte branch.
                String formattedSize  = "";
                if(lArg1 > 1000000000000L)
                {
                    formattedSize = formattedSize + (lArg1 / 1000000000000L) + " TB";
                } else if (lArg1 > 1000000000)
                {
                    formattedSize = formattedSize + (lArg1 / 1000000000) + " GB";
                } else if (lArg1 > 1000000)
                {
                    formattedSize = formattedSize + (lArg1 / 1000000) + " MB";
                } else if (lArg1 > 1000)
                {
                    formattedSize = formattedSize + (lArg1 / 1000) + " KB";
                } else
                {
                    formattedSize = formattedSize + lArg1 + " B";
                }
                oResult = formattedSize;
                break;

            case SET_THREAD_TIME_MARKER:
                // Each thread keeps one marker, stored under its thread name; a new call
                // overwrites the previous marker.
                SharedObjects.putObject("CollectionScriptExtensions", Thread.currentThread().getName(), new Long(System.currentTimeMillis()));
                break;

            case TRACE_THREAD_MARKER_TIME:
                Long timeMarker = (Long) SharedObjects.getObject("CollectionScriptExtensions", Thread.currentThread().getName());
                // Without a marker set on this thread, a notice is printed and the call still
                // returns normally.
                if( timeMarker == null )
                {
                    System.out.println("???? Unable to traceThreadMarkerTime(), setThreadTimeMarker not found for thread " + Thread.currentThread().getName());
                    break;
                }

                // The optional first argument adds a note and the optional second an iteration
                // count. For example, 1200 ms with a count of 400 appends "400 iterations, avg
                // 3.000 ms/iteration".
                String note_str = (nargs > 0 && sArg1.length() > 0) ? (" - " + sArg1 ) : "";
                long elapsedTime = System.currentTimeMillis() - timeMarker.longValue();
                String count_str = (nargs > 1) ? (" " + lArg2 + " iterations, avg " + (new DecimalFormat("#0.000")).format(elapsedTime / (double)lArg2) + " ms/iteration") : "";

                System.out.println(" #### " + Thread.currentThread().getName() + " marked time" + note_str + ": " + elapsedTime + " ms" + count_str);
                break;

            case START_THREAD_INTERVAL_TIME:
  		// Timer key is the thread name plus the label, e.g. thread "worker-3" with label "search"
  		// gives "worker-3-search". The timer is created on first start and then reused.
  		String timerName = Thread.currentThread().getName() + "-" + sArg1;
                IntervalData timer = (IntervalData)SharedObjects.getObject("CollectionScriptExtensions", timerName);
                if( timer == null ) {
                  timer = new IntervalData(timerName);
                  SharedObjects.putObject("CollectionScriptExtensions", timerName, timer);
                }
                timer.start();
                break;

            case STOP_THREAD_INTERVAL_TIME:
  		timerName = Thread.currentThread().getName() + "-" + sArg1;
                timer = (IntervalData)SharedObjects.getObject("CollectionScriptExtensions", timerName);
                // Stopping or tracing a label never started on this thread does nothing.
                if( timer != null ) timer.stop();
                break;

            case TRACE_THREAD_INTERVAL_TIME:
  		timerName = Thread.currentThread().getName() + "-" + sArg1;
                timer = (IntervalData)SharedObjects.getObject("CollectionScriptExtensions", timerName);
                if( timer != null ) System.out.println(" #### " + timer);
                break;

            default:
                return(false);
        }
        // Writes the result into the extra slot before the end hook runs, so the hook sees the
        // final value.
        args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4],
            bResult, iResult, dResult, oResult);

        try
        {
            // DataException from either HelperUtils hook is rethrown wrapped in ServiceException.
            HelperUtils.executeFunctionEnd(info, args, context);
            return(true);
        }
        catch (DataException de)
        {
            throw new ServiceException(de);
        }
    }

    /* (non-Javadoc)
     * @see zendatra.common.ScriptExtensionsAdaptor#evaluateValue(
     * 	zendatra.common.ScriptInfo, boolean[], java.lang.String[],
     * 	zendatra.common.ExecutionContext, boolean)
     */
    public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
         String[] sVal, ExecutionContext context, boolean isConditional)
        throws ServiceException
    {
        // Outside a Service, boolean-typed variables read as false or empty, while string-typed
        // ones throw. All three registered variables are string-typed, so they throw.
        int[] config = (int[])info.m_entry;
        String key = info.m_key;

        if (!(context instanceof Service))
        {
            if (config[1] == 1)
            {
                //return value which indicates that the var does not exist
                bVal[0] = false;
                sVal[0] = "";
                return(true);
            }
            String msg = LocaleUtils.encodeMessage("csScriptVarMustBeInService",
                null, key, "Service");
            throw new ServiceException(msg);
        }

        UserData userData = (UserData)context.getCachedObject("UserData");

        // User data must be cached in the context even though none of the three values reads it.
        if (userData == null)
        {
            String msg = LocaleUtils.encodeMessage("csUserDataNotAvailableForVar",
                null, key);
            throw new ServiceException(msg);
        }

        boolean bResult = false;  // result for boolean variables
        String  sResult = null;   // result for string variables

        switch(config[0])
        {
        case 0: // id = "ProductVersion"
            sResult = VersionInfo.getProductVersion();
            break;

        case 1: // id = "ProductVersionInfo"
            sResult = VersionInfo.getProductVersionInfo();
            break;

         case 2: // id = "SignificantProductVersion"
            sResult = String.valueOf(CollectionHelper.getSignificantVersion());
            break;

        default:
            return(false);
        }

        // now set return value
        if (config[1] == 0)
        {
            // In a conditional, a string variable counts as true only when it is non-null and
            // non-empty.
            if (isConditional)
            {
                bVal[0] = ((sResult != null) && (sResult.length() > 0));
            }
            else
            {
                sVal[0] = sResult;
            }
        }
        else // boolean return
        {
            if (isConditional)
            {
                bVal[0] = bResult;
            }
            else
            {
                // Boolean variables read as text come out as "1" or "0".
                sVal[0] = bResult ? "1" : "0";
            }
        }

        return(true);
    }

    /**
     * Six cache keys shared between the calling context and the nested collection service.
     */
    private final static String[] col_type_cache_keys =
        { "COLLECTION_TYPE_0",
          "COLLECTION_TYPE_1",
          "COLLECTION_TYPE_2",
          "COLLECTION_TYPE_3",
          "COLLECTION_TYPE_4",
          "COLLECTION_TYPE_5"};

    // used to propagate caching to "external" services
    protected void updatePathFromIDCache(ExecutionContext srcContext, ExecutionContext targetContext)
    {
        // Copies only non-null values, so a key missing in the source leaves any existing value in
        // the target unchanged.
        for(int i = 0; i < col_type_cache_keys.length; i++)
        {
            Object value = srcContext.getCachedObject(col_type_cache_keys[i]);

            if(value != null)
            {
            	targetContext.setCachedObject(col_type_cache_keys[i], value);
            }
        }
    }
    
    /**
     * Returns the same constant build-information string of comma-separated key=value pairs
     * whatever the argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
    	return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 87556 $";
    }
}
