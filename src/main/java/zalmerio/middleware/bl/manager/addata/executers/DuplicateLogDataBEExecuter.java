/*
 * Copies an existing log. After the base class's updateSelectedLog, the builder is put in
 * duplicate mode and its id, edit mode and imported flag are cleared, along with the model's log
 * id, so the copy is treated as a new log. isValidLoadedModel rejects every model.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

/**
 * Business Execution Object for displaying and updating log Parameters
 */
public class DuplicateLogDataBEExecuter extends AddLogDataBEExecuter {

      @Override
      public AuditMessage getAuditMessage() {
            return new AuditMessage("Duplicate log: " + getLogId(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
      }

      @Override
      protected Object executeProcess(AddLogModel logModel) throws Exception {

            // Refreshes the builder only when a builder and a non-empty id both exist; the log
            // parameters are returned either way.
            if(logModel.getBuilder() != null && getLogId() != null && getLogId().length() > 0){
                  logModel.getBuilder().updateBuilder();
            }

            return logModel.getLogParams();
      }

      @Override
      protected void updateSelectedLog(AddLogModel model, SimpleLogBrowserBuilder builder, LogBrowsingManager lbm) throws Exception {
            super.updateSelectedLog(model, builder, lbm);
            // Applied only when a manager was loaded; unlike template creation, it also sets
            // duplicate mode on the builder.
            if(lbm != null){
                  builder.setDuplicateMode(true);
                  builder.setID(null);
                  builder.setEditMode(false);
                  model.setLogId(null);
                  builder.setImported(false);
            }
      }

      @Override
      protected boolean isValidLoadedModel(Object model) {
            return false;
      }
}
