/*
 * Serves the save-as-template form by setting the inherited path to the JSON definition that the
 * save executer also uses.
 */
package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class SaveAsTemplateFormBEExecuter extends FormBEExecuter {

    public static final String FORM_FULL_PATH = "administration/templates/form/saveastemplate.json";

    public SaveAsTemplateFormBEExecuter(){
        this.path = FORM_FULL_PATH;
    }
}
