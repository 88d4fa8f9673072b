/*
 * Saves the license map that the license view left in LICENSE_SETTINGS_MAP and has
 * ZalmerioManagment update its properties. It then shows an error page or a success message,
 * depending on what saveNewLicense returned.
 */
package zalmerio.app.views.settings;

import java.util.Map;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;

public class SaveLicenseAction extends ZalmerioDefaultAction{

    public void init() {
        Map map = (Map)getGlobalAttribute("LICENSE_SETTINGS_MAP");

        SiteManagment mgmt = SiteManagment.getInstance();
        ZalmerioLicenseManager man = ZalmerioLicenseManager.getInstance();

        boolean suc = man.saveNewLicense(map);
        ZalmerioManagment xman = mgmt.getZalmerioManagment();
        // The update runs before the result is checked, so it happens even when saving failed.
        xman.updateProperties();

        if(!suc){
            addError("Saving License was failed.");
            addError("Please check your license parameters.");
            sendRedirectToError();
            return;
        }
        sendRedirectToMessage("Configuration saved successfully.", null,"/logeye/logEyePortal.jsp", false);
    }

}
