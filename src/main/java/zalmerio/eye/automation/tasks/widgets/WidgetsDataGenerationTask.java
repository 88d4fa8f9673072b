/*
 * Scheduled task that queues widget data generation jobs when the task is enabled, licensed and
 * apps are valid. It uses a builder set to "scheduled" and also queues any external group jobs the
 * builder produces. Static isRunning and lastRun, shared by all instances, skip overlapping runs
 * and throttle how often jobs are queued.
 */
package zalmerio.eye.automation.tasks.widgets;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.widgets.ZalmeRioWidgetDataMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;

public class WidgetsDataGenerationTask extends XpoTask
{
	static Logger		log			= Logger.getLogger(WidgetsDataGenerationTask.class);
	static boolean		isRunning	= false;
	static long			lastRun		= -1l;

	public WidgetsDataGenerationTask()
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

		// Used only in the error message below.
		String type = "widgetDataGenerationType";
		try
		{
			isRunning = true;
			if (lastRun > 0)
			{
				long minTimeFromLastRun = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.task.minTimeFromLastRun", -1l);
				if (minTimeFromLastRun > 0)
				{
					long now = System.currentTimeMillis();
					long diff = System.currentTimeMillis() - lastRun;
					// Skips only when both tests hold: now is past the first 60000 ms of its
					// interval window, and less than interval times the factor (default 2.0) has
					// elapsed. For example, with 600000 ms set, 700000 ms elapsed and now%600000 =
					// 120000, the run is skipped since 700000 < 1200000. If now%600000 were 30000,
					// it would run anyway.
					if (now % minTimeFromLastRun > 60000 && diff < minTimeFromLastRun * Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("gadgets.task.minTimeFromLastRun.limitPercent",2.0))
						return;
				}
			}

			ZalmeRioWidgetDataMultiJobBuilder builder = new ZalmeRioWidgetDataMultiJobBuilder();
			builder.setDataGenerationType("scheduled");
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if (job != null)
			{
				ZalmeRioJobsManager.getInstance().addJob(job);
			}

			List<ZalmeRioQueueJob> externalGroupsJobs = builder.getExternalGroupsJobs();
			if (externalGroupsJobs != null)
			{
				for (ZalmeRioQueueJob externalGroupsJob : externalGroupsJobs)
				{
					ZalmeRioJobsManager.getInstance().addJob(externalGroupsJob);
				}
			}

			// Updated only after jobs were queued without error.
			lastRun = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			log.error("Failed to add widgets data generation job for group " + type, e);
		}
		finally
		{
			// Reached on the throttle return as well, so the flag never stays set.
			isRunning = false;
		}
	}
}
