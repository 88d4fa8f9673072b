/*
 * Splits a submitted sample into events, loads them into the model's string builder and rebuilds
 * it. It then produces the result through a view executer that init creates from the same request,
 * so init must run before executeProcess.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.AddLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;

/**
 * Update log pattern to the given sample.<br>
 * <br>
 * Includes pattern suggestion (OPTIONAL).
 *
 */
public class LogSampleUpdateBEExecuter extends AddLogDataBEExecuter {

	protected PatternViewLogDataBEExecuter viewExecuter = null;
	protected String sample = null;
	/**
	 * Read only in init, so it must be set before init to reach the view executer.
	 */
	protected boolean verifyUnfitPattern = true;

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		// With no sample or no string builder, the events stay as they are and only the view is
		// produced. Lines split on LF or CRLF, so "a\r\nb" gives a and b, and trailing empty lines
		// are dropped.
		if (sample != null && logModel.getStringBuilder() != null) {
			String[] events = sample.split("\r?\n");
			if (events != null) {
				logModel.getStringBuilder().setEvents(events);
				logModel.getStringBuilder().updateBuilder();
			}
		}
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
		// The view executer is told not to update the builder; executeProcess rebuilds the string
		// builder itself before delegating.
		viewExecuter.setUpdateBuilder(false);
		viewExecuter.setVerifyUnfitPattern(verifyUnfitPattern);
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Update log sample", AuditActionType.CHANGE,
				AuditActionContext.ADD_DATA);
	}

	public boolean isVerifyUnfitPattern() {
		return verifyUnfitPattern;
	}

	public void setVerifyUnfitPattern(boolean verifyUnfitPattern) {
		this.verifyUnfitPattern = verifyUnfitPattern;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}
}
