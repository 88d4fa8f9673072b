/*
 * Builds a single log sync job from the node runner held by the wrapper. It names the job from the
 * runner's task name and key, stores the wrapper as extra data for ZalmeRioLogSyncJobExecuter, and
 * runs the job on the runner's host when one is given.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioLogSyncJobExecuter;

public class ZalmeRioLogSyncJobBuilder extends ZalmeRioJobBuilder
{
	protected SyncLogsNodeRunnerJobWrapper wrapper = null;	
	public ZalmeRioLogSyncJobBuilder()
	{
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		// Fails with IllegalArgumentException when no wrapper or no runner is set.
		if ((wrapper == null) || (wrapper.getNodeRunner() == null))
		{
			throw new IllegalArgumentException("No log sync was supplied");
		}
		
		SyncLogsNodeRunner runner = wrapper.getNodeRunner();
				
		// Without a task name the name is just the runner key; with one it is "task key", e.g.
		// task "Nightly" and key "n1" give "Nightly n1".
		String name = runner.getTaskName() == null ? runner.getNodeRunnerKey(): runner.getTaskName() + " " + runner.getNodeRunnerKey();				
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_" + runner.getUniqueKey(), "logsync", "Sync Logs " + name + " (" + runner.getUniqueKey() + ")");
		
		details.setShortJobName(name);
		
		details.setExtraData("logsyncRunner",wrapper);
		
		details.setExecuterClass(ZalmeRioLogSyncJobExecuter.class.getName());
		
		details.setGroupJobId( getGroupId());
		
		String host = runner.getHost();
		
		// A null or empty host leaves the details' default host in place.
		if (host != null && host.length()>0)
		{
			details.setHost(host);
		}
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		
		updateJobDefaults(job);
		
		// Set after updateJobDefaults, so level 0 replaces any level set on the builder.
		job.setJobLevel(0);
		
		return job;
	}

	public SyncLogsNodeRunnerJobWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(SyncLogsNodeRunnerJobWrapper wrapper) {
		this.wrapper = wrapper;
	}

}
