/*
 * Scheduled task that queues widget cache data generation jobs when the task is enabled, licensed
 * and apps are valid. It uses a builder set to "scheduled" and also queues any external group jobs
 * the builder produces. The static isRunning and lastRun fields are shared by all instances. They
 * skip a run while another is in progress and throttle runs to a configured minimum interval.
 */
package zalmerio.eye.automation.tasks.widgets;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioWidgetCacheDataMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;

public class WidgetsDataCacheGenerationTask extends XpoTask
{
	static Logger		log			= Logger.getLogger(WidgetsDataCacheGenerationTask.class);
	/**
	 * Plain static flag, set and cleared within executeJobs.
	 */
	static boolean		isRunning	= false;
	static long			lastRun		= -1l;

	public WidgetsDataCacheGenerationTask()
	{

	}

	@Override
	public void execute()
	{
		
		boolean appsValid = SiteManagment.getInstance().getZalmerioManagment().isAppsValid();
		
		if (isDisabled() || !shouldBeExecutedByLicense() || !appsValid)
			return;

		executeJobs();
	}

	protected void executeJobs()
	{
		if (!WidgetsDataCache.USE_CACHE || isRunning)
			return;

		try
		{
			boolean USE_GLOBAL_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.enabled", true); 
			// With the global cache disabled, no jobs are queued, but lastRun is still updated
			// below.
			if(USE_GLOBAL_CACHE)
			{
				isRunning = true;
				if (lastRun > 0)
				{
					long diff = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.globalCache.task.minTimeFromLastRun", -1l);
					// A non-positive setting (default -1) turns throttling off. For example, with
					// 600000 ms set and the last run 300000 ms ago, the method returns; finally
					// still clears isRunning, and lastRun is left unchanged.
					if (diff > 0)
					if (System.currentTimeMillis() - lastRun < diff)
					{
						return;
					}
				}

				ZalmeRioWidgetCacheDataMultiJobBuilder cacheBuilder = new ZalmeRioWidgetCacheDataMultiJobBuilder();
				cacheBuilder.setDataGenerationType("scheduled");
				ZalmeRioQueueJob job = cacheBuilder.createZalmeRioQueueJob();
				if (job != null)
				{
					ZalmeRioJobsManager.getInstance().addJob(job);
				}

				List<ZalmeRioQueueJob> externalGroupsJobs = cacheBuilder.getExternalGroupsJobs();
				if (externalGroupsJobs != null)
				{
					for (ZalmeRioQueueJob externalGroupsJob : externalGroupsJobs)
					{
						ZalmeRioJobsManager.getInstance().addJob(externalGroupsJob);
					}
				}
			}
			// Set only after jobs were queued without error; after a failure, the next call is not
			// throttled.
			lastRun = System.currentTimeMillis();
		}
		catch (Throwable e)
		{
			log.error("Failed to add widgets cache data generation jobs for group type scheduled", e);
		}
		finally
		{
			// Cleared on every exit from the try, including the early throttle return, so a
			// skipped or failed run never blocks later runs.
			isRunning = false;
		}

	}
}
