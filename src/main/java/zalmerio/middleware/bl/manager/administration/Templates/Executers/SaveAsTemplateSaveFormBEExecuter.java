/*
 * Saves a submitted save-as-template form. The form path matches SaveAsTemplateFormBEExecuter.
 * getResultObject supplies an empty TemplateModel to receive the form data, and saveResult passes
 * it, with logId and templateId, to TemplatesHandler.
 */
package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.TemplatesHandler;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModel;

public class SaveAsTemplateSaveFormBEExecuter extends SaveFormBEExecuter {

    /**
     * One handler is created per executer instance and used for every save it makes.
     */
    private TemplatesHandler handler = new TemplatesHandler();
    private String logId;
    private String templateId;

    public SaveAsTemplateSaveFormBEExecuter() {
        this.path = SaveAsTemplateFormBEExecuter.FORM_FULL_PATH;
    }

    @Override
    public AuditMessage getAuditMessage() {
        getUserContext();
        return new AuditMessage("Save as template, log: " + logId + " template:" + templateId, AuditActionType.ADD, AuditActionContext.TEMPLATES);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        // Any object other than a TemplateModel returns false without saving. A valid model
        // returns true, or the handler throws.
        if(obj instanceof TemplateModel){
            // The log id is not checked here; it is passed through as set, and the handler throws
            // if it is missing.
            return handler.saveAsTemplate((TemplateModel)obj, templateId, logId, getUserContext());
        }
        return false;
    }

    @Override
    protected Object getResultObject() {
        return new TemplateModel();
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
}
