/*
 * Starts dashboard job runners on their own threads and keeps a registry of them keyed by runner
 * id. The registry is shared through one lazily created instance. A runner removes its own entry
 * through removeExecution once its job completes. stopExecution stops the job and removes the
 * entry at once, so isRunning turns false either way. Access to the map is guarded by the
 * manager's monitor, but calls into a runner happen outside it.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;

public class DashboardExecutionManager
{
	private static Logger log = Logger.getLogger(DashboardExecutionManager.class);
	private static DashboardExecutionManager current = null;

	private HashMap runners = new HashMap();
	
	private DashboardExecutionManager()
	{
		
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two managers.
	 */
	public static  synchronized DashboardExecutionManager getInstance()
	{
		if(current == null)
			current = new DashboardExecutionManager();
		
		return current;	
	}
	
	public String startExecution(HashSet members, HashSet hosts, DateFilter dateFilter, UserContext userContext)
	{
		return startExecution(members, hosts, dateFilter, userContext, false);
	}
	
	public String startExecution(HashSet members, HashSet hosts, DateFilter dateFilter, 
										UserContext userContext, boolean updateCache)
	{
		DashboardExecutionRunner.DashboardExecutionRunnerQuery query = new DashboardExecutionRunner.DashboardExecutionRunnerQuery();
		query.setExecutionManager(this);
		query.setMembers(members);
		query.setHosts(hosts);
		query.setDateFilter(dateFilter);
		query.setUserContext(userContext);
		query.setUpdateCache(updateCache);
		
		DashboardExecutionRunner runner = new DashboardExecutionRunner(query);
		// The id is read before the thread starts; it is returned to the caller and also used as
		// the registry key.
		String runnerId = runner.getRunnerId();
				
		Thread t = new Thread(runner);
		t.start();
		
		addExecution(runnerId, runner);
		
		return runnerId;
	}
	
	private synchronized void addExecution(String id, DashboardExecutionRunner runner)
	{
		runners.put(id, runner);
	}
	
	protected synchronized void removeExecution(String id)
	{
		runners.remove(id);
	}
	
	public void stopExecution(String id)
	{
		DashboardExecutionRunner runner;
		// Only the lookup holds the lock. stop then runs outside it, so a slow stopJob does not
		// block other callers of the manager.
		synchronized(this)
		{
			runner = (DashboardExecutionRunner)runners.get(id);
		}
		if(runner != null)
		{
			runner.stop();
			removeExecution(id);
		}
	}
	
	public synchronized boolean isRunning(String id)
	{
		return runners.containsKey(id);
	}
	
	/**
	 * Returns the member set the runner was built with, or null when the id is not registered.
	 */
	public HashSet getRunnerMembers(String id)
	{
		HashSet runnerMembers = null;
		DashboardExecutionRunner runner;
		synchronized(this)
		{
			runner = (DashboardExecutionRunner)runners.get(id);
		}
		if(runner != null)
		{
			runnerMembers = runner.getMembers();
		}
		
		return runnerMembers;
	}
}
