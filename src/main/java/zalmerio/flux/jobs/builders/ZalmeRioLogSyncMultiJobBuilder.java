/*
 * Builds a group job for a SyncLogsTask, with one child log-sync job per node runner of the task.
 * The group job itself carries the task, wrapped under the "logsyncTask" key, and is run by
 * ZalmeRioLogSyncTaskJobExecuter, which calls the task's doFinal. setSyncLogsTask must be called
 * first, since the task is dereferenced without a check. Children are built by
 * ZalmeRioLogSyncJobBuilder with this builder's group id, user and CPU limit. A child that fails
 * to build is logged and skipped, and the method returns null when no child job was built.
 */
package zalmerio.flux.jobs.builders;

import java.util.ArrayList;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncTaskJobExecuter;

public class ZalmeRioLogSyncMultiJobBuilder extends ZalmeRioMultiJobBuilder{
	protected SyncLogsTask syncLogsTask = null;
	
	public ZalmeRioLogSyncMultiJobBuilder() {
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
		setMissFirePolicy(1);

	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		
		// Needs syncLogsTask to be set; a null task throws here before any job is built.
		SyncLogsNodeRunner[] nodeRunners = syncLogsTask.getNodeRunners();
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_Group", 
                "logsync", " Logs Sync Group");
        details.setShortJobName("Logs Sync Group");
		
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		
		SyncLogsTaskJobWrapper taskwrapper = new SyncLogsTaskJobWrapper();
		taskwrapper.setTask(syncLogsTask);
		
		// The group itself runs ZalmeRioLogSyncTaskJobExecuter, which reads the task under the
		// "logsyncTask" key.
		details.setExtraData("logsyncTask", taskwrapper);
		details.setExecuterClass(ZalmeRioLogSyncTaskJobExecuter.class.getName());
		
		// Each child stores this id as its group id, which is what links it to the group job.
		String groupId  = multiJob.getJobId();
		
		for (SyncLogsNodeRunner nodeRunner: nodeRunners) {
			// Each runner is built in its own try, so an exception for one runner, such as the
			// child builder's IllegalArgumentException, is logged and the loop goes on with the
			// rest.
			try {
				SyncLogsNodeRunnerJobWrapper wrapper = new SyncLogsNodeRunnerJobWrapper();
				wrapper.setNodeRunner(nodeRunner);
				
				ZalmeRioLogSyncJobBuilder builder = new ZalmeRioLogSyncJobBuilder();
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());
				builder.setWrapper(wrapper);
                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
					list.add(job);
				}catch (Exception e) {
					log.error("Failed to add sync log job for node runner "+nodeRunner.getUniqueKey(), e);
				}
		}
		
		// With no children the group is not returned at all, so the task's group-level job never
		// runs.
		if (list.size() == 0)
			return null;
		
		multiJob.setJobsList(list);
		updateJobDefaults(multiJob);
		return multiJob;
	}

	public SyncLogsTask getSyncLogsTask() {
		return syncLogsTask;
	}

	public void setSyncLogsTask(SyncLogsTask tasks) {
		this.syncLogsTask = tasks;
	}

	

}
