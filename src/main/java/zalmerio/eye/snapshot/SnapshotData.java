/*
 * Keeps one SnapshotLog per log id for a snapshot, held in both an ordered list and a map keyed by
 * log id, and makes changes to both while holding the map's lock. init loads log directories that
 * already exist under baseDir/data/logs, skipping ones the user context may not see unless
 * overrides are allowed. The addSnapshotLog methods create logs on demand and append records or
 * text, removeFromSnapshot maps references back to a log, and flush writes each log. getLogView
 * turns the logs into one browsing manager: either the single log's own, or a temporary merged
 * one. Snapshot.createSnapshotData sets the base directory, owner, context and override flag
 * before calling init.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.site.UserContext;

public class SnapshotData {
    protected Logger log = Logger.getLogger(getClass());
    protected File baseDir = null;
    protected Snapshot snap = null;
    /**
     * Keeps insertion order: getLogView builds managers in this order, and removeFromSnapshot
     * falls back to its first element. Each log added here is also put into snapshotLogsMap under
     * its log id, and that map doubles as the lock for both.
     */
    protected ArrayList snapshotLogs = new ArrayList();
    protected HashMap snapshotLogsMap = new HashMap();
    protected UserContext userContext = null;
    protected boolean overridePermissions = false;

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Returns quietly when the base directory or data/logs is missing. Each entry becomes a
     * SnapshotLog named after it. With no user context, every entry is loaded; otherwise only
     * entries whose module member is visible, or all entries when both override flags are set. An
     * exception from a member lookup or from a log's init propagates and leaves later entries
     * unloaded.
     */
    public void init() throws Exception {
        if ((baseDir == null) || (!baseDir.exists())) {
            return;
        }
        File logsDir = new File(baseDir, "data/logs").getAbsoluteFile();
        if (logsDir.exists() == false) {
            return;
        }
        File[] files = logsDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                ModuleMember mm = null;
                if (userContext != null) {
                    String lbmId = extractLogIdFromFileName(file.getPath());
                    if (lbmId != null) {
                        mm = SiteManagment.getInstance().getModuleMember(lbmId);
                    }

                    // Logs with no known module member are loaded only when permissions are overridden
                    if ((overridePermissions && Snapshot.allowOverridePermissions) ||
                            (mm != null && userContext.isModuleMemberVisible(mm.getId()))) {
                        initSnapshotLog(file);
                    }

                } else {
                    initSnapshotLog(file);
                }
            }
        }
    }

    /**
     * The entry name becomes the log id. The log initialises outside the lock and is then
     * registered in both collections together.
     */
    protected void initSnapshotLog(File snapDir) throws Exception {
        String logId = snapDir.getName();
        SnapshotLog snapLog = new SnapshotLog();
        snapLog.setBaseDir(getBaseDir());
        snapLog.setLogId(logId);
        snapLog.init();

        synchronized (snapshotLogsMap) {
            snapshotLogsMap.put(snapLog.getLogId(), snapLog);
            snapshotLogs.add(snapLog);
        }
    }

    /**
     * Dispatches by type: null is ignored, records and strings go to their overloads, and anything
     * else throws. A list is walked item by item, with flushing requested only on the last item,
     * so a three-item list with doflush true passes false, false, true. Nested lists pass down the
     * flag they receive in the same way.
     */
    protected void addSnapshotLog(LogBrowsingManager lbm, Object obj, boolean doflush) throws Exception {
        if (obj == null) {
            return;
        }
        if (obj instanceof zalmerio.eye.data.Record) {
            addSnapshotLog(lbm, (zalmerio.eye.data.Record) obj, doflush);
        } else if (obj instanceof List) {
            List list = (List) obj;
            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                addSnapshotLog(lbm, object, doflush && (i == (list.size() - 1)));
            }
        } else if (obj instanceof String) {
            addSnapshotLog(lbm, obj.toString(), doflush);
        } else {
            throw new UnsupportedOperationException("addSnapshotLog - Unsupported type " + obj.getClass());
        }
    }

    /**
     * Records with no original data are skipped. For a merged manager, the record is routed to the
     * child whose id equals the record's source id. If there is no source id or no child matches,
     * the manager is still merged and the call throws, since data is kept per log.
     */
    public void addSnapshotLog(LogBrowsingManager lbm, zalmerio.eye.data.Record rec, boolean doFlush) throws Exception {
        if ((rec == null) || (rec.getOriginalData() == null)) {
            return;
        }
        rec.getOriginalData();

        if (lbm instanceof MergedLogBrowserManager) {
            MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) lbm;
            String sourceId = rec.getSourceID();
            if ((sourceId != null) && (sourceId.length() > 0)) {
                LogBrowsingManager[] lbms = mergeLbm.getLogBrowsers();
                if (lbms != null) {
                    for (int i = 0; i < lbms.length; i++) {
                        LogBrowsingManager logBrowsingManager = lbms[i];
                        if (logBrowsingManager.getId().equals(sourceId)) {
                            lbm = logBrowsingManager;
                            break;
                        }
                    }
                }
            }
        }
        if (lbm instanceof MergedLogBrowserManager) {
            throw new IllegalArgumentException("Cann't add data for merge log " + lbm.getId());
        }
        // Lookup, creation and append happen under one lock, so two concurrent adds for the same
        // log cannot create two SnapshotLogs.
        synchronized (snapshotLogsMap) {
            SnapshotLog snapLog = getSnapshotLog(lbm, true);
            if (snapLog != null) {
                snapLog.addData(rec);
                if (doFlush) {
                    snapLog.flush();
                }
            }
        }
    }

    /**
     * Null or empty text is ignored. Strings are not routed through merged managers the way
     * records are, so they go to the log keyed by lbm's own id.
     */
    protected void addSnapshotLog(LogBrowsingManager lbm, String data, boolean doFlush) throws Exception {
        if (data == null || data.length() == 0) {
            return;
        }
        synchronized (snapshotLogsMap) {
            SnapshotLog snapLog = getSnapshotLog(lbm, true);
            if (snapLog != null) {
                snapLog.addData(data);
                if (doFlush) {
                    snapLog.flush();
                }
            }
        }
    }

    /**
     * Callers must hold the snapshotLogsMap lock, because creation puts the new log into both
     * collections without locking. Returns null when the id is unknown and create is false.
     */
    protected SnapshotLog getSnapshotLog(LogBrowsingManager lbm, boolean create) throws Exception {
        SnapshotLog snapLog = (SnapshotLog) snapshotLogsMap.get(lbm.getId());
        if ((snapLog == null) && create) {
            snapLog = createSnapshotLog(lbm);
            if (snapLog != null) {
                snapshotLogsMap.put(snapLog.getLogId(), snapLog);
                snapshotLogs.add(snapLog);
            }
        }
        return snapLog;
    }

    /**
     * refs must not be null. A multi-log reference is replaced by its first inner reference and
     * id. That id, the id of a snapshot view manager, is turned into a snapshot log id by
     * getSnapLbmId. Each touched log is recorded once in a local map, so with doFlush true a log
     * hit by several references is flushed a single time after all removals.
     */
    public void removeFromSnapshot(DataReference[] refs, boolean doFlush) throws Exception {
        HashMap map = new HashMap();
        for (int i = 0; i < refs.length; i++) {
            DataReference ref = refs[i];
            String id = null;
            if (ref instanceof MultiLogBrowingDataReference) {
                MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
                if (multiRef.getDataReferenceCount() > 0) {
                    ref = multiRef.getDataReferenceAt(0);
                    id = multiRef.getIDAt(0);
                } else if (multiRef.getDataReferenceCount() > 0) {
                    ref = multiRef.getDataReferenceAt(0);
                    id = multiRef.getIDAt(0);
                }
            }

            if ((id != null) && (id.length() > 0)) {
                id = this.getSnapLbmId(id);
            }

            synchronized (snapshotLogsMap) {
                SnapshotLog snapLog = null;
                if ((id != null) && (id.length() > 0)) {
                    snapLog = (SnapshotLog) snapshotLogsMap.get(id);
                } else if (snapshotLogs.size() > 0) {
                    snapLog = (SnapshotLog) snapshotLogs.get(0);
                }
                if (snapLog != null) {
                    snapLog.removeData(ref);
                    // Keying by the log's own id deduplicates logs for the later flush.
                    id = snapLog.getLogId();
                    if (!map.containsKey(id)) {
                        map.put(id, snapLog);
                    }
                }
            }
        }

        if (doFlush) {
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext()) {
                SnapshotLog snapLog = (SnapshotLog) iterator.next();
                snapLog.flush();
            }
        }
    }

    /**
     * Takes the id from the manager and hands the manager to saveConf before the log is
     * registered, so an exception there leaves both collections unchanged.
     */
    protected SnapshotLog createSnapshotLog(LogBrowsingManager lbm) throws Exception {
        SnapshotLog result = new SnapshotLog();
        result.setLogId(lbm.getId());
        result.setBaseDir(this.getBaseDir());
        result.saveConf(lbm);
        return result;
    }

    /**
     * Flushes in list order under the lock; the first exception stops the remaining logs.
     */
    public void flush() throws Exception {
        synchronized (snapshotLogsMap) {
            for (int i = 0; i < snapshotLogs.size(); i++) {
                SnapshotLog snpLog = (SnapshotLog) snapshotLogs.get(i);
                snpLog.flush();
            }
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Returns null when there are no logs. With exactly one log, that log's own manager is
     * returned under the snapshot's name, or null if creating it fails. With several, each log's
     * manager is created, with failures logged and skipped. A builder then merges them under the
     * id "SnapshotMerge_" plus the snapshot id, or plus the current time in milliseconds when
     * there is no owner. Merge errors are printed and yield null.
     */
    public LogBrowsingManager getLogView() {
        synchronized (snapshotLogsMap) {
            if (snapshotLogs.size() == 1) {
                SnapshotLog snapLog = (SnapshotLog) snapshotLogs.get(0);
                try {
                    LogBrowsingManager lbm = snapLog.createSnapLbm();
                    if (snap != null) {
                        lbm.setName(snap.getName());
                    }
                    return lbm;
                } catch (Exception e) {
                    log.error("Failed to create snap log " + (snap == null ? "" : snap.getId()));
                    return null;
                }
            } else if (snapshotLogs.size() > 0) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < snapshotLogs.size(); i++) {
                    SnapshotLog snspLog = (SnapshotLog) snapshotLogs.get(i);
                    LogBrowsingManager snapLbm = null;
                    try {
                        snapLbm = snspLog.createSnapLbm();
                        if (snapLbm != null) {
                            list.add(snapLbm);
                        }
                    } catch (Exception e) {
                        log.error("Failed to create snap log " + (snap == null ? "" : snap.getId()));
                    }
                }
                LogBrowsingManager[] lbms = (LogBrowsingManager[]) list.toArray(new LogBrowsingManager[list.size()]);
                MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
                if (snap != null) {
                    builder.setID("SnapshotMerge_" + snap.getId());
                    builder.setName(snap.getName());
                } else {
                    builder.setID("SnapshotMerge_" + System.currentTimeMillis());
                    builder.setName("Snapshot Merge");
                }
                builder.setExternalLbms(lbms);
                try {
                    builder.updateBuilder();
                    MergedLogBrowserManager lbm = builder.getMergeLogBrowser();
                    if (lbm == null) {
                        return null;
                    }

                    // When automatic mask detection supplies merge indexing, it and the record
                    // mask are applied, and columns are mapped one to one. With four descriptors,
                    // both phy and vi become {0, 1, 2, 3}, so each physical column shows at the
                    // same visible position.
                    BuildersColumnsInfo automaticInfo = builder.initAutomaticMergeRecordMask();
                    if ((automaticInfo != null) && (automaticInfo.getMergeIndexing() != null)) {
                        MergeIndexing indexing = automaticInfo.getMergeIndexing();
                        MergeAdminHelper.setMergeIndexing(lbm, indexing);
                        lbm.setRecordMask(automaticInfo.getRecordMask());
                        MergeCustomizationManager mcum = (MergeCustomizationManager) lbm.getCustomizationManager();
                        int[] phy = new int[indexing.getDescriptorCount()];
                        int[] vi = new int[indexing.getDescriptorCount()];
                        for (int t = 0; t < vi.length; t++) {
                            phy[t] = t;
                            vi[t] = t;
                        }
                        mcum.setCustomizationColumns(phy, vi);
                    }
                    // The merged view is marked temporary and kept out of dashboards, indexing and
                    // statistics. Its charset comes from the first child manager.
                    lbm.setUseInDashboard(false);
                    lbm.setUseInDashboardTask(false);
                    lbm.setUseIndexing(false);
                    lbm.setComputeStatistics(false);
                    lbm.setTemporary(true);
                    lbm.setCharset(lbms[0].getCharset());
                    return lbm;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public Snapshot getSnap() {
        return snap;
    }

    public void setSnap(Snapshot snap) {
        this.snap = snap;
    }

    /**
     * Compares the id case-insensitively with each log's current view manager, skipping logs that
     * have none, and returns the matching log's id. With no match it returns "".
     */
    protected String getSnapLbmId(String id) {
        String result = "";
        for (int i = 0; i < snapshotLogs.size(); i++) {
            SnapshotLog snpLog = (SnapshotLog) snapshotLogs.get(i);
            if (
                    snpLog != null && snpLog.getSnapLbm() != null) {
                if (snpLog.getSnapLbm().getId().equalsIgnoreCase(id)) {
                    return snpLog.getLogId();
                }
            }
        }
        return result;
    }

    /**
     * Copies the list under the lock and disposes each log outside it, so slow disposals do not
     * block other users of the lock. The logs stay registered afterwards.
     */
    public void dispose() {
        ArrayList list = null;
        synchronized (snapshotLogsMap) {
            list = (ArrayList) snapshotLogs.clone();
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                SnapshotLog snapLog = (SnapshotLog) list.get(i);
                if (snapLog != null) {
                    snapLog.dispose();
                }
            }
        }
    }

    /**
     * Same extraction as in Snapshot: the text after the last backslash, else after the last
     * slash, or null if no separator is found past index 0.
     */
    protected String extractLogIdFromFileName(String name) {
        String result = null;
        if (
                name != null && name.length() > 0) {
            int index = name.lastIndexOf("\\");
            if (index < 0) {
                index = name.lastIndexOf("/");
            }
            if (index > 0) {
                result = name.substring(index + 1, name.length());
            }
        }
        return result;
    }

    public int getNumberOfLogs() {
        if (
                snapshotLogs == null || snapshotLogs.isEmpty()) {
            return 0;
        }
        return snapshotLogs.size();
    }

    public boolean isOverridePermissions() {
        return overridePermissions;
    }

    public void setOverridePermissions(boolean overridePermissions) {
        this.overridePermissions = overridePermissions;
    }

}
