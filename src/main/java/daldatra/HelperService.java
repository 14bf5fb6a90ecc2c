/*
 * Runs a service's list of actions as a small interpreter. doActions steps through the actions by
 * index, and goto labels, loops over result sets, step offsets and an end marker can move that
 * index. Bit flags on each action open, commit or roll back transactions. For each step, doAction
 * may evaluate the parameters, splits the function name into a base name, control codes and named
 * source and destination binders, then runs a statement, runs a query into a result set, or hands
 * the step to the base class. The methods share several stacks (error handlers, loops, conditions,
 * binder snapshots, source and destination binders) and the cached objects. Static blocks probe
 * the platform by reflection to choose between code paths.
 */
package daldatra;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.provider.IncomingConnection;
import zendatra.server.Action;
import zendatra.server.BinderPreservation;
import zendatra.server.HelperServiceUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class HelperService extends Service{

    /**
     * Set to true by the block below only when the named class exists and has a public no-argument
     * releaseAllTemporary method; if either lookup fails it stays false.
     */
    static boolean m_hasReleaseAllTemporaryMethod = false;
    static
    {
      try
      {
        Class dynHtmlMergerClass = Class.forName("zendatra.common.DynamicHtmlMerger");
        dynHtmlMergerClass.getMethod("releaseAllTemporary", (Class [])null);
        m_hasReleaseAllTemporaryMethod = true;
      }
      catch(ClassNotFoundException cnfe) { 
      }
      catch(NoSuchMethodException nsme){
      }
      
    }

    @Override
    public void createRequestImplementor() throws DataException, ServiceException{
        // Once the base class has built the request implementor, its default binder preservation
        // is set to cover local data and result sets; pushBinder later reads these sets from the
        // implementor.
        super.createRequestImplementor();
        BinderPreservation bp = new BinderPreservation();
        bp.setPreserves("localdata,resultSets");
        m_requestImplementor.setBinderPreservationDefaults(bp);
    }
	
	/**
	 * Holds every object that passes through this class's setCachedObject, so getCachedObjects can
	 * return them as a map; objects cached by other base-class paths are not in it.
	 */
	Map m_cachedData = new HashMap();
	/**
	 * Index of the action now running. doActions sets it before advancing m_nNextStep, and loop,
	 * endloop and the error messages read it.
	 */
	int m_nStep;
	// action type used as a jump target
	static final int GOTO = 10;

	public void setCachedObject(String strID, Object obj)
	{
		m_cachedData.put(strID, obj);
		super.setCachedObject(strID,obj);
	}
	
	public Map getCachedObjects()
	{
		return m_cachedData;
	}
	
	/**
	 * Takes a snapshot of four stack depths: the binder's active result sets (read through its
	 * m_activeResultSets field by reflection), error handlers, loops and conditions. setState can
	 * only truncate back to these depths; it never regrows a stack.
	 */
	public int[] getState()
	{
		int[] nState = new int[4];
		nState[0] = ((List)HelperUtils.getFieldObject(m_binder, "m_activeResultSets")).size();
		nState[1] = m_lErrorStack.size();
		nState[2] = m_lLoopsStack.size();
		nState[3] = m_lConditionStack.size();
		
		return nState;
	}	
	
	/**
	 * Removes elements from the tail until the size is at most nSize. For example, size 5 and
	 * nSize 2 removes three elements; a list already at or below nSize is left as it is.
	 */
	public void setLength(List l, int nSize)
	{
		while (l.size() > nSize)
		{
			l.remove(l.size()-1);
		}
	}
	
	public void setState(int[] nState)
	{
		setLength( ((List)HelperUtils.getFieldObject(m_binder, "m_activeResultSets")), nState[0]);
		setLength( m_lErrorStack, nState[1]);
		setLength( m_lLoopsStack, nState[2]);
		setLength( m_lConditionStack, nState[3]);
	}	

	/**
	 * Reflective handles and flag values filled in by the static block below; if that block fails
	 * early, the handles stay null and the flags keep their default of 0.
	 */
	static Field m_tranCounterField;
	static Field m_rollbackFailedField;
	static int F_DEFAULT;
	static int F_ROLLBACK_FAILED;
	static int F_ALLOW_NESTING;
	protected int getSRItranCounter() throws IllegalAccessException{
	  // Reads the request implementor's private transaction counter; doActions compares it on
	  // entry and in its finally block to decide whether to roll back.
	  return m_tranCounterField.getInt(m_requestImplementor);
	}
	protected boolean getSRIrollbackFailed() throws IllegalAccessException{
	  return m_rollbackFailedField.getBoolean(m_requestImplementor);
	}
        /**
         * Set to true when a rollback throws, so that closeTransactionListener in doActions is
         * called with F_ROLLBACK_FAILED.
         */
        protected void setSRIrollbackFailed(boolean flag) throws IllegalAccessException{
          m_rollbackFailedField.setBoolean(m_requestImplementor, flag);
        }
        /**
         * True only when the block below finds ServiceRequestImplementor, both of its fields and a
         * public pushBinder(Service). When true, doAction leaves the binder push and pop flags to
         * the platform and rethrows every ServiceException whatever the ignore-error flag says.
         */
        static boolean m_bIsControlCodes = false;
        static boolean m_bIsRequestImplementor = false;
        static
        {
          m_tranCounterField = null;
          m_rollbackFailedField = null;
          try{
            Class c = Class.forName("zendatra.server.ServiceRequestImplementor");
            m_bIsRequestImplementor = true;
            m_tranCounterField = c.getDeclaredField("m_tranCounter");
            m_tranCounterField.setAccessible(true);
            m_rollbackFailedField = c.getDeclaredField("m_rollbackFailed");
            m_rollbackFailedField.setAccessible(true);
            F_DEFAULT = 0;
            F_ROLLBACK_FAILED = 8;
            F_ALLOW_NESTING = 1;
            // This is the last probe; if it throws, m_bIsControlCodes stays false, but the fields
            // and flag values set above remain.
            c.getMethod("pushBinder", Service.class);
            m_bIsControlCodes = true;
          }catch(Exception e){ 
          }
        }

	public void doActions() throws ServiceException
	{
		boolean allowNested = false;
		int tranCounter = 0;
		try{
		  // Transaction depth on entry. The finally block rolls back only if a step left the depth
		  // higher than this.
		  tranCounter = getSRItranCounter();
		}catch(IllegalAccessException iae){
		  createServiceException(iae, null);
		}

		ExecutionContext pmContext = null;
		if(m_pageMerger != null){
			// The page merger must share this service's binder. This service becomes the merger's
			// execution context for the whole run, and the previous context is restored in the
			// finally block.
			if(m_pageMerger.getDataBinder() != m_binder){
				throw new RuntimeException("PageMerger Binder and Service Binder do not match");
			}
			pmContext = m_pageMerger.getExecutionContext();
			m_pageMerger.setExecutionContext(this);
		}

		m_nNextStep = 0;

		// Depth of the active result sets on entry, so that the finally block can pop any result
		// sets left pushed by loops that never finished.
		int nActiveResultSets = ((List)HelperUtils.getFieldObject(m_binder, "m_activeResultSets")).size();
		// Each run starts with fresh handler, loop and condition stacks, which replace whatever an
		// earlier run left.
		m_lErrorStack = new ArrayList();
		m_lLoopsStack = new ArrayList();
		m_lConditionStack = new ArrayList();
		boolean isCloseTran = false;
		int nHandle = -1;
		try
		{
			setConditionVar("IsService", true);
			setConditionVar("ReportedErrorBeingThrown", false);
			Vector actions = m_serviceData.getActionList();
			Iterator it = actions.iterator();

			// Maps each GOTO action's function name to its index. If two labels share a name, the
			// later index overwrites the earlier one.
			m_mGotos = new HashMap();

			for (int i = 0; it.hasNext(); i++)
			{
				Action action = (Action)it.next();
				if (action.m_type == GOTO)
				{
					m_mGotos.put(action.m_function, new Integer(i));
				}
			}

			// Runs until setStepEnd sets m_nNextStep to -1 or the index passes the end. Because
			// m_nNextStep is advanced before the action runs, an action that assigns it replaces
			// the normal move to the next step.
			while(m_nNextStep != -1 && m_nNextStep < actions.size())
			{
				m_nStep = m_nNextStep++;
				m_currentAction = (Action)actions.elementAt(m_nStep);
				setCurrentErrorMsg(m_currentAction.m_errorMsg);

				// begin transaction
				if ((m_currentAction.m_controlFlag & 4) != 0)
				{
				    m_requestImplementor.beginTransaction(F_DEFAULT, this);
				}
				// begin transaction allowing nesting
				if ((m_currentAction.m_controlFlag & 0x80) != 0)
				{
				    // allowNested stays true for the rest of this run, so every later commit and
				    // the final rollback also use F_ALLOW_NESTING.
				    m_requestImplementor.beginTransaction(F_ALLOW_NESTING, this);
				    allowNested = true;
				}

				if (m_currentAction.m_errorMsg != null)
				{
					m_currentErrorMsg = m_currentAction.m_errorMsg;
				}

				// A GOTO action only marks a position. Its transaction flags are still processed,
				// but doAction is not called for it.
				if (m_currentAction.m_type != GOTO)
				{
					try
					{
						if (!doAction())
						{
							// When the base class's doAction returns false, the run ends at once;
							// the finally block still rolls back, restores state and pops
							// conditions.
							return;
						}
					}
					catch(ServiceException se)
					{
						// Asks the error handlers, newest first. Only HANDLED moves on to the next
						// step. Any other result rethrows, and a QUIET result is then swallowed by
						// the outer catch, which skips the remaining actions.
						nHandle = handleException(se);

						if (nHandle != ErrorHandlerInterface.HANDLED)
						{
							throw se;
						}

						// Reset so that a later unhandled exception is not mistaken for a QUIET
						// one by the outer catch.
						nHandle = -1;
					}
				}

				// commit transaction
				if ((m_currentAction.m_controlFlag & 8) != 0)
				{
					// Result sets are cleared from the binder before each commit.
					m_binder.clearResultSets();
					int flags = F_DEFAULT;
					if (allowNested) {
						flags = F_ALLOW_NESTING;
					}
					m_requestImplementor.commitTransaction(flags, this);
					// A counter of 0 means the outermost transaction has closed; the finally block
					// then notifies the transaction listener.
					if(getSRItranCounter() == 0){
					  isCloseTran = true;
					}
				}
			}
		}
		catch(ServiceException e)
		{
                        if(nHandle == ErrorHandlerInterface.QUIET){
                          //skip the rest of service action
                        }else{
			  throw e;
                        }
		}
		catch (DataException e)
		{
		  createServiceException(e, null);
		}
                catch(IllegalAccessException e)
                {
                  createServiceException(e, null);
                }
		finally
		{
		  // An exception from the rollback is held back so that setSRIrollbackFailed and
		  // closeTransactionListener can still run before it is thrown.
		  ServiceException exception = null;
                  try{
		    setConditionVar("IsService", false);
		    m_currentAction = null;
		    int flags = F_DEFAULT; 
		    // For example, the run entered with counter 1 and a step began a transaction but
		    // failed before committing, leaving 2; since 1 < 2, one rollback is done.
		    if(tranCounter < getSRItranCounter()){
                      try{
		        if (allowNested) {
		          flags = F_ALLOW_NESTING;
		        }
			m_requestImplementor.rollbackTransaction(flags, this);
			if(getSRItranCounter() == 0){
		          isCloseTran = true;
                        }
                      }catch(ServiceException e){ 
			exception = e;
                        setSRIrollbackFailed(true);
                      }
		    } else if(tranCounter >  getSRItranCounter()){
		      if(SystemUtils.m_verbose || allowNested){
		        Report.trace(null, "Transaction counter out of sync. Local count is " + tranCounter 
                          + " and global count is " + getSRItranCounter() + ". Tran allow nested? " +  allowNested, null);
		      }
		    }
		    if(isCloseTran){
			m_requestImplementor.closeTransactionListener(getSRIrollbackFailed() ? F_ROLLBACK_FAILED : F_DEFAULT, this);
		    }
                  }catch(IllegalAccessException e){
		    createServiceException(e, null);
                  }
		  if(exception != null){
		    throw exception;
                  }
		  List lActiveResultSets = ((List)HelperUtils.getFieldObject(m_binder, "m_activeResultSets"));
		  // Pops back to the depth on entry. For example, with an entry depth of 1 and two loops
		  // still open the depth is 3, so two pops are done.
		  while (lActiveResultSets.size() > nActiveResultSets)
		  {
			m_binder.popActiveResultSet();
		  }

		  if (pmContext != null)
		  {
			m_pageMerger.setExecutionContext(pmContext);
                          
		  }
		  try
		  {
			// Undoes every condition pushed during the run; each entry restores a variable to the
			// value it had before.
			popCondition(m_lConditionStack.size());
		  }catch (DataException de){
		    throw new ServiceException(de);
		  }
		}
		m_currentAction = null;
		m_currentErrorMsg = null;
	}

        /**
         * Whether Action has its own shallowClone. Without it, shallowClone below copies five
         * fields by hand, and the clone shares the original's params vector.
         */
        static boolean m_bShallowCloneAction = false;

        static
        {
          m_bShallowCloneAction = false;
          try
          {
            Action.class.getMethod("shallowClone");
            m_bShallowCloneAction = true;
          }
          catch(NoSuchMethodException nsme){ 
          }
        }
        /**
         * Rebuilt on every doAction from the comma-separated codes after the base function name;
         * getControlCodes exposes the current step's codes.
         */
        Set m_sControlCodes = null;
        public Set getControlCodes()
        {
          return m_sControlCodes;
        }
        /**
         * doAction clones before it changes the function or params, so the Action held in the
         * service data keeps its original values when the step runs again through a loop or goto.
         * Because the fallback shares m_params, doAction assigns a new Vector instead of changing
         * the shared one.
         */
        public Action shallowClone(Action action)
        {
          Action newAction = null;
          if(m_bShallowCloneAction)
          {
            newAction = action.shallowClone();
          }
          else
          {
            newAction = new Action();
            newAction.m_function = action.m_function;
            newAction.m_type = action.m_type;
            newAction.m_params = action.m_params;
            newAction.m_controlFlag = action.m_controlFlag;
            newAction.m_errorMsg = action.m_errorMsg;
          }
          return newAction;
        }
        
	public boolean doAction() throws ServiceException
	{
		// Non-null once m_currentAction has been replaced by a clone; the finally block puts the
		// original back.
		Action oldAction = null;
		// push binder
		if(!m_bIsControlCodes && (m_currentAction.m_controlFlag & 0x100) != 0){
		  pushBinder(this);
		}

                // evaluate parameters
                if((m_currentAction.m_controlFlag & 0x400) != 0)
                {
                  if(oldAction == null){
                    oldAction = m_currentAction;
                    // The action is cloned at most once per step; the second clone block below is
                    // skipped when this one has run.
                    m_currentAction = shallowClone(m_currentAction);
                  }
                  // Each parameter goes through evaluateParameter, and the results are stored in
                  // order in a new vector on the clone.
                  m_currentAction.m_params = new Vector();
		  for(int i=0; i<oldAction.getNumParams(); i++)
                  {
                    try
                    {
                      String strParam = oldAction.getParamAt(i);
                      String strEval = evaluateParameter(strParam);
                      m_currentAction.m_params.add(strEval);
                    }
                    catch(Exception e)
                    {
                      // The finally below is not reached from here, so the step's pop binder runs now.
                      if(!m_bIsControlCodes && (m_currentAction.m_controlFlag & 0x200) != 0){
                        popBinder(this, false, null, null, null);
                      }
                      if(e instanceof ServiceException || e instanceof DataException)
                      {
                        String msg = " exception in " + getServiceData().m_name + "[" + m_nStep + "]" + " " + m_currentAction.m_function + " ";
                        if(e instanceof ServiceException){
                          msg = "helperservice: service" + msg + ((ServiceException)e).m_errorCode + " ";
                        }else{
                          msg = "helperservice: data" + msg;
                          e = new ServiceException(e);
                        }
                        Report.trace(null, msg + e.getMessage(), null);
                        Report.error(null, e, msg, new Object[0]);
                      }
                      if(e instanceof RuntimeException) throw (RuntimeException)e;
                      throw (ServiceException)e;
                    }
                  }
                  // The evaluate flag is cleared on the clone only; the stored action keeps it for
                  // the next time the step runs.
                  m_currentAction.m_controlFlag = m_currentAction.m_controlFlag & ~0x400;
                }
                // The function name has the form "name,code1,code2;srcName;dstName". For example,
                // "doQuery,a,b;S;D" runs doQuery with control codes {a, b}, the cached binder S as
                // source and the cached binder D as destination.
                String[] strFunction = m_currentAction.m_function.split(";");
                String[] strSubFunctions = strFunction[0].split(",");
                m_sControlCodes = new HashSet();

                // strFunction[0] has already been read above, so this condition always holds when
                // reached, and every step runs on a clone whose function is the base name.
                if(strFunction.length > 0 || strSubFunctions.length > 0)
                {
                  if(oldAction == null){
                    oldAction = m_currentAction;
                    m_currentAction = shallowClone(m_currentAction);
                  }
                  m_currentAction.m_function = strSubFunctions[0];
                  for(int i=1; i< strSubFunctions.length; i++){
                    m_sControlCodes.add(strSubFunctions[i]);
                  }
                }

		boolean bSrcPushed = false;
		boolean bDstPushed = false;
		if(strFunction.length > 1){
		  bSrcPushed = true;
		  // A named binder is kept in the cached objects across steps. The first use creates it
		  // from the current source binder, and later steps with the same name reuse it.
		  DataBinder dbCached = (DataBinder)getCachedObject(strFunction[1]);
		  if(dbCached == null){
		    dbCached = new DataBinder();
                    HelperUtils.setBinder(dbCached, getSrcBinder());
		    setCachedObject(strFunction[1], dbCached);
		  }
		  pushSrcBinder(dbCached);
		}

                if(strFunction.length > 2){
		  bDstPushed = true;
		  DataBinder dbCached = (DataBinder)getCachedObject(strFunction[2]);
		  if(dbCached == null){
		    dbCached = new DataBinder();
                    // The copy comes from getSrcBinder, which is the binder just pushed when a
                    // source name was also given.
                    HelperUtils.setBinder(dbCached, getSrcBinder());
		    setCachedObject(strFunction[2], dbCached);
		  }
		  pushDstBinder(dbCached);
                }
                try{
		boolean result = true;

		try
		{
			// HelperUtils.beginTrans is called here in addition to the beginTransaction done by
			// doActions for the same flag.
			if((m_currentAction.m_controlFlag & 4) != 0)
			{
				HelperUtils.beginTrans(this);
			}
                        // execute statement
                        if (m_currentAction.m_type == 2)
			{
		          // Returns the number of rows affected; with flag 2 set, zero rows raises an
		          // exception.
		          long numAffected = HelperUtils.execute(this, getWorkspace(), m_currentAction.m_function, getBinder());
			  if (numAffected == 0 && (m_currentAction.m_controlFlag & 2) != 0)
			  {
			      createServiceException(null, null);
			  }
			  result = true;
			}
			// query into a result set
			else if (m_currentAction.m_type == 5 || m_currentAction.m_type == 1)
			{
			  // Type 5 always ends up as a DataResultSet and is copied if needed. Type 1 keeps the
			  // result set it gets and only has its date format set.
			  ResultSet dSet = HelperUtils.createResultSet(this, getWorkspace(), m_currentAction.m_function, getBinder());
				if(m_currentAction.m_type == 5){
					boolean bDateFormat = false;
					if(!(dSet instanceof DataResultSet)){
					  // Returns whether the locale date format was applied. If not, and the binder
					  // has a locale date format, it is set directly below.
					  bDateFormat = m_binder.attemptRawSynchronizeLocale(dSet);
					  DataResultSet drs = new DataResultSet();
					  drs.copy(dSet);
					  dSet = drs;
					}
					//get an optimized sync by checking the date here but avoid an npe
					if((!bDateFormat) && (m_binder.m_localeDateFormat != null)){
					  HelperUtils.setDateFormat(((DataResultSet)dSet), m_binder.m_localeDateFormat);
					}
				}else{
				  dSet.setDateFormat(m_binder.m_localeDateFormat);
				}
				if (m_currentAction.getNumParams() > 0)
				{
					// The first parameter names the result set in the binder; with no parameters
					// the result set is not added.
					m_binder.addResultSet(m_currentAction.getParamAt(0), dSet);
				}
				if (dSet.isEmpty())
				{
					// Flag 2 raises an error on an empty result; flag 0x10 raises one when the
					// result has rows.
					if((m_currentAction.m_controlFlag & 2) != 0) 
					{
						testAndCreateServiceException(null, null);
					}
				}
				else if((m_currentAction.m_controlFlag & 0x10) != 0) 
				{
					testAndCreateServiceException(null, null);
				}
				if (m_currentAction.getNumParams() >= 3)
				{
					// With three or more parameters, the result set is also cached as an option
					// list, using the second and third parameters.
					SharedLoader.cacheOptList(dSet, m_currentAction.getParamAt(1), m_currentAction.getParamAt(2));
				}
				result = true;
			}
			else
			{
				// Any other action type goes to the base class, whose false result makes doActions
				// stop.
				result = super.doAction();
			}

			if((m_currentAction.m_controlFlag & 8) != 0)
			{
				HelperUtils.commitTrans(this);
			}
		}
		catch (ServiceException e)
		{
		  String msg = "helperservice:  service exception in " + getServiceData().m_name + "[" + m_nStep + "]" + " " + e.m_errorCode  + " " + m_currentAction.m_function + " " + e.m_errorCode + " " + e.getMessage();
		  Report.trace(null, msg, null);
		  Report.error(null, e, msg, new Object[0]);
                  // The ignore-error flag 0x800 is honoured only when the platform lacks
                  // control-code support.
                  if(m_bIsControlCodes){
                    throw e;
                  }
		  // ignore error flag
		  if ((m_currentAction.m_controlFlag & 0x800) == 0)
			{
				throw e;
			}
		}
		catch (DataException e)
		{
		  String msg = "helperservice:  data exception in " + getServiceData().m_name + " " + m_currentAction.m_function + " " + e.getMessage();
		  Report.trace(null, msg, null);
		  Report.error(null, e, msg, new Object[0]);
				throw new ServiceException(e.getMessage(), e);
		}
		catch (Throwable t)
		{
		  String msg = "helperservice:  exception in " + getServiceData().m_name + " " + m_currentAction.m_function + " " +  t.getMessage();
		  Report.trace(null, msg, null);
		  Report.error(null, t, msg, new Object[0]);
			// Any other throwable is wrapped in an unchecked exception, with the original as its
			// cause.
			throw (RuntimeException)new RuntimeException().initCause(t);
		}
		return result;
                }finally{
                  // pop binder
                  if(!m_bIsControlCodes && (m_currentAction.m_controlFlag & 0x200) != 0){
		    popBinder(this, false, null, null, null);
                  }
		  if(bSrcPushed){
			popSrcBinder();
		  }
		  if(bDstPushed){
			popDstBinder();
		  }
                  if(oldAction != null){
		    m_currentAction = oldAction;
                  }
		}
	}


        public String processMessage(String msg) throws ServiceException{
          try{
            try{
              // Looks up a public one-argument processMessageSubstitution first; if there is none,
              // it calls the two-argument form with true. Any reflection or invocation failure
              // goes to createServiceException, and null is returned after it.
              Method m = getClass().getMethod("processMessageSubstitution", String.class);
              return (String)m.invoke(this, msg);
            }catch (NoSuchMethodException e){
              Method m = getClass().getMethod("processMessageSubstitution", String.class, boolean.class);
              return (String)m.invoke(this, msg, new Boolean(true));
            }
          }
          catch(Exception e){
            createServiceException(e, null);
            return null;
          }
        }

        public void postActions() throws ServiceException
        {
          // After the base postActions, the service name is cached and then the postActions plugin
          // filter runs; a DataException from the filter is wrapped.
          super.postActions();
          try
          {
            setCachedObject("ServiceName", this.getServiceData().m_name);
            PluginFilters.filter("postActions", getWorkspace(), m_binder, this);
          }
          catch(DataException e)
          {
            throw new ServiceException(e);
          }
        }

	/**
	 * Stacks of source and destination binders that doAction pushes and pops within one step; when
	 * a stack is empty, its getter returns m_binder.
	 */
	List m_lSrcList = new ArrayList();
	List m_lDstList = new ArrayList();
	public void pushSrcBinder(DataBinder db)
	{
		m_lSrcList.add(db);
	}
	public void pushDstBinder(DataBinder db)
	{
		m_lDstList.add(db);
	}
	public void popSrcBinder()
	{
		m_lSrcList.remove(m_lSrcList.size() - 1);
	}
	public void popDstBinder()
	{
		m_lDstList.remove(m_lDstList.size() - 1);
	}
	public DataBinder getSrcBinder()
	{
		if (m_lSrcList.size() == 0)
		{
			return m_binder;
		}
		return (DataBinder)m_lSrcList.get(m_lSrcList.size()-1);
	}
	public DataBinder getDstBinder()
	{
		if (m_lDstList.size() == 0)
		{
			return m_binder;
		}
		return (DataBinder)m_lDstList.get(m_lDstList.size()-1);
	}
    /**
     * Whether the base Service has getHtmlPageAsBytes; doResponseEx calls it only when this is
     * true.
     */
    static boolean m_bGetHtmlPageAsBytes = false;
    static
    {
      m_bGetHtmlPageAsBytes = false;
      try{
        Service.class.getMethod("getHtmlPageAsBytes");
        m_bGetHtmlPageAsBytes = true;
      }catch(NoSuchMethodException e){}
    }

	public void doResponse(boolean isError, ServiceException err) throws ServiceException
	{
	  // A cached GlobalRedirectUrl replaces RedirectUrl and drops RedirectParams, so the last
	  // redirect recorded wins. doResponseEx then chooses which service responds.
	  String strRedirect = (String)getCachedObject("GlobalRedirectUrl");
	  if(strRedirect != null)
	  {
	    //merge all redirects down to the last one
	    m_binder.removeLocal("RedirectParams");
	    m_binder.putLocal("RedirectUrl", strRedirect);
	  }
	  doResponseEx(isError, err);
	}

	protected void shallowCopySubservice(Service service, boolean fromScript)
	{
		// The sub-service's access level is read before the base shallow copy and written back
		// after it, so the sub-service keeps its own level.
		int nAccessLevel = service.getServiceData().m_accessLevel;

		super.shallowCopySubservice(service, fromScript);
		service.getServiceData().m_accessLevel = nAccessLevel;
	}

	/**
	 * Each entry is an Object[] of the preserves, preserve-locals and preserve-result-sets sets
	 * plus a binder snapshot.
	 */
	List m_binderStack = new ArrayList();
        /**
         * Whether Service has getRequestImplementor; when it does not, the preservation sets stay
         * null.
         */
        static boolean m_hasRequestImplementor = false;
        static{ 
          try{
            Service.class.getMethod("getRequestImplementor");
            m_hasRequestImplementor = true;
          }catch(NoSuchMethodException e){}
        }
	/**
	 * Saves a snapshot of the service binder, filtered by the allow sets from the request
	 * implementor's preservation, and then clears that preservation. popBinder or peekBinder later
	 * copies the snapshot back.
	 */
	public void pushBinder(Service service) throws ServiceException
	{
		DataBinder db = service.getBinder();
		DataBinder dbStack = new DataBinder();
		Set sPreservesAllow = null;
		Set sPreserveLocalsAllow = null;
		Set sPreserveResultSetsAllow = null;

                if(m_hasRequestImplementor){
		  BinderPreservation bp = service.getRequestImplementor().getBinderPreservation();
		  sPreservesAllow = bp.getPreserves();
		  sPreserveLocalsAllow = bp.getPreserveLocals();
		  sPreserveResultSetsAllow = bp.getPreserveResultSets();
		  service.getRequestImplementor().setBinderPreservation(null);
                }
		HelperUtils.setBinder(dbStack, db, true, sPreservesAllow, null, sPreserveLocalsAllow, null, sPreserveResultSetsAllow, null);
		m_binderStack.add(new Object[]{sPreservesAllow, sPreserveLocalsAllow, sPreserveResultSetsAllow, dbStack});
	}
	/**
	 * Must follow a matching pushBinder, because remove(size-1) throws on an empty stack. The top
	 * snapshot is either written back over the current binder (bMerge false) or copied into a new
	 * binder and merged in. The caller's deny sets are used as passed.
	 */
	public void popBinder(Service service, boolean bMerge, Set sDenys, Set sDenyLocals, Set sDenyResultSets) throws ServiceException
	{
		Object[] objs = (Object[])m_binderStack.remove(m_binderStack.size()-1);
		Set sPreservesAllow = (Set)objs[0];
		Set sPreserveLocalsAllow = (Set)objs[1];
		Set sPreserveResultSetsAllow = (Set)objs[2];
		DataBinder dbStack = (DataBinder)objs[3];
		Set sPreservesDeny = null;
		Set sPreserveLocalsDeny = null;
		Set sPreserveResultSetsDeny = null;

                if(m_hasRequestImplementor){
		  service.getRequestImplementor().setBinderPreservation(null);
                }
		
		if (sDenys != null)
		{
			if (sPreservesDeny == null)
			{
				sPreservesDeny = sDenys;
			}
			else
			{
				sPreservesDeny.addAll(sDenys);
			}
		}
		if (sDenyLocals != null)
		{
			if (sPreserveLocalsDeny == null)
			{
				sPreserveLocalsDeny = sDenyLocals;
			}
			else
			{
				sPreserveLocalsDeny.addAll(sDenyLocals);
			}
		}
		if (sDenyResultSets != null)
		{
			if (sPreserveResultSetsDeny == null)
			{
				sPreserveResultSetsDeny = sDenyResultSets;
			}
			else
			{
				sPreserveResultSetsDeny.addAll(sDenyResultSets);
			}
		}

		if (!bMerge)
		{
			HelperUtils.setBinder(service.getBinder(), dbStack, true, sPreservesAllow, sPreservesDeny, sPreserveLocalsAllow, sPreserveLocalsDeny, sPreserveResultSetsAllow, sPreserveResultSetsDeny);
		}
		else
		{
			DataBinder dbLoad = new DataBinder();
			HelperUtils.setBinder(dbLoad, dbStack, true, sPreservesAllow, sPreservesDeny, sPreserveLocalsAllow, sPreserveLocalsDeny, sPreserveResultSetsAllow, sPreserveResultSetsDeny);
			service.getBinder().merge(dbLoad);
		}
	}
	/**
	 * Works like popBinder but leaves the entry on the stack, so it can restore the same snapshot
	 * several times. The deny sets start from the request implementor's current preservation sets,
	 * and the caller's sets are added to them.
	 */
	public void peekBinder(Service service, boolean bMerge, Set sDenys, Set sDenyLocals, Set sDenyResultSets) throws ServiceException
	{
		Object[] objs = (Object[])m_binderStack.get(m_binderStack.size()-1);
		Set sPreservesAllow = (Set)objs[0];
		Set sPreserveLocalsAllow = (Set)objs[1];
		Set sPreserveResultSetsAllow = (Set)objs[2];
		DataBinder dbStack = (DataBinder)objs[3];
	       
		Set sPreservesDeny = null;
		Set sPreserveLocalsDeny = null;
		Set sPreserveResultSetsDeny = null; 
	       
                if(m_hasRequestImplementor)
		{
		  BinderPreservation bp = service.getRequestImplementor().getBinderPreservation();
		  sPreservesDeny = bp.getPreserves();
		  sPreserveLocalsDeny = bp.getPreserveLocals();
		  sPreserveResultSetsDeny = bp.getPreserveResultSets();
                }	
		
		if (sDenys != null)
		{
			if (sPreservesDeny == null)
			{
				sPreservesDeny = sDenys;
			}
			else
			{
				sPreservesDeny.addAll(sDenys);
			}
		}
		if (sDenyLocals != null)
		{
			if (sPreserveLocalsDeny == null)
			{
				sPreserveLocalsDeny = sDenyLocals;
			}
			else
			{
				sPreserveLocalsDeny.addAll(sDenyLocals);
			}
		}
		if (sDenyResultSets != null)
		{
			if (sPreserveResultSetsDeny == null)
			{
				sPreserveResultSetsDeny = sDenyResultSets;
			}
			else
			{
				sPreserveResultSetsDeny.addAll(sDenyResultSets);
			}
		}

		if (!bMerge)
		{
			HelperUtils.setBinder(service.getBinder(), dbStack, true, sPreservesAllow, sPreservesDeny, sPreserveLocalsAllow, sPreserveLocalsDeny, sPreserveResultSetsAllow, sPreserveResultSetsDeny);
		}
		else
		{
			DataBinder dbLoad = new DataBinder();
			HelperUtils.setBinder(dbLoad, dbStack, true, sPreservesAllow, sPreservesDeny, sPreserveLocalsAllow, sPreserveLocalsDeny, sPreserveResultSetsAllow, sPreserveResultSetsDeny);
			service.getBinder().merge(dbLoad);
		}
	}



	/**
	 * A handler returns CONTINUE to pass the exception on to the next older handler; any other
	 * value ends the search and decides what doActions does next.
	 */
	interface ErrorHandlerInterface
	{
		static final int CONTINUE = 0;
		static final int HANDLED = 1;
		static final int QUIET = 2;
		static final int UNHANDLED = 3;

		int handle(ServiceException se) throws ServiceException, DataException;
		int getErrorCode();
	}

	public List m_lErrorStack = new ArrayList();

	/**
	 * Searches from the top of the stack down; with no handlers, or with every handler returning
	 * CONTINUE, the result is UNHANDLED.
	 */
	public int handleException(ServiceException se) throws ServiceException, DataException
	{
		for (int i = m_lErrorStack.size() - 1; i >= 0; i--)
		{
			ErrorHandlerInterface ehi = (ErrorHandlerInterface)m_lErrorStack.get(i);
			int nValue = ehi.handle(se);

			if (nValue != ErrorHandlerInterface.CONTINUE)
			{
				return nValue;
			}
		}
		return ErrorHandlerInterface.UNHANDLED;
	}

	List m_lConditionStack;
	List m_lLoopsStack;

	public List getConditions()
	{
		return m_lConditionStack;
	}

	/**
	 * Each entry is {variable name, earlier Boolean value}, and entries are restored last in,
	 * first out. Asking for more pops than there are entries makes remove throw.
	 */
	public void popCondition(int nPop) throws DataException
	{
		List lConditions = getConditions();

		for (int i = 0; i < nPop; i++)
		{
			Object[] objs = (Object[])lConditions.remove(lConditions.size() - 1);
			setConditionVar((String)objs[0], (Boolean)objs[1]);
		}
	}

        public String processMessageSubstitution(String msg, boolean processAllData)
        {
          // Text after the first ';' is an error-code suffix and is cut off before substitution.
          // For example, "Failed;-5" becomes "Failed".
          if (msg != null)
          {
            int nIndex = msg.indexOf(";");
            if (nIndex != -1)
            {
              msg = msg.substring(0, nIndex);
            }
          }
          return super.processMessageSubstitution(msg, processAllData);
        }

	public void testAndCreateServiceException(Throwable e, String msg) throws ServiceException
	{
	        // The code is chosen in order of priority: flag 0x40 gives -64, then the code of a
	        // ServiceException cause, then the suffix after ';' in msg, then the suffix in the
	        // current step's error message. For example, msg "!csX;abc" becomes "!csX" with the
	        // code from getErrorCode("abc").
	        int code = -1;
		if ((m_currentAction.m_controlFlag & 0x40) != 0)
		{
			code = -64;
		} 
		else if ((e != null) && (e instanceof ServiceException))
		{
			code = ((ServiceException)e).m_errorCode;
		}
		else if (msg != null)
		{
			int nIndex = msg.indexOf(";");
			if (nIndex != -1)
			{
				String strErrorCode = msg.substring(nIndex + 1);
				msg = msg.substring(0, nIndex);
				code = HelperUtils.getErrorCode(strErrorCode);
			}
		}
		else if (m_currentErrorMsg != null) {
			// Only reached with msg null; without an error message the code stays -1.
			String strMsg = m_currentErrorMsg;
			int nIndex = strMsg.indexOf(";");
			if (nIndex != -1)
			{
				String strErrorCode = strMsg.substring(nIndex + 1);
				code = HelperUtils.getErrorCode(strErrorCode);
			}
		}
		createServiceExceptionEx(e, msg, code);
	}

	/**
	 * Parameters are the handler name and an optional search order, which defaults to 0. The
	 * handler is added and initialised only when it is not already present, and a non-numeric
	 * order makes Integer.valueOf throw.
	 */
	public void addServiceHandler() throws DataException, ServiceException
	{
		String strHandler = m_currentAction.getParamAt(0);
		if (getHandler(strHandler) == null)
		{
			int nSearchOrder = 0;
			if (m_currentAction.getNumParams() > 1)
			{
				nSearchOrder = Integer.valueOf(m_currentAction.getParamAt(1));
			}
			addHandler(strHandler, nSearchOrder);
			ServiceHandler handler = getHandler(strHandler);
			handler.init(this);
		}
	}

	public List getLoops()
	{
		return m_lLoopsStack;
	}

	/**
	 * Parameter 0 names a result set, and parameter 1 may hold comma-separated flags, of which
	 * only "reverse" is used. If the result set exists it is positioned on its first row, or on
	 * its last row when reverse. With no row, execution jumps past the matching endloop; otherwise
	 * a loop record is pushed and the result set becomes active.
	 */
	public void loop() throws DataException
	{
		String strName = m_currentAction.getParamAt(0);
	
		boolean bReverse = false;
		if (m_currentAction.getNumParams() > 1)
		{
			String[] strFlags = (m_currentAction.getParamAt(1)).split(",");
			for (int i = 0; i < strFlags.length; i++)
			{
				if (strFlags[i].equals("reverse"))
				{
					bReverse = true;
				}
			}
		}
		ResultSet rs = m_binder.getResultSet(strName);
		if (rs != null)
		{
			if (!bReverse)
			{
				rs.first();
			}else
			{
				((DataResultSet)rs).last();
			}
		}
		if (rs == null || !rs.isRowPresent())
		{
			// skip ahead to the matching endloop
			Vector actions = m_serviceData.getActionList();
			int nStack = 0;
			// Scans from the step after this loop, counting nested loops. For example, with a loop
			// at step 4 and a loop at 5, an endloop at 6 and an endloop at 7, the endloop at 6
			// closes the nested loop and the one at 7 matches, so the next step is 8. get throws
			// if the scan passes the end of the list.
			for(int i=m_nNextStep;;i++)
			{
				Action action = (Action)(actions.get(i));
				if (action.m_type == 3 && action.m_function.equals("loop"))
				{
					nStack++;
				}
				if (action.m_type == 3 && action.m_function.equals("endloop"))
				{
					if (nStack == 0) 
					{
						m_nNextStep = i + 1;
						return;
					}
					nStack--;	
				}
			}
		}
		else
		{
			// The record holds the step just after this loop, which is where endloop jumps back
			// to, and the reverse flag.
			getLoops().add(new Object[]{new Integer(m_nStep + 1), new Boolean(bReverse)});	
			m_binder.pushActiveResultSet(strName, rs);
		}
	}

	public void endloop()
	{
		// Moves the active result set one row, backward for a reverse loop (which needs a
		// DataResultSet). If a row remains, execution jumps back to the step after loop; otherwise
		// the result set and the loop record are popped.
		ResultSet rs = HelperUtils.getActiveResultSet(m_binder);
		List lLoops = getLoops();
		Object[] objs = (Object[])lLoops.get(lLoops.size() - 1);
		boolean bReverse = ((Boolean)objs[1]).booleanValue();


		if ((!bReverse && rs.next()) || (bReverse && ((DataResultSet) rs).previous()))
		{
			m_nNextStep = ((Integer)objs[0]).intValue();
		}
		else
		{
			m_binder.popActiveResultSet();
			lLoops.remove(lLoops.size() - 1);
		}
	}

	public void pushScope() throws DataException
	{
		// Parameters come in triples of key, value and type; a missing or empty type means
		// varchar. For example, [a, 1, int, b, 2] gives a with the type from getType("int") and b
		// as varchar.
		Map map = new HashMap();
		for (int i = 0; i < m_currentAction.getNumParams(); i+=3)
		{
			String strKey = m_currentAction.getParamAt(i);
			String strValue = m_currentAction.getParamAt(i+1);
			int nType;

			if ((i+2) < m_currentAction.getNumParams())
			{
				String strType = m_currentAction.getParamAt(i+2);
				if (strType.length() != 0)
				{
						nType = HelperUtils.getType(strType);
				}
				else
				{
						nType = HelperUtils.getType("varchar");
				}
			}
			else
			{
				nType = HelperUtils.getType("varchar");
			}

			FieldInfo fi = new FieldInfo();
			fi.m_type = nType;
			fi.m_name = strKey;

			map.put(fi, strValue);
		}

		pushScope(map);
	}

	public void pushScope(Map map) throws DataException
	{
		HelperUtils.pushScope(m_binder, map);
	}

	public void popScope() throws DataException
	{
		// The count to pop comes from the first parameter; when there is no current action or it
		// has no parameters, one scope is popped.
		int nCount = -1;

		if ((m_currentAction == null) || (m_currentAction.getNumParams() <= 0))
		{
			nCount = 1;
		}
		else
		{
			nCount = Integer.valueOf(m_currentAction.getParamAt(0));
		}

		HelperUtils.popScope(m_binder, nCount);
	}

	int m_nNextStep = 0;
	Map m_mGotos;

	public void gotoAction() throws DataException, ServiceException
	{
		gotoAction(m_currentAction.getParamAt(0));
	}

	public void gotoAction(String strGoto) throws DataException, ServiceException
	{
		// Labels come from m_mGotos, which doActions builds. An unknown label throws with the full
		// label map in the message.
		Integer nPos = (Integer)m_mGotos.get(strGoto);
		if (nPos != null)
		{
			m_nNextStep = nPos.intValue();
			return;
		}
		throw new ServiceException("Goto '" + strGoto + "' not defined for " + getServiceData().m_name + " " + m_mGotos);
	
	}
	
	public void setStepOffset() throws DataException
	{
		String strNextStep = m_currentAction.getParamAt(0);
		setStepOffset(Integer.valueOf(strNextStep).intValue());
	}

	public void setStepOffset(int nStepOffset)
	{
		// The offset is relative to m_nNextStep, which already points past the current step. For
		// example, at step 5, offset 2 gives step 8 and offset -1 runs step 5 again.
		m_nNextStep += nStepOffset;
	}

	public void setStep() throws DataException
	{
		String strNextStep = m_currentAction.getParamAt(0);
		setStep(Integer.valueOf(strNextStep).intValue());
	}

	public void setStep(int nStep)
	{
		m_nNextStep = nStep;
	}

	/**
	 * -1 makes the while loop in doActions stop after the current step.
	 */
	public void setStepEnd()
	{
		m_nNextStep = -1;
	}


	/**
	 * Makes cleanUp run its body at most once per instance.
	 */
	boolean bCleanedUp = false;
        /**
         * Whether Service has executeSubServiceCode(Service, boolean, boolean); it chooses between
         * that call and execute when running sub-services.
         */
        static boolean m_isSubServiceCode = false;
        static
        {
          try
          {
            Service.class.getMethod("executeSubServiceCode", Service.class, boolean.class, boolean.class);
            m_isSubServiceCode = true;
          }
          catch(NoSuchMethodException nsme){ }
        }

	public void cleanUp(boolean isError)
	{
		if (!bCleanedUp)
		{
			bCleanedUp = true;

			// The cached "cleanup" list holds {Service, Boolean} pairs; each service is cleaned
			// with its own error flag before the base cleanUp runs.
			List lCleanup = (List)getCachedObject("cleanup");
			if (lCleanup != null)
			{
				for (Iterator it = lCleanup.iterator();it.hasNext();)
				{
					Object[] objs = (Object[])it.next();
					Service s = (Service)objs[0];
					boolean bIsError = ((Boolean)objs[1]).booleanValue();
					s.cleanUp(bIsError);
				}
			}
			super.cleanUp(isError);
		}
	}

	public void execute(Service service) throws ServiceException, DataException
	{
		// The caller's incoming connection, if any, is shared with the sub-service before the
		// shallow copy, then the service is initialised and its request is run.
		IncomingConnection con = (IncomingConnection)getCachedObject("IncomingConnection");
		if (con != null)
		{
			service.setCachedObject("IncomingConnection", con);
		}
		HelperServiceUtils.copyShallow(this,service);
		service.setSendFlags(true, true);
		service.initDelegatedObjects();
		service.doRequest();
	}

        public void executeSubservice(Service service) throws ServiceException, DataException
        {
          if ( m_isSubServiceCode)
          {
            executeSubServiceCode(service, false, false);
          }  else {
            execute(service);
          }
        }

	public void verifyUserIsOfRole() throws DataException, ServiceException
	{
		// The role check, against parameter 0, happens only when HelperUtils.isSecure reports this
		// service as secure.
		if (HelperUtils.isSecure(this) && !SecurityUtils.isUserOfRole(getUserData(), m_currentAction.getParamAt(0)))
		{
			createServiceException(null, "!csSystemInsufficientRights");
		}
	}

	/**
	 * Evaluates the script through the page merger under this service's name; doAction uses it
	 * when flag 0x400 is set.
	 */
	public String evaluateParameter(String strScript) throws ServiceException
	{
		return HelperUtils.evaluate(getPageMerger(), getServiceData().m_name, strScript);
	}

        public boolean getUseSecurity()
        {
          // Without user data, security is reported as off and the base decision is not asked.
          if ( getUserData() != null )
          {
            return super.getUseSecurity();
          } else
          {
            return false;
          }
        }

	public void checkSecurity() throws ServiceException, DataException
	{
		if (HelperUtils.isSecure(this))
		{
			super.checkSecurity();
		}
	}

	public void checkSecurity(ResultSet rs) throws ServiceException, DataException
	{
		if (HelperUtils.isSecure(this))
		{
			super.checkSecurity(rs);
		}
	}

        protected DynamicHtml determineResponsePage(boolean isError) throws ServiceException
        {
          // On error, StatusCode is set to -1 unless a value is already present.
          if ( isError )
          {
            if ( m_binder.getLocal("StatusCode") == null )
            {
              m_binder.putLocal("StatusCode", String.valueOf(-1));
            }
          }
          return super.determineResponsePage(isError);
        }

	public void prepareRedirect() throws DataException, ServiceException
	{
		// Stores parameter 0 as RedirectParams; doResponse removes it when a global redirect URL
		// is cached.
		m_binder.putLocal("RedirectParams", m_currentAction.getParamAt(0));
	}

	public void executeServiceEx(String command, boolean fromScript) throws DataException, ServiceException
	{
		if (command == null)
		{
			throw new DataException("!csCommandNotDefined");
		}
		ServiceData serviceData = ServiceManager.getService(command);

		if (serviceData == null)
		{
			String msg = LocaleUtils.encodeMessage("csNoServiceDefined", null, command);
			throw new DataException(msg);
		}

		/* check the access level */
		if (serviceData.m_serviceType != null && serviceData.m_serviceType.equals("SubService"))
		{
			if (fromScript)
			{
				String msg = LocaleUtils.encodeMessage("csScriptSubServiceAccess", null, command);
				createServiceException(null, msg);
			}
		}
		else
		{
			// script access bit
			if (fromScript && (serviceData.m_accessLevel & 0x20) == 0)
			{
				String msg = LocaleUtils.encodeMessage("csIllegalScriptAccess", null, command);
				createServiceException(null, msg);
			}
		}

		Service service = ServiceManager.createService(serviceData.m_classID, m_workspace,
			m_output, m_binder, serviceData);

		HelperServiceUtils.setPageMerger(service,m_pageMerger);
		boolean bUseResponse = false;
		// The useResponse condition is used once: it is reset here, and if it was set the
		// sub-service gives the response.
		if (isConditionVarTrue("useResponse"))
		{
			 bUseResponse = true;
			 setConditionVar("useResponse", false);
		}

                if (m_isSubServiceCode) {
                  executeSubServiceCode(service, fromScript, false);
                }else{
		  // Without executeSubServiceCode, a service started from a script is refused here.
		  if (fromScript)
		  {
			throw new ServiceException("Unable to execute service");
		  }
		  execute(service);
                }

		if (bUseResponse)
		{
			setResponseService(service);
		}
		setLastService(service);
		// The sub-service's subjects, and for a HelperService also the subjects it gathered from
		// its own sub-services, are added to this service's list for notification.
		addSubjects((List)service.getServiceData().m_subjects.clone());
		if (service instanceof HelperService)
		{
			addSubjects( ((HelperService)service).getSubjects());
		}
	}


        public void executeSubServiceCode(Service service, boolean fromScript, boolean newContext) throws DataException, ServiceException {
                super.executeSubServiceCode(service, fromScript, newContext);
	}

	/**
	 * Subjects gathered from sub-services; updateSubjectInformation notifies them as one batch.
	 */
	List m_lSubjects = new ArrayList();	
	public void addSubjects(List list)
	{
		m_lSubjects.addAll(list);
	}
	public List getSubjects()
	{
		return m_lSubjects;
	}
	public void updateSubjectInformation(boolean isNotify) throws ServiceException
	{
		super.updateSubjectInformation(isNotify);
		//notify all subjects
		
		List lSubjects = getSubjects();
		if (lSubjects != null)
		{
			// The subjects and the notify flag are cached for the notifySubjects filter; a
			// non-zero filter result skips the notification.
			Vector vSubjects = new Vector();
			vSubjects.addAll(lSubjects);
			setCachedObject("serviceSubjects", vSubjects);
			setCachedObject("isNotify", new Boolean(isNotify));
			try
			{
				 if (PluginFilters.filter("notifySubjects", m_workspace, m_binder, this) != 0)
				 {
					return; //no notification
				 }
			}catch (DataException de)
			{
				throw new ServiceException(de);
			}
			SubjectManager.notifyAndLoad(vSubjects, m_binder, this, true);
		}
	}
	/**
	 * Last sub-service run, which doResponseEx uses when no response service is set and this
	 * service has no page of its own.
	 */
	Service m_sLast = null;
	public void setLastService(Service s)
	{
		m_sLast = s;
	}
	public Service getLastService()
	{
		return m_sLast;
	}

	/**
	 * Sub-service chosen through the useResponse condition; when set, it gives the response ahead
	 * of everything else.
	 */
	Service m_sResponse = null;
	public void setResponseService(Service s)
	{
		m_sResponse = s;
	}
	public Service getResponseService()
	{
		return m_sResponse;
	}
	public void doResponseEx(boolean isError, ServiceException err) throws ServiceException
	{
		// The order is: the response service, then this service's own page (bytes or response
		// page), then the last sub-service, then the base response.
		Service sResponse = getResponseService();
		Service lResponse = getLastService();
		if (sResponse != null)
		{
			HelperServiceUtils.setPageMerger(sResponse, getPageMerger());
			sResponse.doResponse(isError, err);
		}
		else
		{
                        if( (m_bGetHtmlPageAsBytes && getHtmlPageAsBytes() != null) || getResponsePage() != null)
                        {
                          super.doResponse(isError, err);
                        }
                        else if (lResponse != null)
                        {
			  HelperServiceUtils.setPageMerger(lResponse, getPageMerger());
			  lResponse.doResponse(isError, err);
                        }
                        else
                        {
			  super.doResponse(isError, err);
                        }
		}
	}
	/**
	 * Stack of copies of the cached ConditionVariables map. popConditions refills the same map in
	 * place, so other holders of that map see the restored values; both expect the map to be
	 * cached already.
	 */
	List m_lConditions = new ArrayList();
	public void pushConditions()
	{
		Map mConditions = (Map)getCachedObject("ConditionVariables");
		Map mBackup = new HashMap();
		mBackup.putAll(mConditions);
		m_lConditions.add(mBackup);
	}
	public void popConditions()
	{
		Map mBackup = (Map)m_lConditions.remove(m_lConditions.size() - 1);
		Map mConditions = (Map)getCachedObject("ConditionVariables");
		mConditions.clear();
		mConditions.putAll(mBackup);
	}
	/**
	 * Stack of earlier date formats. pushDateFormat saves m_dateFormat before replacing it, and
	 * popDateFormat restores the most recent one.
	 */
	List m_lDateFormats = new ArrayList();
	public void pushDateFormat(IdcDateFormat idf)
	{
		m_lDateFormats.add(m_dateFormat);
		m_dateFormat = idf;
	}

	public void popDateFormat()
	{
		m_dateFormat = (IdcDateFormat)m_lDateFormats.remove(m_lDateFormats.size() - 1);
	}

	/**
	 * Returns a fixed descriptive string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{

		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76790 $";
	}
}
