package zalmerio.eye.automation.tasks.logssync.notification;

import java.io.Serializable;

/**
 * Details of the sync task that are set as task parameters in the notifications: the task name,
 * the host synced and the target key and repository path of its log files.
 */
public class SyncLogsNotificationTaskInfo implements Serializable {

	private static final long serialVersionUID = 507740262032678843L;

	protected String taskName;

	protected String hostName = null;

	protected String targetKey = null;

	protected String targetRepositoryPath = null;

	public SyncLogsNotificationTaskInfo(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public String getTargetRepositoryPath() {
		return targetRepositoryPath;
	}

	public void setTargetRepositoryPath(String targetRepositoryPath) {
		this.targetRepositoryPath = targetRepositoryPath;
	}
}
