/*
 * Copies the builder's current record pattern into the string builder and rebuilds it, which
 * restores the last saved pattern state. The process returns null in every case.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

/**
 * this class will restore the current pattern based on the pattern update (and not the original).
 *
 */
public class PatternWizardLogResetUpdateBEExecuter extends AddLogDataBEExecuter {

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Reset pattern wizard, logId = "+getLogId(), AuditActionType.EXECUTE, AuditActionContext.ADD_DATA);
	}
	
	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {

		if (logModel.getBuilder() != null) {
			// With no string builder there is nothing to rebuild, and the call has no effect.
			if (logModel.getStringBuilder() != null) {
				String recordPattern = logModel.getBuilder().getRecordPattern();
				logModel.getStringBuilder().setRecordPattern(recordPattern);
				logModel.getStringBuilder().updateBuilder();
			}
			return null;
		}
		else
			return null;
	}
	
}
