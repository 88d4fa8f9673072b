/*
 * Runs one bulk operation on a set of data sync task ids. The operation is fixed at construction,
 * the ids are set afterwards, and executeProcess dispatches both to a matching
 * DataSyncTasksHandler method.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.executers;

import java.util.Collections;

import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.datasynctasks.DataSyncTasksHandler;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums.DataSyncTaskOperation;

public class DataSyncTasksGeneralBEExecuter extends BEExecuter {

	protected DataSyncTaskOperation operation;
	/**
	 * Must be set through setDataSyncTaskIds before executeProcess, because every handler call
	 * receives it.
	 */
	protected MultipleIdsInput dataSyncTaskIds;
	

	public DataSyncTasksGeneralBEExecuter(DataSyncTaskOperation operation) {
		this.operation = operation;
	}

	@Override
	protected Object executeProcess() throws Exception {
		DataSyncTasksHandler handler = new DataSyncTasksHandler();
		// DELETE and EXECUTE also pass the user context. The three force operations share one
		// handler call that receives the operation, so that call tells them apart.
		switch(operation) {
		case DELETE:
			return handler.deleteDataSyncTask(getUserContext(), dataSyncTaskIds);
		case EXECUTE:
			return handler.executeDataSyncTask(getUserContext(), dataSyncTaskIds);
		case FORCE_DATA_SYNC_ALL:
		case FORCE_DATA_SYNC_CHECKSUM_MISMATCH:
		case RECONSTRUCT_CONFIGURATION:
			return handler.executeForceOperations(dataSyncTaskIds, operation);
		// All five current enum values are handled above, so none of them reaches this failed
		// result.
		default:
			return new GenericResult(false, Collections.singletonList("Invalid data sync operation supplied."));			
		}
	}

	public MultipleIdsInput getDataSyncTaskIds() {
		return dataSyncTaskIds;
	}

	public void setDataSyncTaskIds(MultipleIdsInput dataSyncTaskIds) {
		this.dataSyncTaskIds = dataSyncTaskIds;
	}

	
	
	
}
