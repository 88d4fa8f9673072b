/*
 * Holds the string names shared by data-sync telemetry: scopes, metric names, event, span and
 * audit names, and attribute keys with some of their fixed values. SyncLogsMetric reads the scope,
 * task, app-tag, source-node and job keys from here when it builds its shared attributes. The
 * per-file keys are also written as literals in SyncLogsMetric, so renaming those constants alone
 * does not change the maps it emits.
 */
package zalmerio.eye.automation.tasks.logssync;

public interface SyncLogsMetricsConstants {
    /**
     * Value stored under ATTR_SCOPE in every shared attribute map that SyncLogsMetric builds.
     */
    public static final String SCOPE_NAME = "xplg.flux.data-sync";
    public static final String ADMIN_SCOPE_NAME = "xplg.flux.data-sync.admin";

    /**
     * Names for measurements of data received, counted in chunks and in bytes before and after
     * decompression, and for filesystem bytes at the source and destination.
     */
    public static final String METRIC_SYSTEM_IO_CHUNKS_RECEIVED = "system.io.chunks.received";
    public static final String METRIC_SYSTEM_IO_BYTES_RECEIVED_COMPRESSED =
            "system.io.bytes.received.compressed";
    public static final String METRIC_SYSTEM_IO_BYTES_RECEIVED_UNCOMPRESSED =
            "system.io.bytes.received.uncompressed";
    public static final String METRIC_FILESYSTEM_BYTES_SOURCE = "filesystem.bytes.source";
    public static final String METRIC_FILESYSTEM_BYTES_DESTINATION = "filesystem.bytes.destination";

    /**
     * Names for counts and levels: jobs, nodes, source directories, and filesystem limit and
     * usage.
     */
    public static final String METRIC_SYSTEM_JOBS_RUNNING_COUNT = "system.jobs.running.count";
    public static final String METRIC_SYSTEM_JOBS_CONFIGURED_COUNT = "system.jobs.configured.count";
    public static final String METRIC_SYSTEM_NODES_SOURCE_COUNT = "system.nodes.source.count";
    public static final String METRIC_SYSTEM_NODES_DESTINATION_COUNT =
            "system.nodes.destination.count";
    public static final String METRIC_SYSTEM_SOURCE_DIRECTORIES = "system.directories.source.count";
    public static final String METRIC_SYSTEM_FILESYSTEM_BYTES_LIMIT = "system.filesystem.bytes.limit";
    public static final String METRIC_SYSTEM_FILESYSTEM_BYTES_USAGE = "system.filesystem.bytes.usage";

    /**
     * Names for byte totals read and written on local storage and over the network.
     */
    public static final String METRIC_SYSTEM_IO_BYTES_WRITE = "system.io.bytes.write";
    public static final String METRIC_SYSTEM_IO_BYTES_READ = "system.io.bytes.read";
    public static final String METRIC_SYSTEM_NETWORK_BYTES_READ = "system.network.bytes.read";
    public static final String METRIC_SYSTEM_NETWORK_BYTES_WRITE = "system.network.bytes.write";


    /**
     * Names for durations; SyncLogsMetric.metricInfo sends a start and an end time in nanoseconds
     * for each measurement.
     */
    public static final String METRIC_PROCESS_TIME = "process.time";
    public static final String METRIC_PROCESS_WAIT_TIME = "process.wait.time";
    public static final String METRIC_SYSTEM_IO_READ_TIME = "system.io.read.cpu.time";
    public static final String METRIC_SYSTEM_IO_WRITE_TIME = "system.io.write.cpu.time";
    public static final String METRIC_SYSTEM_NETWORK_READ_TIME = "system.network.read.cpu.time";
    public static final String METRIC_SYSTEM_NETWORK_WRITE_TIME = "system.network.write.cpu.time";
    public static final String METRIC_QUEUE_WAIT_TIME = "queue.wait.time";


    public static final String UNIT_BYTES = "bytes";

    /**
     * Event names passed as the event argument of SyncLogsMetric.metricEvent.
     */
    public static final String EVENT_DATA_SYNC_START = "event.data-sync.start";
    public static final String EVENT_DATA_SYNC_END = "event.data-sync.end";
    public static final String EVENT_DATA_SYNC_FILE_STATE = "event.data-sync.file";

    public static final String DATA_SYNC_ADMIN_SPAN = "span.data-sync-admin";

    public static final String AUDIT_DATA_SYNC_CHANGE = "audit.data-sync.change";
    public static final String AUDIT_DATA_SYNC_DELETE = "audit.data-sync.delete";

    /**
     * Attribute key whose value is one of the scope names above.
     */
    public static final String ATTR_SCOPE = "scope";

    public static final String ATTR_NAME_SOURCE_NODE_ID = "nodes.source.id";
    public static final String ATTR_NAME_SOURCE_NODE_NAME = "nodes.source.name";
    public static final String ATTR_NAME_DESTINATION_NODE_ID = "nodes.destination.id";
    public static final String ATTR_NAME_DESTINATION_NODE_NAME = "nodes.destination.name";
    public static final String ATTR_NAME_NODE_ID = "node.id";
    public static final String ATTR_NAME_NODE_NAME = "node.name";
    public static final String ATTR_NAME_FILE_STORE = "file_store";
    public static final String ATTR_PROFILE = "profile";
    /**
     * Job id values built by SyncLogsMetric carry a millisecond timestamp, so each initialised
     * instance reports its own job id.
     */
    public static final String ATTR_NAME_JOB_ID = "job.id";
    public static final String ATTR_NAME_JOB_NAME = "job.name";
    public static final String ATTR_NAME_JOB_TYPE = "job.type";

    public static final String ATTR_NAME_DATA_SYNC_ID = "data-sync.id";
    public static final String ATTR_NAME_DATA_SYNC_NAME = "data-sync.name";


    public static final String ATTR_NAME_TASK_ID = "task.id";
    public static final String ATTR_NAME_TASK_NAME = "task.name";

    public static final String ATTR_NAME_EXECUTION_TYPE = "execution.type";
    public static final String ATTR_NAME_TASK_ERROR = "error";
    public static final String ATTR_NAME_TASK_ERROR_DESC = "error-description";
    /**
     * Its value is a comma-joined list of tag names, or empty when there is no task id.
     */
    public static final String ATTR_NAME_APP_TAGS = "appTags";
    public static final String ATTR_NAME_ROLE = "role";

    /**
     * Possible values for the ATTR_NAME_ROLE attribute.
     */
    public static final String ATTR_NAME_ROLE_SOURCE = "source";
    public static final String ATTR_NAME_ROLE_DESTINATION = "destination";

    /**
     * Keys used in per-file attribute maps; createAttributesForSyncLogsFileResult writes the same
     * strings as literals.
     */
    public static final String ATTR_NAME_FILE_LENGTH = "file_length";
    public static final String ATTR_NAME_START_POS = "start_pos";
    public static final String ATTR_NAME_READ_POS = "read_pos";
    public static final String ATTR_NAME_DIRECTORY = "directory";
    public static final String ATTR_NAME_FILENAME = "filename";
    public static final String ATTR_NAME_USERNAME = "username";

    public static final String ATTR_PROCESS_THREAD = "process.thread";
    public static final String ATTR_MESSAGE_SESSION_ID = "message.session.id";
    /**
     * Its value is the label from getSyncFileTypeName, such as NEW or COMPLETED, or empty for an
     * unknown type code.
     */
    public static final String ATTR_DATA_SYNC_FILE_STATE = "data-sync.file.state";
    public static final String ATTR_PROCESS_SUMMARY = "process.summary";

    /**
     * Kept for compatibility but marked deprecated; new code should not rely on these values.
     */
    @Deprecated
    public static final String ATTR_CURRENT_NODE = "localhost";

    @Deprecated
    public static final String dummyProfile = "dummy-profile";
}
