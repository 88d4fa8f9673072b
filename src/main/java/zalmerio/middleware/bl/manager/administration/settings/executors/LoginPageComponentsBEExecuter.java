/*
 * Lists the component names to show on the login page or as tabs; the constructor flag selects
 * which property holds the comma-separated list. An empty property yields the two defaults.
 * Otherwise each listed name is kept, in order, when its component license is valid.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class LoginPageComponentsBEExecuter extends BEExecuter {
    private boolean isLoginPage;

    public LoginPageComponentsBEExecuter(boolean isLoginPage) {
        this.isLoginPage = isLoginPage;
    }

    @Override
    protected Object executeProcess() throws Exception {
        ZalmerioManagment zalmerioManagment = SiteManagment.getInstance().getZalmerioManagment();

        LicenseComponents licenseComponents = new LicenseComponents();

        String propName = isLoginPage ? "license.loginPageComponents" : "license.tabsComponents";

        String licenseComponentsStr = Configuration.getInstance().getPropertiesManager().getProperty(propName, "");
        if (StringUtil.isEmpty(licenseComponentsStr)) {
            licenseComponents.addLoginComponent("ZalmeRio");
            licenseComponents.addLoginComponent("PortX");
        } else {
            // Entries are not trimmed, so a space after a comma becomes part of the next name.
            String[] components = licenseComponentsStr.split(",");
            for (int i = 0; i < components.length; i++) {
                String component = components[i];
                // PortX is also shown whenever ZalmeRio is valid, even without its own license.
                if ((zalmerioManagment.isComponentLicenseValid(component)) ||
                        ("PortX".equals(component) && zalmerioManagment.isComponentValid("ZalmeRio"))){
                    // On the tabs, Audity also needs a deployed Audity app; on the login page its
                    // license is enough. For example "ZalmeRio,Audity" on tabs, with both licensed
                    // but Audity not deployed, yields only ZalmeRio.
                    if (isLoginPage || !"Audity".equals(component) || (AppsManager.getInstance().getAppDeploy("Audity") != null)){
                        licenseComponents.addLoginComponent(component);
                    }
                }
            }
        }

        return licenseComponents;
    }

    public static class LicenseComponents {
        public List<String> loginComponents = new ArrayList<>();

        public void addLoginComponent(String component) {
            loginComponents.add(component);
        }
    }
}
