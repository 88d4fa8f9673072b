package zalmerio.flux.jobs.executers;

import zalmerio.flux.model.DataSync;

/**
 * Carries the job id, DataSync and account pair from DataSyncJobBuilder to DataSyncJobExecuter.
 */
public record DataSyncJobExecuterInfo(
        String jobId,
        DataSync dataSync,
        String sourceAccountId,
        String destinationAccountId) {
}
