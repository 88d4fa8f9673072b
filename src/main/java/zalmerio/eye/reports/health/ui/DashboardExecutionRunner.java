/*
 * Runs one dashboard job request. run builds a queue job from the date range, member and host
 * filters and the user, registers the runner as the job's state listener, and hands the job to the
 * jobs manager. When the job reports completion, stateChanged clears the job, refreshes the
 * dashboard cache if asked, and removes the runner from its manager. In synchronic mode it also
 * wakes the waiting run thread. Settings arrive through the nested query object and are copied
 * into fields at construction.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;

public class DashboardExecutionRunner implements Runnable, ZalmeRioJobStateListener
{
	protected Logger log = Logger.getLogger(getClass());
	protected static long counter = 0;
	
	private ZalmeRioQueueJob job = null;
	
	private DashboardExecutionManager executionManager;
	
	private HashSet members;
	private HashSet hosts;
	
	private DateFilter dateFilter;
	
	private UserContext userContext;
	
	private boolean updateCache = false;
	private boolean synchronic = false;
	
	protected String runnerId = null;
	
	public DashboardExecutionRunner(DashboardExecutionRunnerQuery query)
	{
		runnerId = getNextRunnerId();
		
		executionManager = query.getExecutionManager();
		members = query.getMembers();
		hosts = query.getHosts();
		dateFilter = query.getDateFilter();
		userContext = query.getUserContext();
		updateCache = query.isUpdateCache();
		synchronic = query.isSynchronic();
	}
	
	/**
	 * The static synchronized counter keeps ids unique within the process even when two runners
	 * are created in the same millisecond, for example dashRunner_<ms>_7 and dashRunner_<ms>_8.
	 */
	protected static synchronized String getNextRunnerId()
	{
		return "dashRunner_" + System.currentTimeMillis() + "_" + (++counter);
	}

	@Override
	public void run()
	{
		StatisticsGenerationQuery query = new StatisticsGenerationQuery();
		
		query.setUserContext(userContext);
		
		ZalmeRioDashboardMultiJobBuilder builder = new ZalmeRioDashboardMultiJobBuilder();
		
		// A missing filter or bound leaves the builder's own start or end time in place.
		if(dateFilter != null && dateFilter.getMinDate() != null)
		{
			builder.setStartTime(dateFilter.getMinDate().getTime());
		}
		
		if(dateFilter != null && dateFilter.getMaxDate() != null)
		{
			builder.setEndTime(dateFilter.getMaxDate().getTime());
		}
		
		builder.setMembersOnly(members);
		builder.setHostsOnly(hosts);
		
		// Passes the inner user of the context's user, or null when either the context or its user
		// is null.
		builder.setUser(userContext != null && userContext.getUser() != null ? userContext.getUser().getUser() : null);
		
		// Any exception from building or adding the job is only logged, so run carries on
		// normally.
		try
		{
			job = builder.createZalmeRioQueueJob();
			
			if(job != null)
			{
				job.addZalmeRioJobStateListener(this);
			}
			
			ZalmeRioJobsManager.getInstance().addJob(job);
		}
		catch(Exception e)
		{
			log.error("Failed to add dashboard manual job", e);
		}
		
		if(synchronic)
		{
			try
			{
				// Waits in one-second slices until stateChanged sets job to null. The timeout
				// rechecks job even if a notify is missed, and an interrupt ends the wait
				// silently.
				while(job != null)
				{
					synchronized (this)
					{
						wait(1000);
					}
				}
			}
			catch(Exception e)
			{
				// do nothing
			}
		}
	}

	@Override
	public void stateChanged(ZalmeRioJobStateEvent event)
	{
		// This local job shadows the field, so completion is read from the event source, not from
		// this.job.
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		
		if(job.isJobCompleted())
		{
			// Clearing the field ends the synchronic wait loop and makes a later stop do nothing.
			this.job = null;
			
			if(this.updateCache)
			{
				// When requested, the cache refresh runs inside this callback, before the runner
				// is removed from its manager.
				DashboardDataManager.getInstance().updateCache();
			}
			
			if(executionManager != null)
			{
				executionManager.removeExecution(runnerId);
			}
			
			if(synchronic)
			{
				synchronized (this)
				{
					notifyAll();
				}
			}
		}
	}
	
	/**
	 * Stops the current job if one is set. Before run has built the job, or after completion, it
	 * does nothing.
	 */
	public void stop()
	{
		if(job != null)
		{
			job.stopJob();
		}
	}
	
	public HashSet getMembers()
	{
		return members;
	}
	
	public String getRunnerId()
	{
		return runnerId;
	}
	
	/**
	 * Parameter holder filled in by the manager. The runner copies each value once in its
	 * constructor, so later changes to the query do not reach an existing runner.
	 */
	public static class DashboardExecutionRunnerQuery
	{
		private DashboardExecutionManager executionManager;
		private HashSet members;
		private HashSet hosts;
		private DateFilter dateFilter;
		private UserContext userContext;
		private boolean updateCache = false;
		private boolean synchronic = false;
		
		public DashboardExecutionRunnerQuery() {}

		public DashboardExecutionManager getExecutionManager()
		{
			return executionManager;
		}

		public void setExecutionManager(DashboardExecutionManager executionManager)
		{
			this.executionManager = executionManager;
		}

		public HashSet getMembers()
		{
			return members;
		}

		public void setMembers(HashSet members)
		{
			this.members = members;
		}

		public DateFilter getDateFilter()
		{
			return dateFilter;
		}

		public void setDateFilter(DateFilter dateFilter)
		{
			this.dateFilter = dateFilter;
		}

		public UserContext getUserContext()
		{
			return userContext;
		}

		public void setUserContext(UserContext userContext)
		{
			this.userContext = userContext;
		}

		public boolean isUpdateCache()
		{
			return updateCache;
		}

		public void setUpdateCache(boolean updateCache)
		{
			this.updateCache = updateCache;
		}

		public HashSet getHosts()
		{
			return hosts;
		}

		public void setHosts(HashSet hosts)
		{
			this.hosts = hosts;
		}

		public boolean isSynchronic()
		{
			return synchronic;
		}

		public void setSynchronic(boolean synchronic)
		{
			this.synchronic = synchronic;
		}
	}

	public HashSet getHosts()
	{
		return hosts;
	}

	public void setHosts(HashSet hosts)
	{
		this.hosts = hosts;
	}
}
