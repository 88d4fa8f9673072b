/*
 * Builds a group job for a log sync task with one child log sync job per node runner. Each child
 * is made by a ZalmeRioLogSyncJobBuilder that gets the group job's id, this builder's user and its
 * CPU limit. The group carries the task wrapper as extra data and names
 * ZalmeRioLogSyncTaskJobExecuter as its executer. A runner whose job cannot be built is logged and
 * skipped, and with no child jobs the method returns null.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioLogSyncTaskJobExecuter;

public class ZalmeRioLogSyncMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected SyncLogsTask syncLogsTask = null;	
	
	public ZalmeRioLogSyncMultiJobBuilder()
	{
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
		
		// With misfire policy 1 rather than 3, no logic policy is attached to the group job.
		setMissFirePolicy(1);
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		
		// syncLogsTask must be set before this call, since it and its runner array are used
		// directly here.
		SyncLogsNodeRunner[] nodeRunners = syncLogsTask.getNodeRunners();
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_Group", "logsync", " Logs Sync Group");		
		details.setShortJobName("Logs Sync Group");
		
		ZalmeRioQueueGroupJob multiJob	= new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		
		SyncLogsTaskJobWrapper taskwrapper = new SyncLogsTaskJobWrapper();
		taskwrapper.setTask(syncLogsTask);
		details.setExtraData("logsyncTask",taskwrapper);
				
		details.setExecuterClass(ZalmeRioLogSyncTaskJobExecuter.class.getName());
		
		// Children link to the group through this id, while the group's own parent is this
		// builder's groupId.
		String groupId = multiJob.getJobId();
		
		for (int i = 0; i < nodeRunners.length; i++)
		{
			
			try
			{
				SyncLogsNodeRunner syncLogsNodeRunner = nodeRunners[i];
				
				SyncLogsNodeRunnerJobWrapper wrapper = new SyncLogsNodeRunnerJobWrapper();
				wrapper.setNodeRunner( syncLogsNodeRunner);
				
				
				ZalmeRioLogSyncJobBuilder builder = new ZalmeRioLogSyncJobBuilder(); 
				
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());
				builder.setWrapper(wrapper);
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();					
				
				if (job != null)
				{
					list.add(job);
				}
			}
			catch (Exception e)
			{
				// The error names the runner by its unique key, and the loop moves on to the next
				// runner.
				log.error("Failed to add sync log job for node runner " + nodeRunners[i].getUniqueKey(),e);
			}
		}		
		
		if (list.size() == 0)
		{
			return null;
		}		
		
		// Children are attached before updateJobDefaults, so init runs with the list already in
		// place.
		multiJob.setJobsList(list);
		updateJobDefaults(multiJob);		
		
		return multiJob;
	}
	
	
	public SyncLogsTask getSyncLogsTask() {
		return syncLogsTask;
	}

	public void setSyncLogsTask(SyncLogsTask syncLogsTask) {
		this.syncLogsTask = syncLogsTask;
	}

}
