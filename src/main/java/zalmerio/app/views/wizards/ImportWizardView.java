/*
 * Import step for a wizard archive: it takes the file from the inherited import form, hands it to
 * the wizard manager and reports the outcome. A missing file, or any exception from the import,
 * leads to the error page with its message; success shows a message linking back to the wizards
 * list.
 */
package zalmerio.app.views.wizards;

import java.io.File;

import zalmerio.app.views.common.ImportView;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardManager;

public class ImportWizardView extends ImportView {

    protected String getHeaderTitle() {
        return "Import Wizard";
    }

    protected String getImportDescription() {
        return "Please specify Zalmerio wizard archive full location path or network URL";
    }

    public void doNext() {
        File arch = getFile();

        if (arch == null) {
            addError("No archive file was supplied.");
            redirectToError();
            return;
        }

        try {
            WizardManager wm = SiteManagment.getInstance().getWizardManager(null);
            wm.importWizard(arch);
            redirectToMessage("Wizard operation ended successfully.", null, "/logeye/wizards/wizardsview.jsp", false);
        } catch (Exception e) {
            addError(e.getMessage());
            redirectToError();
        }

    }

}
