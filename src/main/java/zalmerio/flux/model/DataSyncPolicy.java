package zalmerio.flux.model;

/**
 * Named reading settings for data sync jobs, read from the system and user policies.json files
 * (DataSyncManager.getDataSyncPolicies) and applied to each job by DataSyncTranslator.
 */
public record DataSyncPolicy(
        String id,
        String name,
        String description,
        int readDataThroughput,
        boolean multiReaders,
        int numberOfReaders,
        int dataBlockSize,
        long maxQueueSize) {
}
