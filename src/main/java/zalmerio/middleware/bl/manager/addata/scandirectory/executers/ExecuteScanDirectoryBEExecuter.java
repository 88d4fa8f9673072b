/*
 * Starts a directory scan on the model's runner and packs the outcome into a ScanExecuteResult.
 * The inherited executeProcess() supplies the model and applies any update params, then calls this
 * executeProcess(ScanDirectoryModel) inside a lock on the model. The scan runs first. Its tree
 * result is turned into a view only when a view builder is set, and the summary is added when it
 * is not null. isValidLoadedModel always answers false, after disposing any loaded model.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanExecuteResult;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanSummary;

public class ExecuteScanDirectoryBEExecuter extends AddScanDirectoryBEExecuter {

  @Override
  public AuditMessage getAuditMessage() {
    return new AuditMessage("Scan directory: " + updateParams.getDirectoryParams().getDirectory(), AuditActionType.VIEW, AuditActionContext.ADD_DATA);
  }

  @Override
  protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {
    if (logModel == null || logModel.getScanRunner() == null) {
      throw new MiddlewareMissingResourceException("No runner was created");
    }
    UIScanDirectoryRunner scanRunner = logModel.getScanRunner();
    // execute the scan folder
    scanRunner.executeScanDirectory();

    ScanExecuteResult result = new ScanExecuteResult();
    // Without a view builder, the result carries only the summary.
    if (viewBuilder != null) {
      TreeDataModel model = scanRunner.buildTreeResult();
      Object viewModel = buildViewModel(model);
      result.setScanView(viewModel);
    }

    ScanSummary summary = scanRunner.buildSummary();
    if (summary != null) {
      result.setScanSummary(summary);
    }
    return result;
  }

  @Override
  protected boolean isValidLoadedModel(Object model) {
    ScanDirectoryModel scanModel = (ScanDirectoryModel) model;
    if (scanModel != null) {
      scanModel.dispose();
    }
    return false;
  }

}
