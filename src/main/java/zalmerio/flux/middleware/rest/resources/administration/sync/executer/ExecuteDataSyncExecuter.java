/*
 * Queues immediate runs of data syncs and returns the names of the jobs it created. An id of the
 * form "syncId@accountId" runs that one source account against every destination through
 * DataSyncJobBuilder, which gives one queued job for each destination. A plain sync id is handed
 * to DataSyncMultiJobBuilder, which yields a group job whose member job names are returned. Each
 * built job is added to ZalmeRioJobsManager, and the ExecutionType given at construction is passed
 * to every builder.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.jobs.builders.DataSyncJobBuilder;
import zalmerio.flux.jobs.builders.DataSyncMultiJobBuilder;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.ExecutionType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@Getter
@AllArgsConstructor
public class ExecuteDataSyncExecuter extends BEExecuter {

    @NonNull
    private MultipleIdsInput dataSyncIds;

    @NonNull
    private final ExecutionType executionType;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Execute data syncs", AuditActionType.EXECUTE, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected Object executeProcess() throws Exception {
        List<String> jobIds = new ArrayList<>();

        for (String id : CollectionUtils.emptyIfNull(dataSyncIds.getIds())) {
            String[] tokens = id.split("@");
            DataSync dataSync = DataSyncManager.getInstance().get(tokens[0]);
            if (dataSync == null) {
                // A missing sync stops the whole request with an exception, though jobs already
                // queued for earlier ids stay queued.
                throw new MiddlewareException("No Data Sync found with id: " + tokens[0]);
            }

            // Single accounts
            if (tokens.length == 2) {
                jobIds.addAll(executeSingleSource(dataSync, tokens[1]));
            }
            // Multi accounts
            else if (tokens.length == 1) {
                jobIds.addAll(executeMultiple(dataSync));
            }
        }

        return jobIds;
    }

    private List<String> executeSingleSource(@NonNull DataSync dataSync, @NonNull String sourceAccountId) throws MiddlewareException {
        List<String> jobIds = new ArrayList<>();
        try {
            for (SyncAccount destinationAccount : CollectionUtils.emptyIfNull(dataSync.getDestinationAccounts())) {
                // Example: with source S and destinations D1 and D2, two builders are created, one
                // for S to D1 and one for S to D2.
                DataSyncJobBuilder builder = new DataSyncJobBuilder(dataSync, sourceAccountId, destinationAccount.getAccountId(), executionType);
                ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();
                // A null job from the builder means nothing to run for that pair; it is skipped
                // and adds no name.
                if (zalmeRioQueueJob != null) {
                    ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
                    jobIds.add(zalmeRioQueueJob.getDetails().getJobName());
                }
            }
            return jobIds;
        }
        catch (Exception e) {
            log.error("Failed to add data sync job task for " + dataSync.getName(), e);
            return new ArrayList<>();
        }
    }

    private List<String> executeMultiple(@NonNull DataSync dataSync) throws MiddlewareException {
        try {
            DataSyncMultiJobBuilder builder = new DataSyncMultiJobBuilder(dataSync, executionType);
            ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();
            if (zalmeRioQueueJob != null) {
                ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
                // The cast expects the multi builder to return a ZalmeRioQueueGroupJob; names are
                // reported for its member jobs, not for the group itself.
                List<ZalmeRioQueueJob> jobsList = ((ZalmeRioQueueGroupJob) zalmeRioQueueJob).getJobsList();
                // Stream.toList returns an unmodifiable list, which the caller only copies through
                // addAll.
                return jobsList.stream().map(ZalmeRioQueueJob::getDetails).map(ZalmeRioQueueJobDetails::getJobName).toList();
            }
        }
        catch (Exception e) {
            log.error("Failed to add data sync job task for " + dataSync.getName(), e);
        }
        // Reached when the builder returns null or any step throws; the failure is logged and not
        // propagated.
        return new ArrayList<>();
    }
}
