/*
 * Converts a stored data sync into the configuration objects used by the log-sync engine.
 * translateNode builds the settings for one source-to-destination path, and translateRepository
 * builds the destination side. translateNode fetches the sync's policy from the DataSyncManager
 * singleton and reads the source account from the AddressBook singleton, so both must already hold
 * these entries.
 */
package zalmerio.flux.model.legacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationType;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsConfiguration;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.flux.telemetry.MetricsInfo;

public class DataSyncTranslator {

    /**
     * The policy is looked up by the sync's policy id and then read without a null check, so the
     * lookup must return a policy.
     */
    public static SyncLogsNodeConfiguration translateNode(DataSync dataSync, String sourceAccountId, String destinationAccountId) {
        SyncLogsNodeConfiguration config = new SyncLogsNodeConfiguration();
        String dataSyncPolicyId = dataSync.getDataSyncPolicyId();
        DataSyncPolicy dataSyncPolicy = DataSyncManager.getInstance().getDataSyncPolicy(dataSyncPolicyId);

        List<SourceDirectory> sourceDirectories = dataSync.getSourceDirectories();
        // When the sync has no source directory list, no directory array and no notification
        // service are set, but the account, policy and metrics settings below are still applied.
        // An empty list still yields an empty array and a notification service.
        if (sourceDirectories != null) {

            // translate sync-directories
            SyncLogsDirectoryConfiguration[] dirConfigs = sourceDirectories.stream().map((sourceDirectory -> {
                SyncLogsDirectoryConfiguration dirConfig = new SyncLogsDirectoryConfiguration();
                dirConfig.setSyncDirectory(sourceDirectory.getRootDirectory());
                dirConfig.setDirectoriesToInclude(sourceDirectory.getIncludeDirectories());
                dirConfig.setDirectoriesToExclude(sourceDirectory.getExcludeDirectories());
                dirConfig.setFilesToInclude(sourceDirectory.getIncludeFiles());
                dirConfig.setFilesToExclude(sourceDirectory.getExcludeFiles());

                // The directory's depth becomes the subdirectory scan level, and its time interval
                // is copied together with its unit.
                dirConfig.setSubdirsScanLevel(sourceDirectory.getDepth());
                dirConfig.setTimeInterval(sourceDirectory.getTimeInterval());
                dirConfig.setTimeIntervalUnit(sourceDirectory.getTimeIntervalUnit());

                dirConfig.setFullSync(sourceDirectory.isFullSync());
                dirConfig.setMarkCompletedTime(sourceDirectory.getMarkCompletedTime());

                return dirConfig;
            })).toArray(SyncLogsDirectoryConfiguration[]::new);
            config.setSyncDirectriesConfig(dirConfigs);

            // notifications
            SyncLogsNotificationsServiceConfiguration conf = new SyncLogsNotificationsServiceConfiguration();
            SyncLogsNotificationsConfiguration item = new SyncLogsNotificationsConfiguration();
            // One notification item is registered, and it watches only for new files.
            item.getSupportedTypes().add(SyncLogsNotificationType.FILE_NEW);
            conf.getNotificationsList().add(item);
            config.setNotificationsServiceConfiguration(conf);
        }

        // account
        config.setRemoteAccount((RemoteXplgAccount) AddressBook.getInstance().getAccountById(sourceAccountId));

        // data-sync policy
        config.setReadDataThroughput(dataSyncPolicy.readDataThroughput());
        // From here on, values not read from the policy are fixed: checksums are off, the
        // throughput time check is -1, and full sync and upstream are false at node level.
        // Per-directory full sync is still taken from each source directory above.
        config.setCheckSumConfig(null);
        config.setLocalCheckSum(false);
        config.setMultiReaders(dataSyncPolicy.multiReaders());
        config.setNumberOfReaders(dataSyncPolicy.numberOfReaders());
        config.setDataBlocksSize(dataSyncPolicy.dataBlockSize());
        config.setMaxQueueSize(dataSyncPolicy.maxQueueSize());
        config.setThroughputTimeCheck(- 1L);  // by default
        config.setFullSync(false);
        config.setUpstream(false);

        // metrics
        MetricsInfo metricsInfo = new MetricsInfo();
        Map<String, String> contextAttributes = new HashMap<>();
        // These attributes tie this node's metrics to both the whole sync and the exact
        // source/destination path, whose id and name come from the two account ids.
        contextAttributes.put("data-sync.id", dataSync.getId());
        contextAttributes.put("data-sync.name", dataSync.getName());
        contextAttributes.put("task.id", dataSync.getPathId(sourceAccountId, destinationAccountId));
        contextAttributes.put("task.name", dataSync.getPathName(sourceAccountId, destinationAccountId));
        metricsInfo.setContextAttributes(contextAttributes);
        config.setMetricsInfo(metricsInfo);

        return config;
    }


    /**
     * Only the destination directory is taken from the sync. Retention is always the string "7".
     */
    public static SyncLogsRepositoryConfiguration translateRepository(DataSync dataSync) {
        SyncLogsRepositoryConfiguration config = new SyncLogsRepositoryConfiguration();
        config.setRepositoryDiretory(dataSync.getDestinationDirectory());
        config.setTimeToKeep("7");
        return config;
    }
}
