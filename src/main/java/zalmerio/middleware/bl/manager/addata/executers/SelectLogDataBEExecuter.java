/*
 * Prepares log params for a selection step and records no audit entry. Loaded models are always
 * rejected, so a fresh model is built by createLogModel, which applies the optional system id and
 * parent folder. When the source type changes, the rejected model is kept so that executeProcess
 * can carry its changed record pattern into the new builder if both models use simple params. With
 * a log id set, the builder is only refreshed instead. Build errors are logged, and the current
 * params are returned anyway.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.addata.logparams.simple.SimpleAddLogParams;

public class SelectLogDataBEExecuter extends AddLogDataBEExecuter {

	/**
	 * When true, isValidLoadedModel keeps the rejected model in prevLogModel for pattern
	 * carry-over.
	 */
	protected boolean changeSourceType = false;

	protected AddLogModel prevLogModel = null;

	protected String systemId;

	protected String parentId;

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		try {
			// The log-id branch takes priority, so pattern carry-over only happens for models
			// without a log id.
			if (logModel.getBuilder() != null && getLogId() != null && getLogId().length() > 0) {
				logModel.getBuilder().updateBuilder();
				
			} else if (prevLogModel != null && logModel.getBuilder() != null 
					&& prevLogModel.getBuilder() != null
					&& logModel.getLogParams() != null
					&& prevLogModel.getLogParams() != null
					&& prevLogModel.isPatternChanged()
					&& logModel.getLogParams() instanceof SimpleAddLogParams
					&& prevLogModel.getLogParams() instanceof SimpleAddLogParams) {
				
				logModel.getBuilder().setRecordPattern(prevLogModel.getBuilder().getRecordPattern());
				
				logModel.getLogParams().updateFromBuilder(logModel.getBuilder());//need to update other params from new builder
			}
		} catch (Exception e) {				
			// Build errors are swallowed so that the caller still receives the model's params.
			log.error("Problem in building log", e);			
		}
		return logModel.getLogParams();
	}
	
	@Override
	protected boolean isValidLoadedModel(Object model) {
		if (changeSourceType && model instanceof AddLogModel) {
			//keep the previous model so its pattern can be carried over to the new one
			prevLogModel = (AddLogModel) model;
		}
		//a new model is always required
		return false;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	public boolean isChangeSourceType() {
		return changeSourceType;
	}

	public void setChangeSourceType(boolean changeSourceType) {
		this.changeSourceType = changeSourceType;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	protected AddLogModel createLogModel() throws Exception {
		AddLogModel result = super.createLogModel();
		if (getSystemId() != null && getSystemId().length() > 0) {
			result.setSystemId(getSystemId());
			if (result.getLogParams() != null) {
				try {
					// A failed system init is only logged; the model is still returned with its
					// system id set.
					result.getLogParams().initSystemParams(result.getBuilder(), getSystemId());
				} catch (Exception e) {
					log.error("Failed to init system with id " + getSystemId(), e);
				}
			}
		}
		// The parent folder is applied only when the params expose basic params; otherwise
		// parentId is ignored.
		if (parentId != null && !parentId.isEmpty() && result.getLogParams() != null 
				&& result.getLogParams().getBasicLogParams() != null) {
			result.getLogParams().getBasicLogParams().setParentFolderId(parentId);
		}
		
		return result;
	}
}
