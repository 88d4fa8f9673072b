/*
 * Resolves a template, from the templateId parameter or else the CURRENT_TEMPLATE global
 * attribute, creates a new log from it, stores that log in CURRENT_LOG and redirects to the log
 * edit page. A template loaded by id is also written to CURRENT_TEMPLATE, so later requests
 * without an id reuse it.
 */
package zalmerio.app.views.templates;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.log.LogTemplate;

/** 
 * Creates a new log from the selected template and forwards to the log editor.
 */
public class CreateLogAction extends ZalmerioDefaultAction {
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultAction#init()
	 */
	public void init() {
		String id = getParameter("templateId");
		Template template = null;
		// A blank or whitespace-only id counts as absent and falls back to the stored template.
		if(id!= null && !id.trim().equals("")){
			try {
				template = SiteManagment.getInstance().getTemplateManager().getTemplateById(id);
			} catch (Exception e) {
				log.error("Failed load template with id - "+id,e);
				addError("Failed load template with id - "+id);
				sendRedirectToError();
				return;
			}
			setGlobalAttribute("CURRENT_TEMPLATE",template);
		}else{
			template = (Template)getGlobalAttribute("CURRENT_TEMPLATE");
		}
	
		if(template ==null){
			addError("Can not create log without a template!");
			sendRedirectToError();
			return;
		}
	
		// The cast requires a LogTemplate; any other Template type fails here with
		// ClassCastException.
		LogTemplate logtemplate =  (LogTemplate) template;
		LogBrowsingManager lbm = logtemplate.createLogFromTemplate();
		setGlobalAttribute("CURRENT_LOG",lbm);
		setGlobalAttribute("CURRENT_TEMPLATE" , template);
		sendRedirect("/logeye/loggers/admin/logeditaction.jsp");
	}

}
