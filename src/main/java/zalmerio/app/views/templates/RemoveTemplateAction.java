/*
 * Removes the template held in CURRENT_TEMPLATE, the same attribute RemoveTemplateCheckAction
 * fills before asking for confirmation. On success the attribute is cleared and a message leads
 * back to the templates page; if removal throws, the attribute is kept and an error is shown.
 */
package zalmerio.app.views.templates;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;

/** 
 * Removes the current user template.
 */
public class RemoveTemplateAction extends ZalmerioDefaultAction {
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultAction#init()
	 */
	public void init() {
		SiteManagment mgmt = SiteManagment.getInstance();
		TemplateManager tmgr = mgmt.getTemplateManager();
		Template template= null;
		template = (Template)getGlobalAttribute("CURRENT_TEMPLATE");
		if(template ==null){
			addError("Can not find any template to remove!");
			sendRedirectToError();
			return;
		}
		try {
			tmgr.removeUserTemplate(template.getId());
			removeGlobalAttribute("CURRENT_TEMPLATE");
			sendRedirectToMessage("Template removal ended successfully.",null,"/logeye/templates/templateview.jsp",false);
		} catch (Exception e) {
			addError("Failed to remove template");
			sendRedirectToError();
			return;
		}
	}

}
