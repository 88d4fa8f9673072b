/*
 * Builds a group job holding one data-sync child job for each enabled source and destination
 * account pair of a DataSync. Each child comes from a DataSyncJobBuilder that gets the group job's
 * id as its group id, plus this builder's user and CPU limit. Children that the child builder
 * rejects (null) are dropped, and if none remain the method returns null instead of an empty
 * group.
 */
package zalmerio.flux.jobs.builders;

import java.util.ArrayList;

import lombok.NonNull;

import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class DataSyncMultiJobBuilder extends ZalmeRioMultiJobBuilder{
	
	@NonNull
	private final DataSync dataSync;

	@NonNull
	private final ExecutionType executionType;

	public DataSyncMultiJobBuilder(@NonNull DataSync dataSync, @NonNull ExecutionType executionType) {
		this.dataSync = dataSync;
		this.executionType = executionType;
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
		setMissFirePolicy(1);

	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() {
		
		// The details id is the fixed "logsync_Group", so every group built here starts from the
		// same details id; children are tied to it through groupJob.getJobId() below.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_Group", "logsync", " Data Sync Group");
		details.setShortJobName("Data Sync Group");
		
		ZalmeRioQueueGroupJob groupJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		
		String groupId = groupJob.getJobId();
		ArrayList<ZalmeRioQueueJob> jobList = new ArrayList<ZalmeRioQueueJob>();
		
		// one job per enabled source/destination pair
		for (SyncAccount sourceAccount: dataSync.getSourceAccounts()) {
			for (SyncAccount destinationAccount: dataSync.getDestinationAccounts()) {
				if (!sourceAccount.isEnabled() || !destinationAccount.isEnabled())
					continue;
				DataSyncJobBuilder builder = new DataSyncJobBuilder(dataSync,
						sourceAccount.getAccountId(), destinationAccount.getAccountId(),
						executionType);
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());
                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
					jobList.add(job);
			}
		}
		
		// Returning null keeps callers from getting a group with no children.
		if (jobList.isEmpty())
			return null;

		groupJob.setJobsList(jobList);
		updateJobDefaults(groupJob);
		return groupJob;
	}

}
