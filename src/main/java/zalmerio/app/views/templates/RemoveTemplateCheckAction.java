/*
 * Loads the template given by the templateId parameter, or falls back to CURRENT_TEMPLATE, and
 * asks the user to confirm its removal with a message that continues to the removetemplate.jsp
 * page. RemoveTemplateAction later removes whatever template that attribute holds.
 */
package zalmerio.app.views.templates;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;

/** 
 * Asks the user to confirm the removal of a template.
 */
public class RemoveTemplateCheckAction extends ZalmerioDefaultAction {
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultAction#init()
	 */
	public void init() {
		SiteManagment mgmt = SiteManagment.getInstance();
		TemplateManager tmgr = mgmt.getTemplateManager();
		String id = getParameter("templateId");
		Template template = null;
		if(id!= null && !id.trim().equals("")){
			try {
				template = tmgr.getTemplateById(id);
			} catch (Exception e) {
				log.error("Failed to load template for id "+id,e);
				addError("Failed to load template for id "+id);
				sendRedirectToError();
				return;
			}
			// Stored right away so the removal step that follows confirmation works on this
			// template.
			setGlobalAttribute("CURRENT_TEMPLATE",template);
		}else{
			template = (Template)getGlobalAttribute("CURRENT_TEMPLATE");
		}
	
		if(template ==null){
			addError("Can not find any template to remove!");
			sendRedirectToError();
			return;
		}
		
		sendRedirectToMessage("Are you sure you want to remove the template - "+template.getName(),"Operation verfication","/logeye/templates/removetemplate.jsp",false);
	}

}
