/*
 * Operations that DataSyncTasksGeneralBEExecuter dispatches to handler methods.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums;

public enum DataSyncTaskOperation {

	EXECUTE,
	DELETE,
	FORCE_DATA_SYNC_ALL,
	FORCE_DATA_SYNC_CHECKSUM_MISMATCH,
	RECONSTRUCT_CONFIGURATION,
	;
	
}
