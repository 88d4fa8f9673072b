/*
 * Builds one queue job that syncs a DataSync from one source account to one destination account,
 * to be run by DataSyncJobExecuter. createZalmeRioQueueJob looks up both accounts by id and
 * returns null if either is missing or disabled. Otherwise it packs the job id, the DataSync and
 * the two account ids into a DataSyncJobExecuterInfo under the executer's key, so the executer can
 * rebuild the run from the job details alone. Every call makes a new job with a fresh random id.
 */
package zalmerio.flux.jobs.builders;

import java.util.Optional;
import java.util.UUID;

import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.DataSyncJobExecuter;
import zalmerio.flux.jobs.executers.DataSyncJobExecuterInfo;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class DataSyncJobBuilder extends ZalmeRioJobBuilder {
	
	
	@NonNull
	private  final DataSync dataSync;
	
	@NonNull
	private  final String sourceAccountId;
	
	@NonNull
	private  final String destinationAccountId;
	
	@NonNull
	private final ExecutionType executionType;

	public DataSyncJobBuilder(@NonNull DataSync dataSync,
							  @NonNull String sourceAccountId,
							  @NonNull String destinationAccountId,
							  @NotNull ExecutionType executionType) {
		this.dataSync = dataSync;
		this.sourceAccountId = sourceAccountId;
		this.destinationAccountId = destinationAccountId;
		this.executionType = executionType;
		// High priority is set at construction, so callers such as DataSyncMultiJobBuilder get it
		// without setting it themselves.
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);

	}
	
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() {
		
		Optional<SyncAccount> sourceAccount = dataSync.getSourceAccount(sourceAccountId);
		Optional<SyncAccount> destinationAccount = dataSync.getDestinationAccount(destinationAccountId);
		// no job unless both accounts exist and are enabled
		if (!sourceAccount.isPresent() ||
				!sourceAccount.get().isEnabled() ||
				!destinationAccount.isPresent() ||
				!destinationAccount.get().isEnabled())
			return null;

		// A random UUID makes the id differ on every call, so building twice for the same account
		// pair gives two distinct jobs.
		String jobId = String.format("data-sync-%s", UUID.randomUUID());
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(jobId, "logsync", jobId);
		details.setExecutionType(executionType);
		details.setShortJobName("Data Sync");

		// DataSyncJobExecuter casts the value stored under this shared key back to
		// DataSyncJobExecuterInfo, so the key and the stored type must stay in step.
		details.setExtraData(DataSyncJobExecuter.DATA_SYNC_EXECUTER_JOB_INFO, new DataSyncJobExecuterInfo(jobId, dataSync, sourceAccountId,
				destinationAccountId));
		details.setExtraData("executionType", executionType);
		details.setExecuterClass(DataSyncJobExecuter.class.getName());
		// The group id is whatever was set on this builder before the call; the multi builder sets
		// it to its group job's id.
		details.setGroupJobId(getGroupId());
		
		
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		// The level is set after updateJobDefaults, so 0 replaces any level the defaults assign.
		job.setJobLevel(0);
		
		return job;
	}
	
	
	
	

}
