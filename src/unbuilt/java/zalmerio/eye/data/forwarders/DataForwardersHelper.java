/*
 * Decides, for a log id, whether to queue data forwarding jobs and adds them to
 * ZalmeRioJobsManager. addDataForwardingJob is the entry point: it expands internal listener logs
 * into their member logs and feeds each one back through itself. Other logs take the legacy
 * single-job path and, when the extended.data.forwarders.enabled property is true, also the
 * extended path, which can queue several jobs for one log. Both paths read the same CPU limit
 * properties, apply the job level the same way, and log job creation failures rather than throwing
 * them.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.jobs.ZalmeRioExtendedLogDataForwardingMultiJobBuilder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataForwardingJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;

public class DataForwardersHelper {
    protected static final Logger log = Logger.getLogger(DataForwardersHelper.class);


    /**
     * A log id counts as an internal listener log when it starts with "*internal" and contains
     * "listener". Such ids skip the extended path here because the listener branch below recurses
     * for each member log, and each member then gets its own extended check.
     */
    public static void addDataForwardingJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority) {
        boolean useNewExtendedForwarders = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("extended.data.forwarders.enabled", false);
        // With the extended flag on, a non-listener log gets an extended job set and, unless the
        // legacy checks below return early, a legacy job as well; the two paths do not exclude
        // each other.
        if (useNewExtendedForwarders && !(lbmId.startsWith("*internal") && lbmId.contains("listener"))) {
            addDataForwardingJobNew(collectionJob, lbmId, user, jobLevel, jobPriority);
        }

        if (lbmId.startsWith("*internal") && lbmId.contains("listener")) {
            // The property defaults to true, so listener expansion stays on unless it is
            // explicitly set to false.
            boolean doAddJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding", true);
            if (!doAddJob) {
                return;
            }
            ListenersManager listenersManager = ListenersManager.getInstance();
            ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
            if (listenerAccountLogInfo != null) {
                String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
                if (listenerAccountInfoId != null) {
                    HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
                    if (listenerLogs != null) {
                        Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
                        Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
                        while (it.hasNext()) {
                            ListenerLogInfo listenerLogInfo = it.next();
                            String listenerLbmId = listenerLogInfo.getLogId();
                            // Recursing through the entry point rather than calling
                            // addDataForwardingJob0 makes each member log pass through the same
                            // flag, policy and forwarder checks.
                            DataForwardersHelper.addDataForwardingJob(collectionJob, listenerLbmId, user, jobLevel, jobPriority);
                        }
                    }
                }
            }
            // The listener log never gets a job of its own; only its member logs can.
            return;
        }

        // The legacy path skips the job only when a policy id is known and the policy is missing
        // or has no forwarders. An unknown log, or one with no policy id, still falls through and
        // gets a job.
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        if (logInfo != null) {
            String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
            if (logCollectionPolicyId != null) {
                LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
                if (logCollectionPolicy == null) {
                    return;
                }

                DataForwarderWrapper[] dataForwarderWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
                if (dataForwarderWrappers == null || dataForwarderWrappers.length == 0) {
                    return;
                }
            }
        }


        addDataForwardingJob0(collectionJob, lbmId, user, jobLevel, jobPriority);

    }

    protected static void addDataForwardingJob0(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority) {
        ZalmeRioDataForwardingJobBuilder dataForwardingJobBuilder = new ZalmeRioDataForwardingJobBuilder();
        dataForwardingJobBuilder.setLogId(lbmId);
        dataForwardingJobBuilder.setUser(user);

        // The limit comes from "cpuLimit", falls back to "linearRecords.cpuLimit", and stays -1
        // when neither is set. A "cpuLimit" explicitly set to -1 triggers the same fallback.
        double cpuLimit = Configuration
                .getInstance()
                .getPropertiesManager()
                .getPropertyAsDouble("cpuLimit", -1);

        if (cpuLimit == -1) {
            cpuLimit = Configuration
                    .getInstance()
                    .getPropertiesManager()
                    .getPropertyAsDouble("linearRecords.cpuLimit", -1);
        }
        dataForwardingJobBuilder.setCpuLimit(cpuLimit);
        try {
            ZalmeRioQueueJob dataForwardingJob = dataForwardingJobBuilder.createZalmeRioQueueJob();
            int defaultJobLevel = jobLevel;
            // A jobLevel of zero or less keeps whatever level the builder gave the job.
            if (defaultJobLevel > 0) {
                dataForwardingJob.setJobLevel(defaultJobLevel);
            }


            ZalmeRioJobsManager.getInstance().addJob(dataForwardingJob);
        } catch (Exception e) {
            // Failures in building or queuing the job are logged here and not rethrown, so the
            // caller cannot tell whether a job was added.
            log.error("Failed to add data forwarding job for log " + lbmId, e);
        }
    }

    /**
     * Unlike the legacy path, this path queues jobs only when it finds at least one forwarder for
     * the log; a log without log info or a policy gets nothing unless the extended manager lists
     * forwarders for it.
     */
    public static void addDataForwardingJobNew(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority) {

        if (lbmId.startsWith("*internal") && lbmId.contains("listener")) {
            boolean doAddJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding", true);
            if (!doAddJob) {
                return;
            }
            ListenersManager listenersManager = ListenersManager.getInstance();
            ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
            if (listenerAccountLogInfo != null) {
                String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
                if (listenerAccountInfoId != null) {
                    HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
                    if (listenerLogs != null) {
                        Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
                        Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
                        while (it.hasNext()) {
                            ListenerLogInfo listenerLogInfo = it.next();
                            String listenerLbmId = listenerLogInfo.getLogId();
                            // Listener members go back to addDataForwardingJob, not to this
                            // method, so with the extended flag on they take both the extended and
                            // the legacy path.
                            DataForwardersHelper.addDataForwardingJob(collectionJob, listenerLbmId, user, jobLevel, jobPriority);
                        }
                    }
                }
            }
            return;
        }

        // Set to true if the log's collection policy has any legacy forwarder wrapper, or if the
        // extended manager lists any extended forwarder for this log id; either one is enough.
        boolean hasForwarders = false;
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        if (logInfo != null) {
            String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
            if (logCollectionPolicyId != null) {
                LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
                LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId);
                if (logCollectionPolicy != null) {
                    DataForwarderWrapper[] dataForwarderWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
                    if (ArrayUtils.isNotEmpty(dataForwarderWrappers)) {
                        hasForwarders = true;
                    }
                }
            }
        }

        // extended data forwarders

        ExtendedDataForwarderManager extendedDataForwarderManager = ExtendedDataForwarderManager.getInstance();


        Collection<ExtendedDataForwarder> extendedForwardersById = extendedDataForwarderManager.getExtendedForwardersByLogId(lbmId);
        // The returned collection is used without a null check, so the manager must return an
        // empty collection for a log that has no extended forwarders.
        hasForwarders |= !extendedForwardersById.isEmpty();

        if (!hasForwarders) {
            return;
        }

        addDataForwardingJob0New(collectionJob, lbmId, user, jobLevel, jobPriority);
    }

    protected static void addDataForwardingJob0New(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority) {
        ZalmeRioExtendedLogDataForwardingMultiJobBuilder extendedDataForwardingMultiJobBuilder = new ZalmeRioExtendedLogDataForwardingMultiJobBuilder();
        extendedDataForwardingMultiJobBuilder.setLogId(lbmId);
        extendedDataForwardingMultiJobBuilder.setUser(user);

        double cpuLimit = Configuration
                .getInstance()
                .getPropertiesManager()
                .getPropertyAsDouble("cpuLimit", -1);

        if (cpuLimit == -1) {
            cpuLimit = Configuration
                    .getInstance()
                    .getPropertiesManager()
                    .getPropertyAsDouble("linearRecords.cpuLimit", -1);
        }

        extendedDataForwardingMultiJobBuilder.setCpuLimit(cpuLimit);
        try {
            // The builder can return several jobs for one log; a null or empty list means nothing
            // is queued.
            ArrayList<ZalmeRioQueueJob> forwardersJobs = extendedDataForwardingMultiJobBuilder.createForwardersJobs();
            if (forwardersJobs == null || forwardersJobs.isEmpty()) {
                return;
            }
            int defaultJobLevel = jobLevel;
            for (ZalmeRioQueueJob forwardersJob : forwardersJobs) {
                // Null entries are skipped, and the level is overridden only when jobLevel is
                // positive, matching the legacy path.
                if (forwardersJob != null && defaultJobLevel > 0) {
                    forwardersJob.setJobLevel(defaultJobLevel);
                }
                if (forwardersJob != null) {
                    ZalmeRioJobsManager.getInstance().addJob(forwardersJob);
                }
            }
        } catch (Exception e) {
            log.error("Failed to add data forwarding job for log " + lbmId, e);
        }
    }
}
