/*
 * Tracks background work by numeric ID and answers status lookups for it. Threads registered
 * through add stay in a running table until their listener reports completion. That report moves
 * them to a finished table and, on failure, records the exception; each finished entry or error is
 * handed out once and then dropped. IDs not held in memory are searched for in shared status
 * tables, polled until a configurable timeout, and a matching row is wrapped in a snapshot whose
 * security check runs through plugin filters.
 */
package backgroundthread;

import daldatra.HelperUtils;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BackgroundThreadManager
{
	/**
	 * Column order of a step table row; the handler reads Low and High to set where a step starts
	 * and ends.
	 */
	public static String[] m_backgroundThreadStepFields = new String[] {"Name", "Description", "Low", "High"};
	/**
	 * Column order of a status row; rows built elsewhere must add their six values in exactly this
	 * order, ThreadID first and LastUpdated last.
	 */
	public static String[] m_backgroundThreadFields = new String[] {"ThreadID", "CurrentStep", "CurrentPosition", 
		"ResultSet", "IsFinished", "LastUpdated"};

	/**
	 * Shared by getNextThreadID and add, so IDs from either come from one sequence: 0, 1, 2 and so
	 * on.
	 */
	long m_nID = 0;

	public Object getNextThreadID()
	{
		return new Long(m_nID++);
	}

	/**
	 * Snapshot of one status row: every getter returns the value captured at construction, and
	 * listener and init calls do nothing.
	 */
	public class BackgroundThreadObject implements BackgroundThreadInterface
	{
		/**
		 * The status table the row came from, used by the security check built in process; m_rs
		 * holds the step table that getSteps returns.
		 */
		ResultSet m_drs;
		String m_strCurrentStep;
		int m_nCurrentPosition;
		boolean m_bIsFinished;
		Date m_lastUpdate;
		ResultSet m_rs;
		DataBinder m_binder;

		public BackgroundThreadObject(ResultSet drs, String strCurrentStep, int nCurrentPosition, 
			boolean bIsFinished, Date lastUpdate, DataBinder binder, ResultSet rs)
		{
			m_drs = drs;
			m_strCurrentStep = strCurrentStep;
			m_nCurrentPosition = nCurrentPosition;
			m_bIsFinished = bIsFinished;
			m_lastUpdate = lastUpdate;
			m_binder = binder;
			m_rs = rs;
		}

		public Step getCurrentStep()
		{
			Step step = new Step()
			{
				public String getName()
				{
					return m_strCurrentStep;
				}

				public int getPosition()
				{
					return m_nCurrentPosition;
				}
			};

			return step;
		}

		public ResultSet getSteps()
		{
			return m_rs;
		}

		public boolean isFinished()
		{
			return m_bIsFinished;
		}

		public Date getLastUpdate()
		{
			return m_lastUpdate;
		}

		public void addThreadListener(ThreadListenerInterface tl)
		{
		}

		public DataBinder getDataBinder()
		{
			return m_binder;
		}

		public void init()
		{
		}

		public void checkSecurity(Service service) throws ServiceException, DataException
		{
		}
	}

	/**
	 * Reports the thread it was made for back to this manager: stop as a plain finish, error
	 * together with its exception.
	 */
	public class ThreadListener implements ThreadListenerInterface
	{
		Object m_id;
		public ThreadListener(Object id)
		{
			m_id = id;
		}

		public void stop()
		{
			finished(m_id, null);
		}

		public void error(ServiceException e)
		{
			finished(m_id, e);
		}
	}

	public String add(BackgroundThreadInterface bgi)
	{
		Long id = new Long(m_nID++);
		ThreadListener tl = new ThreadListener(id);
		// The listener is attached before the thread is stored and initialised, because init may
		// start the thread and it must be able to report completion.
		bgi.addThreadListener(tl);
		m_htThreads.put(id, bgi);
		bgi.init();
		// Returned as a string; getBackgroundThread parses it back to a Long so it matches the key
		// stored here.
		return id.toString();
	}

	Hashtable m_htThreads = new Hashtable();
	Hashtable m_htErrors = new Hashtable();
	Hashtable m_htFinished = new Hashtable();

	public void finished(Object id, ServiceException e)
	{
		// The error is recorded even when the ID is not running, so the next status lookup still
		// throws it.
		if(e != null)
			m_htErrors.put(id, e);
		// listed as finished before it leaves the running threads, so a lookup between finds it in one of them
		Object thread = m_htThreads.get(id);
		if(thread != null)
		{
			m_htFinished.put(id, thread);
		}
		m_htThreads.remove(id);
	}

	public BackgroundThreadInterface getBackgroundThread(String strThreadID) throws ServiceException, DataException
	{
		BackgroundThreadInterface bti = null;
		try
		{
			// A non-numeric ID raises NumberFormatException, which skips the in-memory tables and
			// goes straight to the shared ones.
			Object id = Long.valueOf(strThreadID);
			bti = (BackgroundThreadInterface)m_htThreads.get(id);
			if(bti == null)
			{
				ServiceException e = (ServiceException)m_htErrors.get(id);
				if(e != null)
				{
					// Removed before it is thrown, so each error reaches only one lookup.
					m_htErrors.remove(id);
					throw e;
				}
				// Removing the entry means a finished thread is returned only once.
				bti = (BackgroundThreadInterface)m_htFinished.remove(id);
				if(bti != null)
				{
					return bti;
				}
			}
		}
		catch (NumberFormatException e){}

		if(bti == null)
		{
			ResultSet rs = SharedObjects.getTable("BackgroundThreadResultSets");
			if(rs != null && rs.first())
			{
				String strResultSet = null;
				
                // With the default of 30 seconds and a 2 second pause per round, about 15 rounds
                // run before giving up.
                long timeoutSeconds = SharedObjects.getEnvironmentInt("BackgroundThreadStatusTimeoutInSeconds",30);
                long maxWaitTime = System.currentTimeMillis() + (timeoutSeconds * 1000);
                while (System.currentTimeMillis() < maxWaitTime)
                {
					// each round looks in every status table before it sleeps
					rs.first();
					do
					{
						strResultSet = ResultSetUtils.getValue(rs, "Name");
						bti = process(SharedObjects.getTable(strResultSet), strThreadID);
                        if(bti != null)
                        {
                            return bti;
                        }
					}
					while (rs.next());
                        
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ie)
                    {
                        // Restores the interrupt flag and stops polling early.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // strResultSet holds the last table name read, or null if no round ran.
                Report.trace("system","********** Timeout waiting to get BackgroundThread Status Table. table= "+strResultSet+
                                 "  thread-id=" + strThreadID,null);

                Report.warning("system","Timeout waiting to get BackgroundThread Status Table. table= "+strResultSet+
                                     "  thread-id=" + strThreadID+
                                     "\nIf this recurs, setting the environment variable BackgroundThreadStatusTimeoutInSeconds to a higher value may help, the default "+
                                     "is 30 (seconds).",null);
			}

			// fall back to thread objects registered in the BackgroundThreads table
			DataResultSet drs = SharedObjects.getTable("BackgroundThreads");
			if(drs != null)
			{
				Vector vRow = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "ThreadID"), strThreadID);
				if(vRow != null)
				{
					String strClassID = (String)vRow.elementAt(ResultSetUtils.getIndexMustExist(drs, "ClassID"));
					String strName = (String)vRow.elementAt(ResultSetUtils.getIndexMustExist(drs, "Name"));
					// The thread object is found by the ClassID and Name on its row.
					return (BackgroundThreadInterface)SharedObjects.getObject(strClassID, strName);
				}
			}
		}
		return bti;
	}

	public BackgroundThreadInterface process(DataResultSet drs, String strThreadID) throws DataException, ServiceException
	{
		if(drs != null)
		{
			// A status table without a ThreadID column makes this throw DataException.
			int nIndex = ResultSetUtils.getIndexMustExist(drs, "ThreadID");
			Vector row = drs.findRow(nIndex, strThreadID);
			if(row != null)
			{
				// The values are read from the table's current row once findRow has matched the
				// thread ID.
				BackgroundThreadInterface bti = new BackgroundThreadObject(drs,
					ResultSetUtils.getValue(drs, "CurrentStep"),
					Integer.valueOf(ResultSetUtils.getValue(drs, "CurrentPosition")).intValue(),
					StringUtils.convertToBool(ResultSetUtils.getValue(drs, "IsFinished"), false), // treated as not finished if absent
					ResultSetUtils.getDateValue(drs, "LastUpdated"),
					HelperUtils.getDataBinderFromResultSet(drs),
					SharedObjects.getTable(ResultSetUtils.getValue(drs, "ResultSet")))
				 {
					 public void checkSecurity(Service service) throws ServiceException, DataException
					 {
						 // The row's values become the binder's local data so filters for
						 // checkSecurityOnBackgroundThread can judge the request; any exception
						 // they throw reaches the status caller.
						 DataBinder binder = new DataBinder();
						 HelperUtils.fillInLocalFromResultSet(binder, m_drs);
						 PluginFilters.filter("checkSecurityOnBackgroundThread", service.getWorkspace(), binder, service);
					 }
				};
				return bti;
			}
		}
		// Null when the table is absent or has no row for this ID, so the caller goes on to the
		// next table.
		return null;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 90867 $";
	}
}
