/*
 * Builds a LoginPageNotificationInformation whose notification URL comes from the
 * loginPageNotificationURL property. The URL is set only when the call.online.notifications
 * property is true or absent; otherwise the model is returned without it.
 */
package zalmerio.middleware.bl.manager.general.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.pojo.LoginPageNotificationInformation;

public class LoginPageNotificationBEExecuter extends BEExecuter {

    public LoginPageNotificationBEExecuter(HttpServletRequest request) {
    }

    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        return null;
    }

    @Override
    protected Object executeProcess() throws Exception {
        LoginPageNotificationInformation model = new LoginPageNotificationInformation();

        // The second argument makes the default true, so the URL is filled in unless the property
        // is explicitly false.
        if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("call.online.notifications",true)) {
            model.setLoginPageNotificationURL(Configuration.getInstance().getPropertiesManager().getProperty("loginPageNotificationURL"));
        }

        return model;
    }
}
