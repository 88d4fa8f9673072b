/*
 * Lists user and system templates as TemplateModelType items tagged with their kind. Each public
 * method creates its own TemplateManager and queries it with the user context from UserData.
 * convert copies id, name, description and type from each core template and sets the
 * user-or-system tag. getAllTemplates returns user templates first, then system templates.
 */
package zalmerio.middleware.bl.manager.administration.Templates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.TemplatesViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModelType;

public class TemplatesHelper {

    public List getAllTemplates(UserData userData) throws Exception {

        List result = new ArrayList();

        TemplateManager mngr = new TemplateManager();
        Template[] userTemplates = mngr.getAllUserTemplates(userData.getUserContext());
        Template[] systemTemplates = mngr.getAllSystemTemplates(userData.getUserContext());
        // These literals have the same text as the static names in TemplatesViewBEExecuter, which
        // the other two methods read.
        result.addAll(convert(userTemplates, "userTemplate"));
        result.addAll(convert(systemTemplates, "systemTemplate"));
        return result;
    }

    public List getSystemTemplates(UserData userData) throws Exception {
        List result = new ArrayList();
        TemplateManager mngr = new TemplateManager();
        Template[] systemTemplates = mngr.getAllSystemTemplates(userData.getUserContext());
        result.addAll(convert(systemTemplates, TemplatesViewBEExecuter.systemTemplate));
        return result;
    }

    /**
     * templates must not be null, since its length is read directly. An empty array yields an
     * empty list, and the output keeps the input order.
     */
    private Collection convert(Template[] templates, String templateType) {
        List result = new ArrayList();
        for(int i=0; i < templates.length; i++){

            TemplateModelType newTemplate = new TemplateModelType(
                                                templates[i].getId(),
                                                templates[i].getName(),
                                                templates[i].getDescription(),
                                                templates[i].getType()
                                                );

            newTemplate.setUserOrSystemTemplateType(templateType);
            result.add(newTemplate);

        }

        return result;
    }

    public List getUserTemplates(UserData userData) throws Exception {
        List result = new ArrayList();
        TemplateManager mngr = new TemplateManager();
        Template[] userTemplates = mngr.getAllUserTemplates(userData.getUserContext());
        result.addAll(convert(userTemplates, TemplatesViewBEExecuter.userTemplate));
        return result;
    }
}
