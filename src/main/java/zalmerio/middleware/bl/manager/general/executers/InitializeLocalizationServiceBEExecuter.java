/*
 * Looks up the user's properties from the servlet request and gets a LocalizationService for them
 * from the LocalizationManager singleton. It stores that service in the inherited userData and
 * returns true. The request has to be set through setRequest before execution, and no audit
 * message is produced.
 */
package zalmerio.middleware.bl.manager.general.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.commons.localization.LocalizationService;

public class InitializeLocalizationServiceBEExecuter extends BEExecuter {

    private HttpServletRequest request;

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        UserProperties userProperties = UserEnvironment.getUserProp(request);
        LocalizationService localizationService = LocalizationManager.getInstance().getLocalizationService(userProperties);
        // This replaces any service already held in userData. SystemGeneralInfoBEExecuter, by
        // contrast, sets one only when none is present.
        userData.setLocalizationService(localizationService);
        return true;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
