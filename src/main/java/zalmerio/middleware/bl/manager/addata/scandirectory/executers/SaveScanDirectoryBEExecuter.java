/*
 * Saves the logs a scan found. Under the base class's lock on the model, it asks the runner to
 * update the logs and returns the ScanSaveResult as it comes back. It writes no audit entry and
 * throws when no model or runner exists.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanSaveResult;

/**
 * The Class SaveScanDirectoryBEExecuter.
 */
public class SaveScanDirectoryBEExecuter extends AddScanDirectoryBEExecuter {


  @Override
  public AuditMessage getAuditMessage() {
    return NO_AUDIT;
  }

  @Override
  protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {

    if (logModel == null || logModel.getScanRunner() == null) {
      throw new MiddlewareMissingResourceException("No runner was created");
    }
    UIScanDirectoryRunner scanRunner = logModel.getScanRunner();
    ScanSaveResult result = scanRunner.updateLogs();
    return result;
  }



}
