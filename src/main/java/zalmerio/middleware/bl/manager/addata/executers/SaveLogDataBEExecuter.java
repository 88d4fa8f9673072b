/*
 * Runs the inherited update pipeline and then persists the log through its builder. The saved log
 * id is written back into the returned params, the cached entry is dropped, and any open tab
 * showing that log is refreshed. When the model has no log id, the builder id is cleared first so
 * that the save creates a new log instead of overwriting one. Builder save and health failures are
 * rethrown as MiddlewareException.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.admin.builders.SaveBuilderResponse;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.site.main.MainViewTabModel;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

public class SaveLogDataBEExecuter extends UpdateLogDataBEExecuter {

	/**
	 * Set only by initWithEnv; while it stays null, reloadLog does nothing.
	 */
	protected MainViewModel mainViewModel = null;
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Save log: " + getLogId(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
	}

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {		
		if (logModel.getLogId() == null) {//here it is save not update
			if (logModel.getBuilder() != null) {
				logModel.getBuilder().setID(null);
			}
		}		
		
		// The builder id is cleared before this call, which pushes the update params into the same
		// builder.
		AddLogParams logParams = (AddLogParams) super.executeProcess(logModel);			
				
		// When the parent returns no params or the model has no builder, nothing is saved and the
		// params, possibly null, are returned as they are.
		if (logParams != null && logModel.getBuilder() != null) {
			try {				
				SaveBuilderResponse saveResponse = logModel.getBuilder().save();
				
				logParams.setLbmId(saveResponse.getLogId());
				
				removeCache(getCacheKey());
				
				reloadLog(logModel, saveResponse.getLogId());
			} catch (SystemHealthStatusException e) {
				String message = e.getMessage();
				// A health failure without a message gets a fixed text, so neither the log entry
				// nor the thrown exception is left without one.
				if (message == null) {
					message = "could not save log - not enough space";
				}
				log.error(message, e);
				throw new MiddlewareException(message, e);				
			} catch (ZalmerioBuilderException e) {
				throw new MiddlewareException(e.getMessage(), e);
			}
		}
		
		return logParams;
	}

	public void initWithEnv(UserEnvironment env) {
		if (env != null) {
			mainViewModel = env.getOriginalMainViewModel();
		}
	}
	
	protected void reloadLog(AddLogModel logModel, String logId) {
		MainViewTabModel tab = null;
		// Only existing logs are reloaded: new models, empty ids or a missing view model skip the
		// reload.
		if (mainViewModel != null && logId != null && logId.length() > 0 && !logModel.isNew()) {
			try {
				tab = mainViewModel.getOnlineTabByDataId(logId);
				if (tab != null) {
					tab.dispose();
				
					mainViewModel.showTab(tab, false, false);
				}
			} catch (Throwable e) {
				// Reload failures are only logged, so a completed save still returns its params.
				log.error("failed to reload log " + logId);
			}
		}
	}
}
