/*
 * Converts core templates to TemplateModel and saves user templates built from a log.
 * saveAsTemplate always builds a new template from the log's browsing manager through the
 * "simpleLog" builder. It takes the name and description from the model and picks the uid either
 * from an existing template or from the name. It then adds the result with addUserTemplate.
 * getTemplateModelById loads a template as a model, or returns a blank one when the id is empty.
 */
package zalmerio.middleware.bl.manager.administration.Templates;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateBuilderFactory;
import zalmerio.eye.template.log.SimpleLogTemplateBuilder;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModel;

public class TemplatesHandler extends ModelHandler {

    public TemplateModel convertCoreModel(Template template) {

        TemplateModel result = new TemplateModel();

        result.setId(template.getId());
        result.setName(template.getName());
        result.setDescription(template.getDescription());
        result.setUid(template.getUid());
        return result;
    }

    public boolean saveAsTemplate(TemplateModel templateModel, String templateId, String logId, UserContext userContext) throws Exception {

        Template template = null;

        // Checked before any lookup, so a null model fails before the log id is converted or a
        // template is built.
        if (templateModel == null) {
            throw new MiddlewareException("Can not save template: no template details was supplied");
        }

        logId = FoldersAndLogsHelper.getCoreId(logId);

        // With a template id, the looked-up template is replaced by one built from the log that keeps
        // its id and uid, so it is saved over the looked-up one, and takes name and description
        // from the model.
        if (templateId != null && templateId.length() > 0) {
            // If no template has this id, the branch still builds and saves a template. Its name
            // and description come from the model, but this method sets no id or uid on it.
            Template found = SiteManagment.getInstance().getTemplateManager().getTemplateById(templateId);
            template = createCoreTemplate(logId);
            template.setName(templateModel.getName());
            template.setDescription(templateModel.getDescription());
            if (found != null) {
                template.setId(templateId);
                template.setUid(found.getUid());
            }
        }else if (logId != null && logId.length() > 0) {
            template = createCoreTemplate(logId);
            template.setName(templateModel.getName());
            template.setDescription(templateModel.getDescription());
            // A fresh uid is derived from the model's name, so a new template gets no id or uid
            // from an existing one.
            template.setUid(ZalmerioUtil.generateID(templateModel.getName()));
        }
        // This is reached only when both ids are empty. The template-id branch either produces a
        // template or throws inside createCoreTemplate.
        if (template == null) {
            throw new MiddlewareException("Can not save template: no template id nor log id was supplied");
        }

        SiteManagment.getInstance().getTemplateManager().addUserTemplate(template, userContext);

        return true;
    }

    /**
     * A null or empty id returns an empty TemplateModel. A non-empty id that matches no template
     * throws MiddlewareException instead of returning null.
     */
    public TemplateModel getTemplateModelById(String id) throws Exception {

        TemplateModel result = null;

        if (id != null && id.length() != 0) {
            Template template = SiteManagment.getInstance().getTemplateManager().getTemplateById(id);
            if (template == null) {
                throw new MiddlewareException("Template was not found (id: " + id + ")");
            }
            result = convertCoreModel(template);
        } else {
            result = new TemplateModel();
        }

        return result;
    }

    private Template createCoreTemplate(String logId) throws Exception {

        // Both saveAsTemplate branches depend on this check, so a template id given with an empty
        // log id fails here.
        if(logId == null || logId.length() == 0){
            throw new MiddlewareException("Cannot create template. log id can not be empty");
        }
        LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);

        // The factory result is cast to SimpleLogTemplateBuilder, and its manager has to be set
        // before buildTemplate reads the log.
        SimpleLogTemplateBuilder builder = (SimpleLogTemplateBuilder) TemplateBuilderFactory.getTemplateBuilderByType("simpleLog");
        builder.setManager(lbm);
        return builder.buildTemplate();
    }
}
