/*
 * Builds a DataSyncTaskResult for one task looked up by id in XpoTaskManager. Only SyncLogsTask
 * instances are read: their description, name, scheduler component and configuration file path are
 * copied. When duplicate is set, the name is marked and the task id is left out.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.executers;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskResult;

public class GetDataSyncTaskBEExecuter extends BEExecuter {

	private String dataSyncTaskId;
	private boolean duplicate;

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
	}

	@Override
	protected DataSyncTaskResult executeProcess() throws Exception {
		DataSyncTaskResult ret = new DataSyncTaskResult();

		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		// When StringUtil.isNotEmpty fails for the id, the lookup is skipped and the default
		// result is returned, with success true and an empty SchedulerComponent.
		if (StringUtil.isNotEmpty(dataSyncTaskId)) {
			XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
			// Null or any type other than SyncLogsTask goes to the error branch.
			if (task instanceof SyncLogsTask) {
				SyncLogsTask syncLogsTask = (SyncLogsTask) task;

				ret.setDesc(task.getDescription());
				// For example, the name "Nightly" becomes "Nightly - duplicated", and taskId stays
				// null.
				if (duplicate) {
					ret.setName(task.getName() + " - duplicated");
				} else {
					ret.setName(task.getName());												
					ret.setTaskId(syncLogsTask.getId());
				}

				// Without a scheduling operation, the empty SchedulerComponent created by the
				// result's constructor stays in place.
				if (syncLogsTask.getSchedOp() != null) {
					SchedulerHelper helper = new SchedulerHelper();
					SchedulerComponent component = helper.getSchedulerComponent(syncLogsTask.getSchedOp(), null, null);
					ret.setScheduler(component);
				}
				ret.setConfFilePath(syncLogsTask.getSyncLogsConfigurationFilePath());
			} else {
				ret.addErrorMessage("no task with this id was found");
				log.error("no task with this id was found with id = " + dataSyncTaskId);
			}
		}

		return ret;
	}

	public void setDataSyncTaskId(String dataSyncTaskId) {
		this.dataSyncTaskId = dataSyncTaskId;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

}
