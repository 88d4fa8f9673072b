/*
 * Starts a wizard: looks it up by the wizardPath parameter, stores a new builder under
 * WIZARD_BUILDER for later wizard views, and redirects to the URL of the controller's head view. A
 * failed lookup logs, records an error and redirects to the error page instead.
 */
package zalmerio.app.views.wizards;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;

public class WizardStarterAction extends ZalmerioDefaultAction 
{
	public void init()
	{
		String wizardPath = getParameter("wizardPath");
		
		WizardManager wmg = SiteManagment.getInstance().getWizardManager(null);
		
		WizardInfo info = null;
		try
		{
			info = wmg.getWizardByPath(wizardPath);
		}catch(Exception e)
		{
			log.error("Failed to get wizard with path - "+wizardPath,e);
			addError("Failed to get wizard with path - "+wizardPath);
			sendRedirectToError();
			return;
		}
		
		DefaultWizardBuilder builder = (DefaultWizardBuilder)info.createWizardBuilder();
		setGlobalAttribute("WIZARD_BUILDER",builder);
		
		WizardControler controler = builder.getControler();
		
		// With no head view no redirect is sent, though the builder is already stored.
		if(controler.getHead() != null)
			sendRedirect(controler.getHead().getViewURL());
	}
}
