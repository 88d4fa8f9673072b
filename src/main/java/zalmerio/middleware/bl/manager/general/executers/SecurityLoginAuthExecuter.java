/*
 * Starts a plugin login by sending the request to the validator's login operation. State checks,
 * the user login and response building all come from SecurityAuthExecuter.
 */
package zalmerio.middleware.bl.manager.general.executers;

import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.jaas.plugins.PluginZalmerioValidator;

public class SecurityLoginAuthExecuter extends SecurityAuthExecuter {


    public SecurityLoginAuthExecuter() {

    }

    public SecurityLoginAuthExecuter(HttpServletRequest request, String pluginId) {
        super(request, pluginId);
    }

    @Override
    public XPLGValidationResponse executeRequest(PluginZalmerioValidator validator, XPLGValidationRequest xplgValidationRequest) throws Exception {
        return validator.getValidator().login(xplgValidationRequest);
    }
}
