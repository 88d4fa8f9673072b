/*
 * Serializable value describing a task-level sync event: its kind, an optional failure reason and
 * task info. SyncLogsNotificationsServiceUnit turns these into TaskData properties.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

import java.io.Serializable;

import zalmerio.flux.tasks.notification.SyncLogsNotificationTaskInfo;

public class SyncLogsTaskNotification implements Serializable {

	private static final long serialVersionUID = -5716260190457640194L;

	protected SyncLogsNotificationType type;

	protected long lastSynced = -1;
	// failure cause
	protected String failureReason = null;
	
	protected SyncLogsNotificationTaskInfo taskInfo = null;

	public SyncLogsTaskNotification() {
	}

	public SyncLogsTaskNotification(SyncLogsNotificationType type) {
		this.type = type;
	}

	public SyncLogsNotificationType getType() {
		return type;
	}

	public void setType(SyncLogsNotificationType type) {
		this.type = type;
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

	/**
	 * Only the two completed kinds count. TASK_FAILED, TASK_CANCELED, any file kind or a null type
	 * give false, so the unit does not flush buffered files one by one for them.
	 */
	public boolean isCompleted() {
		return type == SyncLogsNotificationType.TASK_COMPLETED || type == SyncLogsNotificationType.TASK_COMPLETED_WITH_ERROR;
	}
}
