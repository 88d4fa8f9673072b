/*
 * Saves a user template built from a log. logId, templateId and templateModel are set through the
 * setters before the executer runs. executeProcess requires a log id, converts it with
 * FoldersAndLogsHelper.getCoreId and delegates to TemplatesHandler.saveAsTemplate, which returns
 * true or throws.
 */
package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.Templates.TemplatesHandler;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModel;

public class SaveAsTemplateBEExecuter extends BEExecuter {

    private String logId;
    private String templateId;
    private TemplateModel templateModel;

    @Override
    public AuditMessage getAuditMessage() {
        getUserContext();
        // Fields are joined as they are, so an unset id appears as "null" in the message.
        return new AuditMessage("Save as template, log: " + logId + " template:" + templateId, AuditActionType.ADD, AuditActionContext.TEMPLATES);
    }

    @Override
    protected Object executeProcess() throws Exception {

        TemplatesHandler handler = new TemplatesHandler();

        // A null or empty log id always throws here, even when templateId is set, although the
        // handler itself could reach its template-id branch.
        if (logId != null && !logId.isEmpty()) {
            // The field is overwritten with the converted id before it is passed on.
            logId = FoldersAndLogsHelper.getCoreId(logId);
            return handler.saveAsTemplate(templateModel, templateId, logId, getUserContext());
        } else {
            throw new MiddlewareException("could not load log customization: log id is empty");
        }
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }
}
