/*
 * Delegates all work to a view executer that init creates and configures from the same request;
 * executeProcess only forwards to it, so init must run first.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.AddLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;

/**
 * Reset the log builder to sample.<br>
 * <br>
 * Includes pattern suggestion.
 *
 */
public class LogSampleResetBEExecuter extends AddLogDataBEExecuter {

	protected PatternViewLogDataBEExecuter viewExecuter = null;
	/**
	 * Read only in init, so it must be set before init to reach the view executer.
	 */
	protected boolean verifyUnfitPattern = true;

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		return viewExecuter.executeProcess(logModel);
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// init the view executor
		viewExecuter = new PatternViewLogDataBEExecuter();
		viewExecuter.init(request);
		viewExecuter.setShowPatternsSection(true);
		viewExecuter.setShowEventsSection(true);
		// Unlike the update executer, this one tells the view executer to update the builder.
		viewExecuter.setUpdateBuilder(true);
		viewExecuter.setVerifyUnfitPattern(verifyUnfitPattern);
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Reset log sample", AuditActionType.CHANGE,
				AuditActionContext.ADD_DATA);
	}

	public boolean isVerifyUnfitPattern() {
		return verifyUnfitPattern;
	}

	public void setVerifyUnfitPattern(boolean verifyUnfitPattern) {
		this.verifyUnfitPattern = verifyUnfitPattern;
	}

}
