/*
 * Evaluates disk-space health for monitored locations and raises disk-space alerts and positive
 * (recovery) alerts. The updateData overloads measure each location's file store against a
 * threshold set chosen by group type, and record severity and status in a disk store record held
 * by the multi-data container. On the master, updateFileCollectionData also adds capacity records
 * for collection policies into dataVolumeMap, which updateCollectionData rebuilds on each pass and
 * hands to the aggregate data object. checkForMonitor groups the collected records by root path
 * and raises one alert per path from the highest severity, then checks each data volume on its
 * own. sharedMap caches file stores by absolute path, so locations on the same path are measured
 * once per pass.
 */
package zalmerio.eye.system.monitor;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.util.io.ZalmeRioFileStore;
import zalmerio.eye.util.io.ZalmeRioFileSystem;

/**
 * Disk-space variant of the IO monitor; the parent drives the update passes and this class
 * supplies the measuring and alerting.
 */
public class ZalmeRioSystemHealthDiskMonitor extends ZalmeRioSystemHealthZalmeRioIOMonitor {
    /**
     * Collection-policy capacity records keyed by record key; null until updateCollectionData
     * first runs, and updateFileCollectionData adds to it only when it is non-null.
     */
    protected HashMap<String, SystemHealthRepositoryDiskStoreData> dataVolumeMap = null;

    @Override
    public void init() {
        super.init();
        if (config != null) {
        }
    }

    @Override
    protected SystemHealthRepositoryData createData() {
        // The aggregate data object is always the disk-space type; checkForMonitor,
        // updateCollectionData and updateFileCollectionData cast this.data to it, so those casts
        // rely on this override.
        return new SystemHealthRepositoryDiskSpaceData(getKey());
    }

    @Override
    protected void checkForMonitor(ArrayList<SystemHealthRepositoryData> resultslist) {
        boolean isMaster = Configuration.getInstance().isMaster();

        // Root path to disk store records on that path, so several locations sharing a disk
        // produce a single alert decision instead of one each.
        HashMap<String, List<SystemHealthRepositoryData>> map = new HashMap<>();

        checkForMonitor(isMaster,resultslist, map);

        // One alert or positive-alert decision per root path, built from every record grouped
        // under it.
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String path = iterator.next();
            List<SystemHealthRepositoryData> list= map.get(path);
            checkForMonitor(list, path);
        }

        // Data volumes are checked after the path groups, each with its own key, template and
        // fields.
        SystemHealthRepositoryDiskSpaceData diskData = (SystemHealthRepositoryDiskSpaceData)data;

        SystemHealthRepositoryDiskStoreData[] dataVolumes = diskData.getAllDataVolume();
        for(int i=0; i< dataVolumes.length;i++){

            SystemHealthRepositoryDiskStoreData systemHealthRepositoryDiskStoreData = dataVolumes[i];

            checkForDataVolumeMonitor(systemHealthRepositoryDiskStoreData);

        }

    }

    /**
     * Recursively flattens nested multi-data containers, collecting only disk store records that
     * have a root path into the map.
     */
    protected void checkForMonitor(boolean isMaster, List<SystemHealthRepositoryData> resultslist, Map<String, List<SystemHealthRepositoryData>>  map) {
        for(int i=0; i< resultslist.size();i++){
            SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);
            // The unbraced condition guards the whole if/else below: on a non-master node a
            // record, including a multi-data container and everything inside it, is skipped unless
            // isRepositoryDataPerInstance accepts it.
            if(isMaster || isRepositoryDataPerInstance(systemHealthRepositoryData))
            if(systemHealthRepositoryData instanceof SystemHealthRepositoryMultiData) {
                SystemHealthRepositoryMultiData multiData = (SystemHealthRepositoryMultiData)systemHealthRepositoryData;

                List<SystemHealthRepositoryData> list = multiData.getAllDataAsList();
                checkForMonitor(isMaster,list, map);
            }else  if(systemHealthRepositoryData instanceof SystemHealthRepositoryDiskStoreData){
                SystemHealthRepositoryDiskStoreData diskData = (SystemHealthRepositoryDiskStoreData)systemHealthRepositoryData;
                // Records whose root path is null join no group and so never contribute to a path
                // alert; two records under one disk with the same root path share one list.
                String path = diskData.getRootPath(true);
                if(path != null) {
                    List<SystemHealthRepositoryData> list = map.get(path);
                    if(list == null){
                        list = new ArrayList<>();
                        map.put(path, list);
                    }
                    list.add(diskData);
                }
            }
        }
    }

    /**
     * Picks the highest severity among the path's records, then sends at most one alert or one
     * positive alert for that path.
     */
    protected void checkForMonitor(List<SystemHealthRepositoryData> resultslist, String path) {
        boolean isMaster = Configuration.getInstance().isMaster();

        // Starting at -1 means an empty list, or one where this node may count no record, leaves
        // severity -1 when it reaches isSeverityAlert and isSeverityPositiveAlert.
        int severity = -1;
        for(int i=0; i< resultslist.size();i++){
            SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);

            // Only records this node may report raise the maximum; the same master or per-instance
            // rule used when grouping.
            if(severity < systemHealthRepositoryData.getSeverity() && (isMaster || isRepositoryDataPerInstance(systemHealthRepositoryData))){
                severity = systemHealthRepositoryData.getSeverity();
            }
        }
        SystemHealthRepositoryDiskStoreData storeData = null;
        // TERRIBLE severity switches to the "Critical"-prefixed template, the configured policy
        // and a key with "_critical"; any lower severity uses the plain template and
        // defaultSystemAlertsPolicy.
        String templateId = severity == SystemHealthStatus.TERRIBLE_SEVERITY?"Critical" + config.getAlertTemplateId():config.getAlertTemplateId();
        String policyId = severity == SystemHealthStatus.TERRIBLE_SEVERITY?config.getAlertPolicyId():"defaultSystemAlertsPolicy";
        // For a machine key M and path P, TERRIBLE gives M + "_critical_" + P' and anything else
        // gives M + "_" + P', where P' is P after replaceKeySpecialChars, so critical and
        // non-critical alerts on one path carry different keys.
        String key = getMachineKey() + (severity == SystemHealthStatus.TERRIBLE_SEVERITY?"_critical":"") + "_" + SystemHealthHelper.replaceKeySpecialChars(path);
        boolean isFailed = isSeverityAlert(severity);

        if(isFailed) {
            // The alerts manager decides from type, key and policy whether this alert goes out
            // now; if it declines, nothing is built.
            if (SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, policyId)) {

                StringBuffer message = new StringBuffer();
                message.append("Disk Space alert monitor on path " + path + ":\n<br>");

                for(int i=0; i< resultslist.size();i++){
                    SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);
                    // Only records at or above the alert severity are listed; storeData ends as
                    // the last such record, and its file store supplies the usage figures below.
                    if(systemHealthRepositoryData.getSeverity() >= getSeverityAlert()) {
                        // The cast holds because the grouping step puts only disk store records
                        // into each list.
                        storeData = (SystemHealthRepositoryDiskStoreData) systemHealthRepositoryData;
                        message.append(systemHealthRepositoryData.getAlertDescription());
                        message.append("\n<br>");
                    }
                }

                SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, policyId, templateId, 2, "SYSTEM_HEALTH", message.toString());

                HashMap<String, Object> extraData = new HashMap<String, Object>();

                extraData.put("ALERT_SUBJECT", "");
                extraData.put("DISK_SPACE_PATH", path);
                if(storeData != null && storeData.getFileStore() != null){
                    ZalmeRioFileStore fs = storeData.getFileStore();
                    // Usage is shown in GB and as a percentage of total, both formatted by the
                    // record itself.
                    extraData.put("DISK_SPACE_USAGE", storeData.formatDecimal(fs.getUsageInGB())+ " GB (" + storeData.formatPercentage(fs.getUsage(), fs.getTotal())+ "%)");
                    extraData.put("DISK_SPACE_FREE", storeData.formatDecimal(fs.getFreeInGB())+ " GB");
                    extraData.put("DISK_SPACE_TOTAL", storeData.formatDecimal(fs.getTotalInGB())+ " GB");
                }
                // The content is the same HTML-line message, marked with the prefix the alert
                // content field carries.
                extraData.put("ALERT_CONTENT", "XPLG_HTML:" + message.toString());

                extraData.put("PATH", path);
                alert.setExtraData(extraData);
                SystemAlertsManager.getInstance().addAlert(alert);

            }
        }else if(isSeverityPositiveAlert(severity)){
            // Positive alerts are asked for first with the key built above from the current
            // severity.
            boolean shouldSendPositive = SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key);
            if(!shouldSendPositive){
                // If the manager declines, the check is repeated with a key built from getKey()
                // and the critical marker, and that key is the one the alert then carries.
                key = getKey() + "_critical_" + SystemHealthHelper.replaceKeySpecialChars(path);
                shouldSendPositive = SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key);
            }
            if(shouldSendPositive) {

                StringBuffer message = new StringBuffer();
                message.append("Disk Space positive alert monitor on path " + path + ":\n<br>");

                // Unlike the failure alert, every record on the path is listed with no severity
                // filter, and storeData ends as the last record in the list.
                for(int i=0; i< resultslist.size();i++){
                    SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);
                    storeData = (SystemHealthRepositoryDiskStoreData) systemHealthRepositoryData;
                    message.append(systemHealthRepositoryData.getAlertDescription());
                    message.append("\n<br>");
                }

                // Positive alerts always use the configured policy and the positive template,
                // whatever the severity.
                SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, config.getAlertPolicyId(), config.getAlertPositiveTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
                alert.setPositive(true);
                HashMap<String, Object> extraData = new HashMap<String, Object>();

                extraData.put("ALERT_SUBJECT", "");
                extraData.put("DISK_SPACE_PATH", path);
                if(storeData != null && storeData.getFileStore() != null){
                    ZalmeRioFileStore fs = storeData.getFileStore();
                    extraData.put("DISK_SPACE_USAGE", storeData.formatDecimal(fs.getUsageInGB())+ " GB (" + storeData.formatPercentage(fs.getUsage(), fs.getTotal())+ "%)");
                    extraData.put("DISK_SPACE_FREE", storeData.formatDecimal(fs.getFreeInGB())+ " GB");
                    extraData.put("DISK_SPACE_TOTAL", storeData.formatDecimal(fs.getTotalInGB())+ " GB");
                }
                extraData.put("ALERT_CONTENT", "XPLG_HTML:" + message.toString());
                alert.setExtraData(extraData);

                SystemAlertsManager.getInstance().addAlert(alert);

            }
        }

    }

    /**
     * Same alert and positive-alert decision as the per-path check, but for one data volume
     * record, keyed by the record's key and using data-volume template names and fields.
     */
    protected void checkForDataVolumeMonitor(SystemHealthRepositoryDiskStoreData storeData) {
        int severity = storeData.getSeverity();

        // TERRIBLE gives "CriticalVolume" plus the configured template id; any other severity
        // gives "DataVolume" plus it.
        String templateId = severity == SystemHealthStatus.TERRIBLE_SEVERITY? "CriticalVolume" + config.getAlertTemplateId():"DataVolume" + config.getAlertTemplateId();
        String policyId = severity == SystemHealthStatus.TERRIBLE_SEVERITY?config.getAlertPolicyId():"defaultSystemAlertsPolicy";
        // For machine key M and record key K: M + "_critical_" + K at TERRIBLE, else M + "_" + K.
        String key = getMachineKey() + (severity == SystemHealthStatus.TERRIBLE_SEVERITY?"_critical":"") + "_" + storeData.getKey();
        boolean isFailed = isSeverityAlert(severity);

        if(isFailed) {
            if (SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, policyId)) {

                StringBuffer message = new StringBuffer();
                message.append("Data volume alert monitor on " + storeData.getName() + ":\n<br>");

                message.append(storeData.getAlertDescription());
                message.append("\n<br>");

                SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, policyId, templateId, 2, "SYSTEM_HEALTH", message.toString());

                HashMap<String, Object> extraData = new HashMap<String, Object>();

                extraData.put("ALERT_SUBJECT", "");
                extraData.put("XPLG_DATA_VOLUME_NAME", storeData.getName());
                if(storeData != null && storeData.getFileStore() != null){
                    ZalmeRioFileStore fs = storeData.getFileStore();
                    extraData.put("XPLG_DATA_USAGE", storeData.formatDecimal(fs.getUsageInGB())+ " GB (" + storeData.formatPercentage(fs.getUsage(), fs.getTotal())+ "%)");
                    extraData.put("XPLG_DATA_FREE", storeData.formatDecimal(fs.getFreeInGB())+ " GB");
                    extraData.put("XPLG_DATA_MAX", storeData.formatDecimal(fs.getTotalInGB())+ " GB");
                }
                extraData.put("ALERT_CONTENT", "XPLG_HTML:" + message.toString());
                // The record's own path is attached so the alert points at the measured location.
                extraData.put("PATH", storeData.getPath());
                alert.setExtraData(extraData);

                SystemAlertsManager.getInstance().addAlert(alert);

            }
        }else if(isSeverityPositiveAlert(severity)) {
            boolean shouldSendPositive = SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key);
            if(!shouldSendPositive){
                // Retry with a key built from getKey(), the critical marker and the record key, as
                // in the per-path positive alert.
                key = getKey() + "_critical_" + storeData.getKey();
                shouldSendPositive = SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key);
            }
            if(shouldSendPositive) {

                StringBuffer message = new StringBuffer();
                message.append("Data volume positive alert monitor on " + storeData.getName() + ":\n<br>");

                message.append(storeData.getAlertDescription());
                message.append("\n<br>");

                SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DISK_SPACE, key, config.getAlertPolicyId(), config.getAlertPositiveTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
                alert.setPositive(true);
                HashMap<String, Object> extraData = new HashMap<String, Object>();

                extraData.put("ALERT_SUBJECT", "");
                extraData.put("XPLG_DATA_VOLUME_NAME", storeData.getName());
                if(storeData != null && storeData.getFileStore() != null){
                    ZalmeRioFileStore fs = storeData.getFileStore();
                    extraData.put("XPLG_DATA_USAGE", storeData.formatDecimal(fs.getUsageInGB())+ " GB (" + storeData.formatPercentage(fs.getUsage(), fs.getTotal())+ "%)");
                    extraData.put("XPLG_DATA_FREE", storeData.formatDecimal(fs.getFreeInGB())+ " GB");
                    extraData.put("XPLG_DATA_MAX", storeData.formatDecimal(fs.getTotalInGB())+ " GB");
                }
                extraData.put("ALERT_CONTENT", "XPLG_HTML:" + message.toString());
                alert.setExtraData(extraData);

                SystemAlertsManager.getInstance().addAlert(alert);

            }
        }

    }

    /**
     * Maps the group type to a named threshold set, measures the location, then sets UI visibility
     * and the matching group status; an unknown group type returns null before any record is made.
     */
    @Override
    protected SystemHealthRepositoryData updateData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, int groupType, String displayName, String key, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData) {

        SystemHealthThresholdsConfiguration thresholdsConfig = null;
        // Records are visible in the UI on the master; installation locations are made visible on
        // every node below.
        boolean showDiskSpace = Configuration.getInstance().isMaster();
        switch(groupType){
            // Group type 1 uses the configuration threshold set and updates the configuration
            // status below.
            case 1:
                thresholdsConfig = config.getThresholdConfig("configDiskSpace");
                break;
            case CACHE_GROUP_TYPE:
                thresholdsConfig = config.getThresholdConfig("dataDiskSpace");
                break;
            case INSTALL_GROUP_TYPE:
                thresholdsConfig = config.getThresholdConfig("installationDiskSpace");
                showDiskSpace = true;
                break;
            case COLLECTION_GROUP_TYPE:
                thresholdsConfig = config.getThresholdConfig("dataDiskSpace");
                break;
            default:
                return null;
        }

        // Returns null when multiData is null, so no visibility or status change happens then.
        SystemHealthRepositoryDiskStoreData response = updateData(sysHealthStatus, thresholdsConfig, xfs, f, groupType, displayName, key, sharedMap, multiData);

        if(response != null) {
            response.setVisibleInUi(showDiskSpace);
            // Collection locations set no status here; updateCollectionData sets the collection
            // status from the aggregated result.
            switch (groupType) {
                case 1:
                    // 1 means OK and 2 means failed, the same values setStatus receives in the
                    // measuring overload.
                    sysHealthStatus.setConfigurationStatus(response.isStatusOK() ? 1 : 2);
                    break;
                case CACHE_GROUP_TYPE:
                    sysHealthStatus.setCacheStatus(response.isStatusOK() ? 1 : 2);
                    break;
                case INSTALL_GROUP_TYPE:
                    sysHealthStatus.setInstalationStatus(response.isStatusOK() ? 1 : 2);
                    break;
                default:
                    break;
            }
        }

        return response;

    }

    /**
     * Builds one disk store record for location f, measuring its file store once per shared map,
     * and stores the record in multiData.
     */
    protected SystemHealthRepositoryDiskStoreData updateData(SystemHealthStatus sysHealthStatus, SystemHealthThresholdsConfiguration thresholdsConfig, ZalmeRioFileSystem xfs, File f, int groupType, String displayName, String key, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData) {

        // Without a container there is nowhere to store the record, so no measurement is made.
        if(multiData == null){
            return null;
        }
        boolean statusOK = true;
        SystemHealthRepositoryDiskStoreData diskStore = new SystemHealthRepositoryDiskStoreData(key);

        diskStore.setName(displayName);

        String path = f.getAbsolutePath();
        File diskStoreFile = f;

        // Cache locations record the "platform" subdirectory as their path, but the file store is
        // still measured on f and cached under f's path.
        switch (groupType) {
            case CACHE_GROUP_TYPE:
                diskStoreFile = new File(f, "platform");
                break;
        }
        diskStore.setPath(diskStoreFile.getAbsolutePath());

        // A missing location only gets failed status, with no file store data, severity or
        // description set.
        if(f.exists()) {
            // Reuses a file store already measured under the same absolute path in this pass, so
            // getFileStore runs only for the first location on that path.
            ZalmeRioFileStore fs = (ZalmeRioFileStore)sharedMap.get(path);
            boolean fsExists = fs != null;
            if(fs == null) {
                fs = new ZalmeRioFileStore();
            }
            diskStore.setData(fs);

            int severity = -1;
            String severityDesc = "";
            try {
                if(!fsExists) {
                    xfs.getFileStore(f.getAbsoluteFile(), fs);
                    sharedMap.put(path, fs);
                }
                // A zero total skips evaluation: severity stays -1, the description empty and the
                // status OK.
                if(fs.getTotal() > 0) {
                    double free = fs.getFreeInGB();
                    double freePercent = fs.getFreePercent();

                    // The free limit holds free space in GB and the percent limit holds the free
                    // percentage.
                    diskStore.setFreeLimit(free);
                    diskStore.setPercentLimit(freePercent);

                    double total = fs.getTotal();
                    double usage = fs.getUsage();
                    // Free is reloaded in the store's raw units so usage, total and free passed to
                    // the threshold check share one unit.
                    free = fs.getFree();

                    StringBuffer buffer = new StringBuffer();
                    // The helper returns a severity from usage against total and free, writing its
                    // explanation into buffer; no threshold set gives -1.
                    severity = thresholdsConfig != null && total != 0 ?SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, usage, total, true, free, false, buffer):-1;
                    // Status stays OK for every severity below TERRIBLE.
                    statusOK = severity < SystemHealthStatus.TERRIBLE_SEVERITY;
                    severityDesc = buffer.toString();
                }

            }catch(Exception e){

            }
            // If measuring threw, the values reached before the exception are kept; an exception
            // from getFileStore leaves severity -1, status OK and nothing cached in sharedMap.
            diskStore.setSeverity(severity);
            diskStore.setSeverityDescription(severityDesc);
            diskStore.setStatus(statusOK?1:2);
        }else{
            diskStore.setStatus(2);
        }

        // The container keeps the record, so the parent's result lists include it for
        // checkForMonitor.
        multiData.setData(diskStore);

        return diskStore;

    }

    /**
     * Creates a fresh dataVolumeMap before delegating, so records from an earlier pass are dropped
     * and any collection-policy records added during this pass land in the new map.
     */
    @Override
    protected SystemHealthRepositoryData updateCollectionData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData) {

        dataVolumeMap = new HashMap<>();
        SystemHealthRepositoryData data = super.updateCollectionData(sysHealthStatus, xfs, f, sharedMap, multiData);

        if(data != null) {
            // Collection status mirrors the status of the returned collection data.
            sysHealthStatus.setCollectionStatus(data.getStatus());


            SystemHealthRepositoryDiskSpaceData diskData = (SystemHealthRepositoryDiskSpaceData)this.data;
            // The aggregate data receives the map only when the parent returned data.
            diskData.setDataVolumeMap(dataVolumeMap);
        }
        return data;
    }

    /**
     * After the parent's update, the master also refreshes a capacity record for the collection
     * policy, throttled by a configured interval.
     */
    @Override
    protected SystemHealthRepositoryData updateFileCollectionData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, LogCollectionPolicy logCollectionPolicy, FileLocationInfo fileLocationInfo, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData) {
        SystemHealthRepositoryData result = super.updateFileCollectionData(sysHealthStatus,xfs, logCollectionPolicy, fileLocationInfo, sharedMap, multiData);

        if(Configuration.getInstance().isMaster()) {
            SystemHealthRepositoryDiskSpaceData diskData = (SystemHealthRepositoryDiskSpaceData)this.data;
            // The existing record is looked up by this monitor's key, and its file store decides
            // which interval applies.
            SystemHealthRepositoryDiskStoreData diskStore = (SystemHealthRepositoryDiskStoreData) diskData.getDataVolume(this.key);

            ZalmeRioFileStore fs = diskStore == null? null:(ZalmeRioFileStore)diskStore.getData();

            // Both intervals default to 1000 * 60 * 5 = 300000 ms (five minutes); the
            // exceeded-storage property applies once usage reaches or passes a positive total.
            long checkStorageInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.checkStorageInterval", 1000 * 60 * 5);
            if(fs != null && fs.getTotal() > 0 && fs.getUsage() >= fs.getTotal()){
                checkStorageInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.checkExceededStorageInterval", 1000 * 60 * 5);
            }
            // Recomputes when there is no record, no positive update time, or the last update is
            // older than the interval; with the default interval, a record updated four minutes
            // ago is skipped.
            if (diskStore == null || diskStore.getLastUpdateTime() <= 0 || System.currentTimeMillis() - diskStore.getLastUpdateTime() > checkStorageInterval) {
                String key = "collection_policy_" + logCollectionPolicy.getId();

                // results[0] is the used capacity, results[1] the total capacity
                long[] results = LogCollectionHelper.getLogCollectionPolicyCapacity(logCollectionPolicy, true);

                // No result, too short a result, or a non-positive total capacity leaves the
                // policy without a record this pass.
                if(results == null || results.length < 2 || results[1] <= 0) {
                } else {
                    fs = new ZalmeRioFileStore();
                    fs.setUsage(results[0]);
                    fs.setTotal(results[1]);
                    // Free is derived as total minus used: 80 used of 100 gives 20 free.
                    fs.setFree(fs.getTotal() - fs.getUsage());

                    diskStore = new SystemHealthRepositoryDiskStoreData(key);

                    diskStore.setName("Collection Policy - " + logCollectionPolicy.getName());
                    String path = fileLocationInfo.getPath();
                    diskStore.setPath(path);

                    diskStore.setData(fs);

                    // Collection policies are judged by the same data disk-space thresholds as
                    // data locations.
                    SystemHealthThresholdsConfiguration thresholdsConfig = config.getThresholdConfig("dataDiskSpace");

                    int severity = -1;
                    String severityDesc = "";

                    boolean statusOK = true;

                    StringBuffer buffer = new StringBuffer();
                    severity = thresholdsConfig != null && fs.getTotal() != 0 ?SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, fs.getUsage(), fs.getTotal(), true, fs.getFree(), false, buffer):-1;
                    statusOK = severity < SystemHealthStatus.TERRIBLE_SEVERITY;
                    severityDesc = buffer.toString();

                    diskStore.setSeverity(severity);
                    diskStore.setSeverityDescription(severityDesc);

                    diskStore.setStatus(statusOK ? 1 : 2);


                    // A failing policy marks the whole collection result as failed.
                    if(diskStore.isStatusFail()){
                        result.setStatus(2);
                    }

                    // The record is stored under its "collection_policy_" key, so checkForMonitor
                    // later checks it as a data volume through the aggregate data.
                    if(dataVolumeMap != null){
                        dataVolumeMap.put(diskStore.getKey(), diskStore);
                    }

                }

            }

        }

        return result;
    }

}
