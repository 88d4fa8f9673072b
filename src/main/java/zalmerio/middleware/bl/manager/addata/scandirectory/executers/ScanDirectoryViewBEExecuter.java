/*
 * Returns a view of the current scan tree without running a new scan: the model's runner builds
 * its tree result, and buildViewModel turns it into the response. It throws when no model or
 * runner exists, returns null when no tree is available, and audits the request as a view.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class ScanDirectoryViewBEExecuter extends AddScanDirectoryBEExecuter {

	@Override
	protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {
		if (logModel == null || logModel.getScanRunner() == null) {
			throw new MiddlewareMissingResourceException("No runner was created");
		}
		UIScanDirectoryRunner scanRunner = logModel.getScanRunner();
		TreeDataModel treeModel = scanRunner.buildTreeResult();
		if (treeModel == null) {
			return null;
		}
		return buildViewModel(treeModel);
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Get scan directory view", AuditActionType.VIEW, AuditActionContext.ADD_DATA);
	}

}
