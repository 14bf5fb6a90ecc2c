package backgroundthread;

import daldatra.HelperHandler;
import daldatra.HelperService;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class BackgroundThreadHandler extends HelperHandler
{
	/**
	 * returns the status of a running thread
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getBackgroundThreadStatus() throws ServiceException, DataException
	{
		// Shared by every handler instance; it is created on first use and kept in SharedObjects.
		BackgroundThreadManager btm = getBackgroundThreadManager();
		String strThreadID = m_binder.getActiveValue("threadID");
		BackgroundThreadInterface bti = btm.getBackgroundThread(strThreadID);
		// Null means no running thread, stored error, finished thread or status-table row matches
		// the id. The caller gets a localized error naming the id.
		if(bti == null)
		{
			String msg = LocaleUtils.encodeMessage("csBackgroundThreadNoThread", strThreadID);
			throw new ServiceException(msg);
		}

		// call back into the notion of the thread, giving the object on the returning side a security callback for verifying access to
		//  obtain information about the thread
		bti.checkSecurity(m_service);

		// The steps result set is returned in both states. Step, position and last update are
		// reported only while the thread is still running.
		m_binder.addResultSet("STEPS", bti.getSteps());
		if(!bti.isFinished())
		{
			BackgroundThreadInterface.Step step = bti.getCurrentStep();
			m_binder.putLocal("currentStep", step.getName());
			m_binder.putLocal("currentPosition", String.valueOf(step.getPosition()));
			Date lastUpdate = bti.getLastUpdate();
			if(lastUpdate != null)
			{
				IdcDateFormat format = new IdcDateFormat();
				try
				{
					// ISO 8601 is tried first. If that format can't be set up, the binder's own
					// date form is used, so lastUpdate is still present.
					format.init("iso8601");
					m_binder.putLocal("lastUpdate", format.format(lastUpdate));
				}
				catch (ParseStringException pse)
				{
					m_binder.putLocalDate("lastUpdate", lastUpdate);
				}
			}
		}
		else
		{
			m_binder.putLocal("isFinished", "1");
		}
		// Any extra values the thread exposes are added after the status fields.
		m_binder.merge(bti.getDataBinder());
	}

	/**
	 * clears out target thread-status data from a stalled or otherwise problematic thread
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void clearOldStatus() throws ServiceException, DataException
	{
		// The action's first parameter names the shared status table to drop. Any later status
		// lookup for that table finds nothing.
		String statusObjToClear = m_currentAction.getParamAt(0);
		SharedObjects.removeTable(statusObjToClear);
	}

	/**
	 * Static lock, so all handler instances share it. Without it, two concurrent requests could
	 * each create and register their own manager.
	 */
	static Object m_btm = new Object();

	/**
	 * gives access to the app-server object that manages a set of background threads
	 */
	public BackgroundThreadManager getBackgroundThreadManager()
	{
		synchronized (m_btm)
		{
			BackgroundThreadManager btm = (BackgroundThreadManager)SharedObjects.getObject("BackgroundThread", "manager");
			if(btm == null)
			{
				btm = new BackgroundThreadManager();
				SharedObjects.putObject("BackgroundThread", "manager", btm);
			}
			return btm;
		}
	}

	/**
	 * a thread interface for running services in a background process
	 */
	public class ThreadObject extends Thread
	{
		Object m_obj;
		Object m_threadID;

		public ThreadObject(Object obj, Object threadID)
		{
			// The thread is named after its id, so threadID must not be null.
			super(threadID.toString());
			m_obj = obj;
			m_threadID = threadID;
		}

		public Object getObject()
		{
			return m_obj;
		}
	}	

	/**
	 * run a service in a detached thread; pass a binder reference variable and get a status-data back as another result-set
	 * @throws DataException
	 */
	public void doServiceInBackground() throws ServiceException, DataException
	{
		// The first parameter is the service to run. An optional second parameter names a binder
		// cached on the current service, which is then used as the request.
		String strService = m_currentAction.getParamAt(0);

		DataBinder db = null;
		if (m_currentAction.getNumParams() > 1)
		{
			db = (DataBinder)m_service.getCachedObject(m_currentAction.getParamAt(1));
		}
		else
		{
			// createShallowCopyCloneResultSets is not available in every API version;
			//  fall back to copying each result set by hand
			try
			{
				// Reflection check: if the method is absent, NoSuchMethodException leads to the
				// manual copy below.
				DataBinder.class.getMethod("createShallowCopyCloneResultSets");
				db = m_binder.createShallowCopyCloneResultSets();
			}
			catch (NoSuchMethodException e)
			{
				// The manual path copies only result sets. Local values of the caller's binder do
				// not reach the background request.
				db = new DataBinder();
				Enumeration en = m_binder.getResultSetList();
				while(en.hasMoreElements())
				{
					DataResultSet drs = new DataResultSet();
					String strResultSet = (String)en.nextElement();
					ResultSet rs = m_binder.getResultSet(strResultSet);
					drs.copy(rs);
					db.addResultSet(strResultSet, drs);
				}
			}
		}

        // The same id goes into both binders. The caller gets it back, and the background service
        // can report status under it.
        Object threadID = getBackgroundThreadManager().getNextThreadID();
		db.putLocal("threadID", threadID.toString());
		m_binder.putLocal("threadID", threadID.toString());

		ServiceData serviceData = ServiceManager.getService(strService);
		// The background service shares the caller's workspace and user data but gets no
		// connection (null).
		Service service = ServiceManager.createService(
			serviceData.m_classID, m_service.getWorkspace(), null, db, serviceData);
		service.setUserData(m_service.getUserData());
		service.createHandlersForService();
		service.initDelegatedObjects();

		// the background service skips idc_token validation; the parent service's request carries the token
		service.setConditionVar("SkipIdcTokenValidation", true);
		

		// copy cached objects from parent service to the background service;
    	// don't copy the IncomingConnection object -- it belongs to the parent service's connection
		if(m_service instanceof HelperService)
		{
			Iterator it = ((HelperService)m_service).getCachedObjects().keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				Object value = m_service.getCachedObject(key);
				if(!key.equals("IncomingConnection"))
				{
					service.setCachedObject(key, value);
				}
			}
		}

		// The thread is started and not waited for, so this request returns at once. A
		// ServiceException is stored as is; a RuntimeException is wrapped, so getBackgroundThread
		// can rethrow either to the next status caller.
		Thread thread = new ThreadObject(service, threadID)
		{
			public void run()
			{
				try
				{
					((Service)getObject()).doRequest();
				}
				catch (ServiceException e)
				{
					e.printStackTrace();
					getBackgroundThreadManager().finished(m_threadID, e);
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
					getBackgroundThreadManager().finished(m_threadID, new ServiceException(e));
				}
			}
		};
		thread.start();
	}

	/**
	 * advances the current position of the named status table by one and stamps the update time
	 */
	public static void positionAdvance(String strBackgroundName) throws DataException
	{
		// No-op if the named table is missing. CurrentPosition is a string, so "4" becomes "5". A
		// non-numeric value throws NumberFormatException.
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if(drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nIndex = ResultSetUtils.getIndexMustExist(drs, "CurrentPosition");
			int nPos = Integer.valueOf((String)vRow.elementAt(nIndex));
			vRow.setElementAt(String.valueOf(nPos+1), nIndex);

			nIndex = ResultSetUtils.getIndexMustExist(drs, "LastUpdated");
			vRow.setElementAt(LocaleUtils.formatODBC(new Date()), nIndex);

			SharedObjects.putTable(strBackgroundName, drs);
		}
	}

	/**
	 * Overwrites one column of the current row; an unknown field name fails in getIndexMustExist.
	 * Does nothing if the table is missing.
	 */
	public static void setField(String strBackgroundName, String strField, String strValue) throws DataException
	{
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if(drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			vRow.setElementAt(strValue, ResultSetUtils.getIndexMustExist(drs, strField));
		}
	}

	/**
	 * Sets IsFinished to "1". If the current step is found in the steps table, the position jumps
	 * to that step's High, e.g. High 10 gives position "10".
	 */
	public static void finished(String strBackgroundName) throws DataException
	{
        DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if(drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nIndex = ResultSetUtils.getIndexMustExist(drs, "IsFinished");
			vRow.setElementAt("1", nIndex);

			DataResultSet stepsrs = SharedObjects.getTable(ResultSetUtils.getValue(drs, "ResultSet"));
			Properties p = new Properties();
			p.put("Name", ResultSetUtils.getValue(drs, "CurrentStep"));
			if(find(stepsrs, p))
			{
				vRow.setElementAt(ResultSetUtils.getValue(stepsrs, "High"), ResultSetUtils.getIndexMustExist(drs, "CurrentPosition"));
			}

			SharedObjects.putTable(strBackgroundName, drs);
		}
	}

	/**
	 * Moves the status to the row after the current step and resets the position to that step's
	 * Low. After the last step no row follows, and the status is left unchanged.
	 */
	public static void stepCompleted(String strBackgroundName) throws DataException
	{
        DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if(drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nStepIndex = ResultSetUtils.getIndexMustExist(drs, "CurrentStep");
			String strStep = (String)vRow.elementAt(nStepIndex);

			int nPositionIndex = ResultSetUtils.getIndexMustExist(drs, "CurrentPosition");

			DataResultSet stepsrs = SharedObjects.getTable(ResultSetUtils.getValue(drs, "ResultSet"));
			Properties p = new Properties();
			p.put("Name", strStep);
			find(stepsrs, p);
			if(stepsrs.next())
			{
				vRow.setElementAt(ResultSetUtils.getValue(stepsrs, "Name"), nStepIndex);
				vRow.setElementAt(ResultSetUtils.getValue(stepsrs, "Low"), nPositionIndex);

				SharedObjects.putTable(strBackgroundName, drs);
			}
		}
	}

	/**
	 * moves the result set to the first row, starting at the current one, whose values match all values in the map
	 */
	public static boolean find(ResultSet rs, Map p)
	{
		if(rs == null || rs.isEmpty() || !rs.isRowPresent())
		{
			return false;
		}
		
		do
		{
			Iterator it = p.keySet().iterator();
			boolean bEqual = true;
			while(it.hasNext())
			{
				String strKey = (String)it.next();
				Object value = ResultSetUtils.getValue(rs, strKey);
				if(value == null)
				{
					bEqual = false;
					break;
				}
				else
				{
					String strValue = (String)p.get(strKey);
					if(!value.equals(strValue))
					{
						bEqual = false;
						break;
					}
				}
			}
			if(bEqual == true)
			{
				return true;
			}
		} while(rs.next());
		return false;
	}

	/**
	 * Fake process for testing. Each of nSteps steps lasts about nPaused seconds, and the position
	 * counts whole seconds into the step. For example, 3 steps with pause 5 run about 15 seconds
	 * with positions 0 to 5. When owned, it starts itself and publishes to the MyThreadResultSet
	 * and MyThreadTest tables.
	 */
	public class PausedBackgroundThread extends Thread implements BackgroundThreadInterface
	{
		int m_nCurrentStep = 0;
		int m_nCurrentPosition = 0;
		int m_nSteps;
		int m_nPaused;
		boolean m_bOwned;
		DataResultSet m_drs;
		public boolean m_bIsFinished = false;

		public PausedBackgroundThread(int nSteps, int nPaused, boolean bOwned)
		{
			m_nSteps = nSteps;
			m_nPaused = nPaused;
			m_bOwned = bOwned;

			m_drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadStepFields);

			// Each step row has Low 0 and High nPaused.
			for(int i = 0; i < nSteps; i++)
			{
				Vector vRow = new Vector();
				vRow.add("Step " + i);
				vRow.add("This is step " + i);
				vRow.add(new Integer(0));
				vRow.add(new Integer(nPaused));
				m_drs.addRow(vRow);
			}

			if(bOwned)
			{
				this.start();

				SharedObjects.putTable("MyThreadResultSet", m_drs);
				DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);

				Vector vList = new Vector();
				vList.add("MyThread");
				vList.add("");
				vList.add("0");
				vList.add("MyThreadResultSet");
				vList.add("0");
				vList.add(LocaleUtils.formatODBC(new Date()));
				drs.addRow(vList);

				SharedObjects.putTable("MyThreadTest", drs);
			}
		}

		public DataBinder getDataBinder()
		{
			return null;
		}

		ThreadListenerInterface m_tl = null;
		public void addThreadListener(ThreadListenerInterface tl)
		{
			m_tl = tl;
		}

		public ResultSet getSteps()
		{
			return m_drs;
		}

		public Step getCurrentStep()
		{
			Step step = new Step()
			{
				public String getName()
				{
					return "Step " + m_nCurrentStep;
				}
				public int getPosition()
				{
					return m_nCurrentPosition;
				}
			};

			return step;
		}

		/**
		 * Synchronized because wait(1000) needs the monitor; wait releases it while sleeping. An
		 * interrupt is ignored, since the loop ends only on elapsed time.
		 */
		public synchronized void run()
		{
			try
			{
				m_nCurrentStep = 0;
				while(m_nCurrentStep < m_nSteps)
				{
					long startTime = System.currentTimeMillis();
					while(System.currentTimeMillis() - startTime < (m_nPaused * 1000))
					{
						try
						{
							wait(1000);
						}
						catch (InterruptedException e){}
	
						m_nCurrentPosition = (int)((System.currentTimeMillis() - startTime) / 1000);

						if (m_bOwned)
						{
							DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
							Vector vList = new Vector();
							vList.add("MyThread");
							vList.add("Step " + m_nCurrentStep);
							vList.add(String.valueOf(m_nCurrentPosition));
							vList.add("MyThreadResultSet");
							vList.add("0");							// Is Finished == false
							vList.add(LocaleUtils.formatODBC(new Date()));
							drs.addRow(vList);
		
							SharedObjects.putTable("MyThreadTest", drs);
						}
					}

					m_nCurrentStep++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs even after an exception, so the thread always reads as finished. The
				// listener's stop moves it to the manager's finished list.
				m_bIsFinished = true;
				if(m_bOwned)
				{
					DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
					Vector vList = new Vector();
					vList.add("MyThread");
					vList.add("Step " + m_nCurrentStep);
					vList.add(String.valueOf(m_nCurrentPosition));
					vList.add("MyThreadResultSet");
					vList.add(m_bIsFinished ? "1" : "0");
					vList.add(LocaleUtils.formatODBC(new Date()));
					drs.addRow(vList);

					SharedObjects.putTable("MyThreadTest", drs);
				}
				if(m_tl != null)
				{
					m_tl.stop();
				}
			}
		}

		public boolean isFinished()
		{
			return m_bIsFinished;
		}

		public void checkSecurity(Service service)
		{
		}

		/**
		 * this is called after the ThreadListener is attached to the thread instance in the BackgroundThreadManager
		 */
		public void init()
		{
			// Called by BackgroundThreadManager.add after addThreadListener, so m_tl is set before
			// run can read it.
			this.start();
		}
		public Date getLastUpdate()
		{
			return null;
		}
	}

	/**
	 * creates a test thread, manages a fake process; allows the tester to set the number of steps and pause time,
	 *  uses a ThreadListenerInterface, not an entire thread object
	 * @throws DataException
	 */
	public void startTestThread() throws DataException
	{
		// A missing or non-numeric pause or steps value throws NumberFormatException.
		int nPause = Integer.valueOf(m_binder.getActiveValue("pause")).intValue();
		int nSteps = Integer.valueOf(m_binder.getActiveValue("steps")).intValue();

		PausedBackgroundThread pbt = new PausedBackgroundThread(nSteps, nPause, false);
		m_binder.putLocal("threadID", getBackgroundThreadManager().add(pbt));
	}

	/**
	 * creates a test thread, manages a fake process; allows the tester to set the number of steps and pause time,
	 *  puts updates about the process being executed in the MyThreadTest result-set, not using a ThreadListenerInterface
	 * @throws DataException
	 */
	public void startTestThread2() throws DataException
	{
		int nPause = Integer.valueOf(m_binder.getActiveValue("pause")).intValue();
		int nSteps = Integer.valueOf(m_binder.getActiveValue("steps")).intValue();

		// Not registered with the manager. Its status is found through the status-table search in
		// getBackgroundThread.
		new PausedBackgroundThread(nSteps, nPause, true);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 82795 $";
	}
}
