/*
 * Runs a login attempt through the security-auth plugin configured for pluginId. When the plugin
 * reports success, it logs the user in and turns the plugin's HTTP reply into a JAX-RS response.
 * executeProcess builds login info from preset form parameters or from the servlet request, finds
 * the plugin's validator, and calls the subclass's executeRequest on it. The failed and
 * loginContinue flags are written during the run for callers to read afterwards, and
 * updateUserInformation can change both. A null return means no response was produced.
 */
package zalmerio.middleware.bl.manager.general.executers;

import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.callback.LoginInfoRequest;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.jaas.plugins.PluginZalmerioValidator;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.security.auth.PluginSecurityAuthMetadata;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.rest.resources.general.LoginInfoRequestBuilder;

public abstract class SecurityAuthExecuter extends BEExecuter {
    protected HttpServletRequest request;
    protected String pluginId;
    /**
     * executeProcess sets this only to true, when the state is not VALID. updateUserInformation
     * sets it from the security manager's login result.
     */
    protected boolean failed;
    /**
     * Left true only when no plugin metadata or no validator matched. It becomes false once a
     * validator handles the request.
     */
    protected boolean loginContinue;
    /**
     * When non-null, these replace the servlet request as the source of the login info.
     */
    protected Map<String, List<String>> formParams = null;

    public SecurityAuthExecuter() {

    }

    public SecurityAuthExecuter(HttpServletRequest request, String pluginId) {
        this.request = request;
        this.pluginId = pluginId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isLoginContinue() {
        return loginContinue;
    }

    public void setLoginContinue(boolean loginContinue) {
        this.loginContinue = loginContinue;
    }

    @Override
    public Object executeProcess() throws Exception {
        LoginInfoRequestBuilder loginInfoRequestBuilder = LoginInfoRequestBuilder.builder()
                .setLogin(true);
        // Form parameters take precedence; the request is read only when none were set.
        if (getFormParams() != null) {
            loginInfoRequestBuilder = loginInfoRequestBuilder.setFormParams(getFormParams());
        } else {
            loginInfoRequestBuilder = loginInfoRequestBuilder.updateWithRequest(request);
        }
        LoginInfoRequest loginInfo = loginInfoRequestBuilder.build();
        WebCallbackHandler callbackHandler = new WebCallbackHandler(null, null, request, loginInfo);

        PluginSecurityAuthMetadata selectedAuthPluginsMeta = new SettingsHandler().getSelectedAuthPluginsMeta(pluginId);
        // Starts true, so a missing plugin or validator leaves it true; the validator branch below
        // clears it.
        loginContinue = true;
        if (selectedAuthPluginsMeta != null) {
            PluginKey pluginKey = selectedAuthPluginsMeta.getPluginKey();
            final PluginZalmerioValidator validator = PluginManager.getInstance().getValidatorByKey(pluginKey);
            if (validator != null) {
                loginContinue = false;
                XPLGValidationRequest xplgValidationRequest = new XPLGValidationRequest();
                xplgValidationRequest.setCallbackHandler(callbackHandler);

                // The subclass decides which validator operation runs, either login or callback.
                XPLGValidationResponse res = executeRequest(validator, xplgValidationRequest);

                // A null response is treated like a non-VALID state, so failed is set.
                XPLGValidatorState state = res == null ? null : res.getState();
                if (state == XPLGValidatorState.VALID) {
                    updateUserInformation(res);

                    final ZalmeRioHttpResponse clientResponse = res.getClientResponse();
                    // A status of zero or less means the plugin gave no HTTP reply. The method
                    // then returns null, even though the user may already be logged in.
                    if (clientResponse != null && clientResponse.getStatusCode() > 0) {
                        Response buildResponse = buildFromClientResponse(clientResponse);
                        if (buildResponse != null) {
                            UserContext userContext = UserEnvironment.getUserContext(request);
                            // updateUserInformation may have set failed when the security manager
                            // refused the login. The audit line is skipped in that case, but the
                            // built response is still returned.
                            if (!failed) {
                                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "LOGIN", "login/logout", "SECURITY", "login with security auth " + pluginId + " ok");
                            }
                            return buildResponse;
                        }
                    }
                } else {
                    failed = true;
                }
            }
        }

        // Reached when there is no metadata, no validator, a non-VALID state, or no usable client
        // response.
        return null;

    }

    /**
     * Logs in only when the plugin returned a principal or user info; a response with neither
     * leaves both flags unchanged. Exceptions from the login propagate, which
     * SecurityCallbackAuthExecuter relies on to catch LoginException.
     */
    protected void updateUserInformation(XPLGValidationResponse response) throws Exception {
        if (response == null) {
            return;
        }
        if (response.getPrincipal() != null || response.getUserInfo() != null) {
            LoginInfoRequest loginInfo = LoginInfoRequestBuilder.builder()
                    .setLogin(true)
                    .setLoginContent(response)
                    .build();

            WebCallbackHandler callbackHandler = new WebCallbackHandler(null, null, request, loginInfo);
            failed = !WebSecurityManager.getInstance().login(request, callbackHandler);
            loginContinue = false;
        }
    }

    /**
     * Copies the plugin's status code, every header value and the body, when present, into a
     * JAX-RS response.
     */
    protected Response buildFromClientResponse(ZalmeRioHttpResponse clientResponse) {
        Response.ResponseBuilder builder = Response.status(clientResponse.getStatusCode());
        Map<String, List<String>> responseHeaderFields = clientResponse.getResponseHeaderFields();

        if (responseHeaderFields != null) {
            Iterator<Entry<String, List<String>>> iterator = responseHeaderFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, List<String>> next = iterator.next();
                String key = next.getKey();
                List<String> list = next.getValue();
                // Each value in a header's list becomes its own header with the same name. For
                // example, two Set-Cookie values give two Set-Cookie headers.
                for (String s : list) {
                    builder.header(key, s);
                }

            }
        }
        String content = clientResponse.getContent();
        if (content != null) {
            builder.entity(content);
        }
        // These no-cache headers are added after the plugin's headers, whatever headers the plugin
        // sent.
        builder = builder.header("Cache-Control", "no-store, no-cache, must-revalidate, proxy-revalidate")
                .header("Pragma", "no-cache")
                .header("Expires", "0");
        return builder.build();
    }

    /**
     * A null result counts as a failed validation in executeProcess.
     */
    public abstract XPLGValidationResponse executeRequest(PluginZalmerioValidator validator, XPLGValidationRequest xplgValidationRequest) throws Exception;

    public Map<String, List<String>> getFormParams() {
        return formParams;
    }

    public void setFormParams(Map<String, List<String>> formParams) {
        this.formParams = formParams;
    }
}
