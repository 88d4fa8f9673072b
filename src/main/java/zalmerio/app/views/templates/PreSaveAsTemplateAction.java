/*
 * Finds a log, from the LOG_ID parameter or else the CURRENT_LOG global attribute, and builds a
 * template from it with the simpleLog template builder. The result is stored in CURRENT_TEMPLATE
 * before redirecting to the save-as-template page, where SaveAsTemplateView reads that attribute
 * when no templateId is given.
 */
package zalmerio.app.views.templates;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateBuilderFactory;
import zalmerio.eye.template.log.SimpleLogTemplateBuilder;

/** 
 * Builds a template from the selected log and forwards to the save template page.
 */
public class PreSaveAsTemplateAction extends ZalmerioDefaultAction {
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultAction#init()
	 */
	public void init() {
		String id = getParameter("LOG_ID");
		LogBrowsingManager lbm = null;
		if(id!= null && !id.trim().equals("")){
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			} catch (Exception e) {
				log.error("Failed to load log with id - "+id,e);
				addError("Failed to load log with id - "+id);
				sendRedirectToError();
				return;
			}
		}else{
			lbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
		}
	
		// Rejects a missing log, a log without an id, and a merged log manager, so merged logs
		// cannot be saved as templates.
		if(lbm==null || lbm.getId()==null || lbm instanceof MergedLogBrowserManager){
			addError("You must select a log before saveing as Template.");
			sendRedirectToError();
			return;
		}
		// The cast requires the factory to return a SimpleLogTemplateBuilder for the simpleLog
		// type; the builder must receive the log before buildTemplate is called.
		SimpleLogTemplateBuilder builder = (SimpleLogTemplateBuilder)TemplateBuilderFactory.getTemplateBuilderByType("simpleLog");
		builder.setManager(lbm);
		Template template;
		try {
			template = builder.buildTemplate();
		} catch (Exception e) {
			log.error("Failed to build template for log with id - "+id,e);
			addError("Failed to build template for log with id - "+id);
			sendRedirectToError();
			return;
		}
		setGlobalAttribute("CURRENT_TEMPLATE",template);
		sendRedirect("/logeye/templates/saveastemplate.jsp");
	}
}
