/*
 * Holds the string names shared by telemetry code: scope names, metric names, a unit, event, span
 * and audit names, and attribute keys. Fields in an interface are implicitly public static final,
 * so callers read them without an instance.
 */
package zalmerio.flux.telemetry;

/**
 * Constants used for telemetry
 *
 */
public interface TelemetryConstants {
    String SCOPE_NAME = "xplg.flux.data-sync";
    String ADMIN_SCOPE_NAME = "xplg.flux.data-sync.admin";

    /**
     * Metric names for chunks and bytes received over IO, with compressed and uncompressed byte
     * counts kept apart, plus byte counts on the source and destination filesystems.
     */
    String METRIC_SYSTEM_IO_CHUNKS_RECEIVED = "system.io.chunks.received";
    String METRIC_SYSTEM_IO_BYTES_RECEIVED_COMPRESSED = "system.io.bytes.received.compressed";
    String METRIC_SYSTEM_IO_BYTES_RECEIVED_UNCOMPRESSED = "system.io.bytes.received.uncompressed";
    String METRIC_FILESYSTEM_BYTES_SOURCE = "filesystem.bytes.source";
    String METRIC_FILESYSTEM_BYTES_DESTINATION = "filesystem.bytes.destination";

    /**
     * Count metrics for jobs, nodes and source directories; the directories metric string reads
     * directories.source even though the constant name says SOURCE_DIRECTORIES, so search by the
     * string value.
     */
    String METRIC_SYSTEM_JOBS_RUNNING_COUNT = "system.jobs.running.count";
    String METRIC_SYSTEM_JOBS_CONFIGURED_COUNT = "system.jobs.configured.count";
    String METRIC_SYSTEM_NODES_SOURCE_COUNT = "system.nodes.source.count";
    String METRIC_SYSTEM_NODES_DESTINATION_COUNT = "system.nodes.destination.count";
    String METRIC_SYSTEM_SOURCE_DIRECTORIES = "system.directories.source.count";

    String METRIC_SYSTEM_FILESYSTEM_BYTES_LIMIT = "system.filesystem.bytes.limit";
    String METRIC_SYSTEM_FILESYSTEM_BYTES_USAGE = "system.filesystem.bytes.usage";

    String UNIT_BYTES = "bytes";

    /**
     * Event names for the start and end of a data sync run.
     */
    String EVENT_DATA_SYNC_START = "event.data-sync.start";
    String EVENT_DATA_SYNC_END = "event.data-sync.end";

    String DATA_SYNC_ADMIN_SPAN = "span.data-sync-admin";

    String AUDIT_DATA_SYNC_CHANGE = "audit.data-sync.change";
    String AUDIT_DATA_SYNC_DELETE = "audit.data-sync.delete";

    String ATTR_SCOPE = "scope"; // name of OTel. Scope
    /**
     * Node keys come as role-prefixed source and destination pairs plus a node.id and node.name
     * pair that carries no role prefix.
     */
    String ATTR_NAME_SOURCE_NODE_ID = "nodes.source.id";
    String ATTR_NAME_SOURCE_NODE_NAME = "nodes.source.name";
    String ATTR_NAME_DESTINATION_NODE_ID = "nodes.destination.id";
    String ATTR_NAME_DESTINATION_NODE_NAME = "nodes.destination.name";
    String ATTR_NAME_NODE_ID = "node.id";
    String ATTR_NAME_NODE_NAME = "node.name";

    String ATTR_NAME_FILE_STORE = "file_store";
    String ATTR_PROFILE = "profile";

    String ATTR_NAME_JOB_ID = "job.id";
    String ATTR_NAME_JOB_NAME = "job.name";
    String ATTR_NAME_JOB_TYPE = "job.type";
    String ATTR_NAME_DATA_SYNC_ID = "data-sync.id";
    String ATTR_NAME_DATA_SYNC_NAME = "data-sync.name";

    String ATTR_NAME_TASK_ID = "task.id";
    String ATTR_NAME_TASK_NAME = "task.name";
    String ATTR_NAME_EXECUTION_TYPE = "execution.type";
    String ATTR_NAME_TASK_ERROR = "error";
    String ATTR_NAME_TASK_ERROR_DESC = "error-description";
    String ATTR_NAME_APP_TAGS = "appTags";

    // node role (source or destination)
    String ATTR_NAME_ROLE = "role";
    /**
     * Plain string values paired with the role key above.
     */
    String ATTR_NAME_ROLE_SOURCE = "source";
    String ATTR_NAME_ROLE_DESTINATION = "destination";

    /**
     * These keys use underscores, while the job, data-sync and node keys use dots and hyphens, so
     * copy the exact strings when matching them.
     */
    String ATTR_NAME_FILE_LENGTH = "file_length";
    String ATTR_NAME_START_POS = "start_pos";
    String ATTR_NAME_READ_POS = "read_pos";
    String ATTR_NAME_DIRECTORY = "directory";
    String ATTR_NAME_FILENAME = "filename";
    String ATTR_NAME_USERNAME = "username";

    /**
     * Marked deprecated, so the compiler warns wherever this or dummyProfile is still referenced.
     */
    @Deprecated
    String ATTR_CURRENT_NODE = "localhost";

    @Deprecated
    String dummyProfile = "dummy-profile";
}
