/*
 * Serializable value object carrying one log-sync task notification: a required type, a
 * last-synced value, and an optional failure reason and task info. Lombok's @NonNull on the
 * constructor and setter parameters adds a null check for type, and isCompleted derives completion
 * from the type alone.
 */
package zalmerio.flux.tasks.notification;

import java.io.Serializable;

import lombok.NonNull;

public class SyncLogsTaskNotification implements Serializable {
	
	private static final long serialVersionUID = -5716260190457640194L;

	@NonNull
	protected SyncLogsNotificationType type;

	/**
	 * Starts at -1 and stays there until setLastSynced is called.
	 */
	protected long lastSynced = -1;

	protected String failureReason = null;

	protected SyncLogsNotificationTaskInfo taskInfo = null;

	public boolean isCompleted() {
		// True only for TASK_COMPLETED and TASK_COMPLETED_WITH_ERROR, so a completion with error
		// still counts as completed.
		return (type == SyncLogsNotificationType.TASK_COMPLETED || type == SyncLogsNotificationType.TASK_COMPLETED_WITH_ERROR) ? true : false;
	}

	@NonNull
	public SyncLogsNotificationType getType() {
		return type;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public SyncLogsNotificationTaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setType(@NonNull SyncLogsNotificationType type) {
		this.type = type;
	}

	public void setLastSynced(long lastSynced) {
		this.lastSynced = lastSynced;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public void setTaskInfo(SyncLogsNotificationTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	
	public SyncLogsTaskNotification(@NonNull SyncLogsNotificationType type) {
		this.type = type;
	}
}
