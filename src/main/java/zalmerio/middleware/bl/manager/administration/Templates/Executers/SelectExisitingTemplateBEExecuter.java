/*
 * Lists every template the current user can get from the site's template manager. Each one becomes
 * a TemplateModel holding its id, name, description and uid.
 */
package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.TemplatesHandler;

public class SelectExisitingTemplateBEExecuter extends ListViewBEExecuter {

    @Override
    protected List<Object> getListModel() throws Exception {
        List<Object> result = null;
        result = loadAllExistingTemplate();

        return result;
    }


    private List<Object> loadAllExistingTemplate() throws Exception {
        List<Object> result = null;

        TemplateManager mngr = SiteManagment.getInstance().getTemplateManager();
        Template[] all = mngr.getAllTemplates(getUserContext());

        // A null array from the manager returns null instead of an empty list. An empty array
        // gives an empty list.
        if (all != null) {
            result = new ArrayList<>();
            TemplatesHandler handler = new TemplatesHandler();
            for (Template coreTemplate : all) {
                result.add(handler.convertCoreModel(coreTemplate));
            }
        }
        return result;
    }
}
