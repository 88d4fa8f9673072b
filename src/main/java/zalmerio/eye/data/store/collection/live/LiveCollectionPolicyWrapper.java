/*
 * Tracks which logs, keyed by lbm id, are being watched live for one collection policy, and turns
 * them into live collection jobs. addLiveLog registers a log or refreshes its timestamp. isLive
 * drops entries left untouched longer than maxTimeToKeepUntouchedLiveLog. createCollectionJob
 * checks system health, asks updateLiveLogs for the ids that are still live and not of an ignored
 * type, and runs a LogCollectionPolicyJob with user priority and the live flag. After stop sets
 * cancel, createCollectionJob does nothing.
 */
package zalmerio.eye.data.store.collection.live;

import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.StringUtil;

public class LiveCollectionPolicyWrapper {

    protected Logger log = Logger.getLogger(getClass());

    protected String logCollectionPolicyId = null;

    protected String globalCollectionPolicyId = null;

    protected long executionInterval = -1;

    protected long lastExecution = -1;

    /**
     * Changed under this object's lock by addLiveLog and removeLbmId.
     */
    protected HashMap<String, LiveLogWrapper> liveLogs = new HashMap<String, LiveLogWrapper>();

    protected boolean cancel;

    protected boolean ignoreJobs = false;

    /**
     * Filled on the first updateLiveLogs call from the comma-separated configuration value,
     * "LISTENER_LOG_TYPE" by default. The pieces are kept exactly as split, without trimming.
     */
    protected Set<String> ignoreLogTypes = null;

    /**
     * In milliseconds, 5,000 by default.
     */
    protected long maxTimeToKeepUntouchedLiveLog = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
            "data.store.collection.live.maxTimeToKeepUntouchedLiveLog", 5 * 1000);

    public LiveCollectionPolicyWrapper(String logCollectionPolicyId) {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }

    public synchronized void addLiveLog(String lbmId) {
        LiveLogWrapper liveLogWrapper = liveLogs.get(lbmId);
        if (liveLogWrapper == null) {
            liveLogWrapper = new LiveLogWrapper(lbmId);
            liveLogs.put(lbmId, liveLogWrapper);
        }
        // Each call restarts the timeout, so callers must repeat it within
        // maxTimeToKeepUntouchedLiveLog to keep the log live.
        liveLogWrapper.setLastUpdate(System.currentTimeMillis());

    }

    public synchronized void removeLbmId(String lbmId) {
        liveLogs.remove(lbmId);
    }

    public synchronized boolean hasLiveLogs() {
        return liveLogs.size() > 0;
    }

    public boolean isLive(String lbmId) {
        LiveLogWrapper liveLogWrapper = liveLogs.get(lbmId);

        if (liveLogWrapper != null) {
            long curr = System.currentTimeMillis();
            long lastLiveUpdate = liveLogWrapper.getLastUpdate();
            // With the default 5,000 and a last update at 10,000, the log is still live at 15,000
            // but is removed at 15,001, since 5,001 > 5,000.
            if ((curr - lastLiveUpdate) > maxTimeToKeepUntouchedLiveLog) {
                // the log is not live anymore you need to remove it from the
                // live log list
                removeLbmId(lbmId);
                return false;
            }
            return true;
        }

        return false;
    }

    protected void stop() {
        cancel = true;
        liveLogs = null;
    }

    public void createCollectionJob() {
        if (!cancel) {

            // Specific health keys are consulted only when overall collection health is not OK. If
            // their combined data reports failure, no job is created this round.
            if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK()) {
                // check the disk space, collections and this policy's health entries
                String[] keys = new String[] { "monitor_diskspace", "collections",
                        "collection_policy_" + logCollectionPolicyId };
                SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys);
                if (data.isStatusFail()) {
                    // we should wait until this issue is resolved to create more
                    // jobs
                    return;
                }
            }

            List<String> currLbmIds = updateLiveLogs();

            // updateLiveLogs runs even when jobs are ignored, so stale entries are still pruned.
            if (currLbmIds.size() > 0 && !isIgnoreJobs()) {

                LogCollectionPolicyJob logCollectionPolicyJob = new LogCollectionPolicyJob();
                logCollectionPolicyJob.setLogCollectionPolicyId(logCollectionPolicyId);
                logCollectionPolicyJob.setLbmIds(currLbmIds);
                logCollectionPolicyJob.setUserPriority(true);
                logCollectionPolicyJob.setLive(true);

                logCollectionPolicyJob.execute();
                return;
            }

        }

    }

    public List<String> updateLiveLogs() {

        List<String> currLbmIds = null;
        synchronized (this) {
            // The ids are snapshotted under the lock because isLive may remove entries from the
            // map during the loop below.
            currLbmIds = new ArrayList<String>(liveLogs.keySet());
        }

        if (ignoreLogTypes == null) {
            ignoreLogTypes = new HashSet<String>();
            String ignoreLogTypesStr = Configuration.getInstance().getPropertiesManager().getProperty(
                    "data.store.collection.live.ignoreLogTypes", "LISTENER_LOG_TYPE");

            if (StringUtil.isNotEmpty(ignoreLogTypesStr)) {
                String[] arr = ignoreLogTypesStr.split(",");
                Collections.addAll(ignoreLogTypes, arr);
            }

        }

        LogsManager logsMgr = LogsManager.getInstance();

        List<String> result = new ArrayList<String>();

        // Walking backwards puts result in the reverse order of the snapshot. HashMap order is
        // unspecified in any case.
        for (int i = currLbmIds.size() - 1; i >= 0; --i) {
            String lbmId = currLbmIds.get(i);

            if (isLive(lbmId)) {
                LogInfo logInfo = logsMgr.getLogInfo(lbmId);

                // Logs unknown to LogsManager, or with a null type, are still included.
                if (logInfo != null) {
                    String lbmType = logInfo.getLbmType();
                    if (lbmType != null && ignoreLogTypes.contains(lbmType)) {
                        continue;
                    }
                }

                result.add(lbmId);
            }
        }

        return result;
    }

    /**
     * lastUpdate is -1 until set, and addLiveLog sets it right after creating the wrapper.
     */
    static class LiveLogWrapper {
        String lbmId;

        long lastUpdate = -1;

        public LiveLogWrapper(String lbmId) {
            this.lbmId = lbmId;
        }

        public String getLbmId() {
            return lbmId;
        }

        public void setLbmId(String lbmId) {
            this.lbmId = lbmId;
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

    }

    /**
     * The first run is always allowed. After that it is allowed only when the interval is positive
     * and has fully elapsed. For example, an interval of 60,000 with the last run at 100,000
     * allows a run at 160,000 but not at 159,999. An interval of 0 or less never allows a second
     * run.
     */
    protected boolean shouldRun(long curr) {
        if (lastExecution == -1) {
            return true;
        }

        if (executionInterval > 0) {
            long interval = (curr - lastExecution);

            if (interval >= executionInterval) {
                return true;
            }

        }

        return false;
    }

    public String getLogCollectionPolicyId() {
        return logCollectionPolicyId;
    }

    public void setLogCollectionPolicyId(String logCollectionPolicyId) {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }

    public long getExecutionInterval() {
        return executionInterval;
    }

    public void setExecutionInterval(long executionInterval) {
        this.executionInterval = executionInterval;
    }

    public long getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(long lastExecution) {
        this.lastExecution = lastExecution;
    }

    public boolean isIgnoreJobs() {
        return ignoreJobs;
    }

    public void setIgnoreJobs(boolean ignoreJobs) {
        this.ignoreJobs = ignoreJobs;
    }

    public String getGlobalCollectionPolicyId() {
        return globalCollectionPolicyId;
    }

    public void setGlobalCollectionPolicyId(String globalCollectionPolicyId) {
        this.globalCollectionPolicyId = globalCollectionPolicyId;
    }

}
