/*
 * Lists two data sync task states: idle and running.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums;

public enum DataSyncTaskStatus {

	IDLE,
	RUNNING,
	;
	
}
