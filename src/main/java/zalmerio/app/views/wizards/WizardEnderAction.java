/*
 * Final wizard step: it reads the closing title and message from the step control at the
 * viewControlPosition parameter, with defaults. It then drops the CURRENT_LOG global attribute and
 * redirects to a message page that leads back to the portal.
 */
package zalmerio.app.views.wizards;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardViewControl;

public class WizardEnderAction extends ZalmerioDefaultAction {

    public void init() {

        int position = Integer.parseInt(getParameter("viewControlPosition"));

        DefaultWizardBuilder builder = (DefaultWizardBuilder) getGlobalAttribute("WIZARD_BUILDER");

        WizardViewControl view = builder.getControler()
            .getWizardViewControlByPosition(position, true);

        String title = view.getProperty("title", "Operation done.");
        String message = view.getProperty("message", "Wizard operation ended successfully.");

        removeGlobalAttribute("CURRENT_LOG");
        sendRedirectToMessage(message, title, "/logeye/logEyePortal.jsp", true);
    }

}
