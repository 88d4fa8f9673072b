/*
 * Turns one SyncLogsNodeRunner into a single queue job run by ZalmeRioLogSyncJobExecuter. The
 * runner must be supplied through setWrapper before createZalmeRioQueueJob; without it the call
 * throws IllegalArgumentException. The job id comes from the runner's unique key, the display name
 * from its task name and key, and the job is pinned to the runner's host when one is set.
 */
package zalmerio.flux.jobs.builders;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncJobExecuter;

public class ZalmeRioLogSyncJobBuilder extends ZalmeRioJobBuilder {
	protected SyncLogsNodeRunnerJobWrapper wrapper = null;
	
	
	public ZalmeRioLogSyncJobBuilder() {
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		if (wrapper == null || wrapper.getNodeRunner() == null)
			throw new IllegalArgumentException("No log sync was supplied");
		
		SyncLogsNodeRunner runner = wrapper.getNodeRunner();
		
		// Example: task name "nightly" and key "n1" give "nightly n1"; a null task name gives just
		// "n1".
		String name = runner.getTaskName() == null? runner.getNodeRunnerKey(): runner.getTaskName() +" "+ runner.getNodeRunnerKey();
		
		// The id depends only on the runner's unique key, so two runners with the same key yield
		// jobs with the same id.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_" + runner.getUniqueKey(),
	                "logsync", "Sync Logs " + name + " (" + runner.getUniqueKey() + ")");
        details.setShortJobName(name);
						
        // ZalmeRioLogSyncJobExecuter reads the wrapper back under this same "logsyncRunner" key.
        details.setExtraData("logsyncRunner", wrapper);
		details.setExecuterClass(ZalmeRioLogSyncJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		
		String host = runner.getHost();
		// A null or empty host leaves the job's host unset.
		if (host != null && host.length() > 0)
			details.setHost(host);
		
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		// Setting level 0 after updateJobDefaults replaces any level the defaults assign.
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
