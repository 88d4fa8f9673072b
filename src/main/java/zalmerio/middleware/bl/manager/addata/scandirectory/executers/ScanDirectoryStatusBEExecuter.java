/*
 * Reports scan progress as a ScanSummary taken from the model's runner. When no model or runner
 * exists, it returns an empty ScanSummary, so polling before a scan does not fail. It writes no
 * audit entry.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanSummary;

public class ScanDirectoryStatusBEExecuter extends AddScanDirectoryBEExecuter {
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {
		if (logModel == null || logModel.getScanRunner() == null) {
			return new ScanSummary();
		}

		UIScanDirectoryRunner scanRunner = logModel.getScanRunner();
		ScanSummary result = scanRunner.getScanStatus();
		return result;
	}

	@Override
	protected boolean isSynchronized() {
		// return false so the executer won't be blocked by other processes while
		// executing
		return false;
	}

}
