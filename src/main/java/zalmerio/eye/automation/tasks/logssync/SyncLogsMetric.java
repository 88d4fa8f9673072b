/*
 * Builds and caches the shared attribute map that tags every data-sync metric and event for one
 * directory runner, and forwards events and timed measurements to the MetricRecorder singleton.
 * Call init after building so the shared attributes exist. metricEvent and metricInfo then merge
 * those attributes into each per-call map before logging. Every public path that records or builds
 * shared attributes first checks MetricRecorder.isMetricEnabled, so with metrics off nothing is
 * computed or recorded. Per-file attribute maps come from createAttributesForSyncLogsFileResult,
 * whose state label is chosen by getSyncFileTypeName.
 */
package zalmerio.eye.automation.tasks.logssync;

import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_APP_TAGS;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_JOB_ID;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_JOB_NAME;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_SOURCE_NODE_ID;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_SOURCE_NODE_NAME;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_TASK_ID;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_NAME_TASK_NAME;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.ATTR_SCOPE;
import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.SCOPE_NAME;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.MetricRecorder;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SyncLogsMetric {
    /**
     * Supplies the request, the directory runner key and the repository root; it must be set
     * before init or createAttributesForSyncLogsFileResult, which both dereference it.
     */
    protected SyncLogsDirectoryRunner directoryRunner;
    protected String key = null;
    protected String taskId = null;
    protected String taskName = null;
    protected String remoteAccId;
    protected String remoteAccName;
    /**
     * Shared attributes built by init; they stay null while metrics are disabled, and then
     * metricEvent and metricInfo pass callers' maps on unchanged.
     */
    protected Map<String, String> attributes;

    /**
     * A map already set through the builder or by an earlier call is kept, so the attributes,
     * including the timestamped job id, are computed once per instance.
     */
    public SyncLogsMetric init() {
        if (MetricRecorder.isMetricEnabled() && this.attributes == null) {
            this.attributes = buildMetricAttributes();
        }
        return this;
    }

    public Map<String, String> buildMetricAttributes() {
        if (MetricRecorder.isMetricEnabled()) {
            SynclogsDiretoryRequest request = directoryRunner.getRequest();
            request.getConfig();
            MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
            // App tags are looked up only when a task id is present; otherwise the tag string is
            // empty.
            HashSet<MetaData> appTags =
                    this.taskId != null ? metaDataMgr.getMetaDatasByXplgObject("Task", this.taskId) : null;
            String appTagsString =
                    appTags == null ? ""
                            : appTags.stream().map(MetaData::getName).collect(Collectors.joining(","));
            String diretoryRunnerKey = directoryRunner.getDiretoryRunnerKey();
            String name = this.taskName == null ? getKey() : this.taskName + " " + diretoryRunnerKey;
            // Example: task id T1, runner key dirA and a clock of 1000 ms give T1_dirA_1000;
            // without a task id the result is dirA_1000.
            String processId = (this.taskId != null ? this.taskId + "_" : "") + diretoryRunnerKey + "_"
                    + System.currentTimeMillis();
            String processName =
                    this.taskName == null ? diretoryRunnerKey : this.taskName + " " + diretoryRunnerKey;
            // Remote account id and name fall back to the request, then to the empty string, and
            // are stored in the fields so a later call reuses them; the empty fallback matters
            // because Map.of rejects null values.
            if (this.remoteAccId == null) {
                this.remoteAccId = request.getRemoteAccountId();
                if (this.remoteAccId == null) {
                    this.remoteAccId = "";
                }
            }
            if (this.remoteAccName == null) {
                this.remoteAccName = request.getRemoteAccountName();
                if (this.remoteAccName == null) {
                    this.remoteAccName = "";
                }
            }
            // Map.of yields an immutable map, so callers must not add entries to it; metricEvent
            // and metricInfo only copy from it or pass it on.
            return Map.of(ATTR_NAME_TASK_NAME, getTaskName() != null ? getTaskName() : "",
                            ATTR_NAME_TASK_ID, getTaskId() != null ? getTaskId() : "", ATTR_NAME_APP_TAGS,
                            appTagsString, ATTR_NAME_SOURCE_NODE_ID, remoteAccId, ATTR_NAME_SOURCE_NODE_NAME,
                            remoteAccName, ATTR_NAME_JOB_ID, processId, ATTR_NAME_JOB_NAME, processName,
                            ATTR_SCOPE, SCOPE_NAME);
        }
        // With metrics disabled, callers get an empty mutable map rather than null.
        return new HashMap<>();
    }

    public Map<String, String> createAttributesForSyncLogsFileResult(
            SyncLogsFileResult syncLogsFileResult) {
        File repositoryRootDirectory = directoryRunner.getRepositoryRootDirectory();
        directoryRunner.getRequest();
        SyncLogsFileMeta meta = syncLogsFileResult.getFileMeta();
        int type = syncLogsFileResult.getType();
        String state = getSyncFileTypeName(type);
        String path =
                repositoryRootDirectory == null || repositoryRootDirectory.getPath() == null ? "" : repositoryRootDirectory.getPath();
        // The result is wrapped in a HashMap so metricEvent and metricInfo can putAll the shared
        // attributes into it; the inner Map.of would throw on a null file name.
        return new HashMap<>(Map.of("directory", path, "filename", meta.getFileName(), "file_length",
                String.valueOf(meta.getLength()), "start_pos",
                String.valueOf(syncLogsFileResult.getStartPos()), "data-sync.file.state", state));

    }

    /**
     * Maps a result type code to its state label; any code outside 1 to 8 gives an empty string.
     */
    protected String getSyncFileTypeName(int type) {
        switch (type) {
            case 1:
                return "NEW";
            case 2:
                return "NOT CHANGE";
            case 3:
                return "UPDATE";
            case 4:
                return "DELETE";
            case 5:
                return "FAIL";
            case 6:
                return "CHANGE";
            case 7:
                return "CHECKSUM";
            case 8:
                return "COMPLETED";
            default:
                return "";
        }
    }

    public void metricEvent(String event, String eventName, Map<String, String> attributes) {
        if (MetricRecorder.isMetricEnabled()) {
            // A null map means the shared attributes are used alone; otherwise the shared entries
            // are copied into the caller's map, overwriting equal keys, so the map passed in must
            // be mutable and is changed.
            if (attributes == null) {
                attributes = this.attributes;
            } else if (this.attributes != null) {
                attributes.putAll(this.attributes);
            }
            MetricRecorder.MetricEvent metricEvent =
                    MetricRecorder.metricEventBuilder().event(event).eventName(eventName)
                            .timeUnixNano(convertTimeToNano(System.currentTimeMillis())).attributes(attributes)
                            .build();
            MetricRecorder.getInstance().logEvent(metricEvent);
        }
    }

    public void metricInfo(String metric, long startTime, Number value, Map<String, String> attributes) {
        if (MetricRecorder.isMetricEnabled()) {
            if (attributes == null) {
                attributes = this.attributes;
            } else if (this.attributes != null) {
                attributes.putAll(this.attributes);
            }
            MetricRecorder.MetricInfo info =
                    MetricRecorder.metricInfoBuilder().metric(metric).startTimeUnixNano(convertTimeToNano(startTime))
                            .timeUnixNano(convertTimeToNano(System.currentTimeMillis())).value(value)
                            .attributes(attributes).build();
            MetricRecorder.getInstance().logMetric(info);
        }
    }

    /**
     * Integer division drops the remainder: 5345678 ns gives 5 ms.
     */
    public long convertNanoToMillisconds(long time) {
        return time / 1000000;
    }

    public long convertTimeToNano(long time, long nanoTime) {
        // Milliseconds are scaled to nanoseconds, and only the sub-millisecond remainder of
        // nanoTime is added: time 5 and nanoTime 2345678 give 5000000 + 345678 = 5345678.
        return time * 1000000 + nanoTime % 1000000;
    }

    public long convertTimeToNano(long time) {
        return convertTimeToNano(time, 0);
    }
}
