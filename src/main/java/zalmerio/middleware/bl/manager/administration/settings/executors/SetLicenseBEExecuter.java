/*
 * Carries license text, an uploaded file and a user context set by the caller. It hands them to
 * LicenseHandler.setLicense with the user's localization service and returns that method's
 * response.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.io.File;

import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

public class SetLicenseBEExecuter extends BEExecuter {
    String licenseText;
    File licenseFile;
    UserContext userContext;
    
    @Override
    protected Object executeProcess() throws Exception {
        return LicenseHandler.setLicense(getUserContext(), getLicenseText(), getLicenseFile(), getUserData().getLocalizationService());
    }

    public String getLicenseText() {
        return licenseText;
    }

    public void setLicenseText(String licenseText) {
        this.licenseText = licenseText;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * Returns the context set through setUserContext, so that setter must be called before
     * execution or a null context reaches the handler and its audit entry.
     */
    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }
}
