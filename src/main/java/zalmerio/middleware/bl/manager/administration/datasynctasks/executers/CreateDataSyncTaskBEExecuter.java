/*
 * Saves one data sync task. The caller sets the task data through setDataSyncTaskResult, and
 * executeProcess passes it with the current user context to a new DataSyncTasksHandler and returns
 * the handler's string result.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.datasynctasks.DataSyncTasksHandler;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskResult;

public class CreateDataSyncTaskBEExecuter extends BEExecuter {

	/**
	 * Must be set before executeProcess runs; it is passed to saveDataSyncTask exactly as stored,
	 * with no checks here.
	 */
	private DataSyncTaskResult dataSyncTaskResult;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
	}

	@Override
	protected String executeProcess() throws Exception {
		// A new handler is created for each run, so no handler state is kept between calls.
		DataSyncTasksHandler handler = new DataSyncTasksHandler();
		return handler.saveDataSyncTask(dataSyncTaskResult, getUserContext());
	}

	public DataSyncTaskResult getDataSyncTaskResult() {
		return dataSyncTaskResult;
	}

	public void setDataSyncTaskResult(DataSyncTaskResult dataSyncTaskResult) {
		this.dataSyncTaskResult = dataSyncTaskResult;
	}

}
