/*
 * Kinds of file and task sync notifications; a supported set holding ALL matches every kind.
 */
package zalmerio.eye.automation.tasks.logssync.notification;

public enum SyncLogsNotificationType {

	ALL,

	FILE_NEW,
	FILE_UPDATE,
	FILE_DELETE,
	FILE_WRITE_FINISHED,
	FILE_COMPLETED,

	FILE_WRITE_FAILURE,
	FILE_READ_FAILURE,
	
	TASK_COMPLETED,
	TASK_CANCELED,
	TASK_FAILED,
	TASK_COMPLETED_WITH_ERROR;
}
