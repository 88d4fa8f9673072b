/*
 * Handles the callback step of a plugin login by sending the request to the validator's callback
 * operation. When the follow-up login is rejected, it redirects back to the login page with the
 * error message.
 */
package zalmerio.middleware.bl.manager.general.executers;

import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.login.LoginException;

import zalmerio.eye.jaas.plugins.PluginZalmerioValidator;

public class SecurityCallbackAuthExecuter extends SecurityAuthExecuter {


    public SecurityCallbackAuthExecuter() {

    }

    public SecurityCallbackAuthExecuter(HttpServletRequest request, String pluginId) {
        super(request, pluginId);
    }

    @Override
    public XPLGValidationResponse executeRequest(PluginZalmerioValidator validator, XPLGValidationRequest xplgValidationRequest) throws Exception {
        return validator.getValidator().callback(xplgValidationRequest);
    }

    @Override
    protected void updateUserInformation(XPLGValidationResponse response) throws Exception {
        // Only LoginException is caught here; any other exception still propagates to
        // executeProcess.
        try {
            super.updateUserInformation(response);
        } catch (LoginException e) {
            log.error("An error occured during login", e);
            failed = true;
            String message = e.getMessage();
            ZalmeRioHttpResponse clientResponse = new ZalmeRioHttpResponse();
            // This redirect replaces any client response the plugin sent. executeProcess therefore
            // returns a 301 to the login page, with failed set and no audit line.
            clientResponse.setStatusCode(301);
            // A null message falls back to "Login failed". Otherwise the message is URL-encoded so
            // it fits the query, e.g. "Bad user" becomes "Bad+user".
            clientResponse.getResponseHeaderFields().put("Location", Arrays.asList("/logeye/root.jsp#/login?loginErrorMessage=" + (message == null ? "Login failed" : URLEncoder.encode(message, StandardCharsets.UTF_8))));
            response.setClientResponse(clientResponse);

        }
    }
}
