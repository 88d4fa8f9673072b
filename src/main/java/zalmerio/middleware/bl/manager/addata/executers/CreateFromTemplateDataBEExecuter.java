/*
 * Starts a new log from a template: the log id holds the template id, the template manager builds
 * a log browsing manager from it, and updateSelectedLog then clears the builder's id, edit mode
 * and imported flag and the model's log id, so the model's isNew() reports true.
 * isValidLoadedModel returns false for every model passed in.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

/**
 * Business Execution Object for displaying and updating log Parameters
 */
public class CreateFromTemplateDataBEExecuter extends AddLogDataBEExecuter {

      @Override
      public AuditMessage getAuditMessage() {
            return new AuditMessage("Create log from templte: " + getLogId(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
      }

      @Override
      protected Object executeProcess(AddLogModel logModel) throws Exception {

            // Refreshes the builder only when a builder and a non-empty id both exist; the log
            // parameters are returned either way and may be null.
            if(logModel.getBuilder() != null && getLogId() != null && getLogId().length() > 0){
                  logModel.getBuilder().updateBuilder();
            }

            return logModel.getLogParams();
      }

      @Override
      protected void updateSelectedLog(AddLogModel model, SimpleLogBrowserBuilder builder, LogBrowsingManager lbm) throws Exception {
            // The base update runs first, and identity is cleared only when a manager was actually
            // produced.
            super.updateSelectedLog(model, builder, lbm);
            if(lbm != null){
                  builder.setID(null);
                  builder.setEditMode(false);
                  model.setLogId(null);
                  builder.setImported(false);
            }
      }

      @Override
      protected LogBrowsingManager getLogBrowsingManager() throws Exception {
            // The id is cast to LogTemplate, so an id naming another template type throws
            // ClassCastException, while an unknown id gives null.
            LogTemplate template = (LogTemplate) SiteManagment.getInstance().getTemplateManager().getTemplateById(getLogId());
            if(template != null){
                  return template.createLogFromTemplate();
            }

            return null;
      }

      @Override
      protected boolean isValidLoadedModel(Object model) {
            return false;
      }
}
