/*
 * Stops a running scan through the model's runner and returns null. It throws when no model or
 * runner exists and audits the stop as an execute action.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class ScanDirectoryStopBEExecuter extends AddScanDirectoryBEExecuter {

	@Override
	protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {
		if (logModel == null || logModel.getScanRunner() == null) {
			throw new MiddlewareMissingResourceException("No running model found");
		}
		UIScanDirectoryRunner scanRunner = logModel.getScanRunner();
		scanRunner.stop();
		return null;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Stop scan directory", AuditActionType.EXECUTE, AuditActionContext.ADD_DATA);
	}

	/**
	 * Running without the model lock lets a stop reach the runner while the execute step holds
	 * that lock around the scan.
	 */
	@Override
	protected boolean isSynchronized() {
		return false;
	}

}
