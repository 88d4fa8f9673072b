package zalmerio.flux.tasks.notification;

import java.io.Serializable;

/**
 * Sync outcome of one file passed to notification units: the remote source path, the local
 * target path, and the file's size and times.
 */
public class SyncLogsFileNotification implements Serializable {

	private static final long serialVersionUID = -3319052815735457117L;

	protected SyncLogsNotificationType type;

	protected String sourcePath = null;

	protected String targetPath = null;

	/**
	 * -1 marks a value not set.
	 */
	protected long size = -1;

	protected long lastModified = -1;

	protected long lastSynced = -1;

	// failure cause
	protected String failureReason = null;

	protected SyncLogsNotificationTaskInfo taskInfo = null;

	public SyncLogsFileNotification() {
	}

	public SyncLogsFileNotification(SyncLogsNotificationType type) {
		this.type = type;
	}

	public SyncLogsNotificationType getType() {
		return type;
	}

	public void setType(SyncLogsNotificationType type) {
		this.type = type;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(long lastSynced) {
		this.lastSynced = lastSynced;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public SyncLogsNotificationTaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(final SyncLogsNotificationTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
}
