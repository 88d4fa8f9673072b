/*
 * Handles plugin-based login and identity-provider callbacks and returns a JSON result with a
 * bearer token. Each endpoint funnels into securityAuthLogin. With security enabled, that method
 * runs a login or callback executer for the plugin and may then run a web login. With security
 * disabled, it mints a token for a fixed user instead. On success it registers the token as a
 * session, adds the token and CSRF headers, fills any redirect URL and writes an audit entry. On
 * failure or exception it answers 403 with an error message.
 */
package zalmerio.middleware.rest.resources.general;

import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zalmerio.common.messaging.ZalmeRioSession;
import zalmerio.common.messaging.ZalmeRioSessionManager;
import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.general.executers.SecurityAuthExecuter;
import zalmerio.middleware.bl.manager.general.executers.SecurityCallbackAuthExecuter;
import zalmerio.middleware.bl.manager.general.executers.SecurityLoginAuthExecuter;
import zalmerio.middleware.bl.manager.general.pojo.LoginResult;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.security.JwtRequest;
import zalmerio.middleware.rest.security.ZalmerioJwtCreator;

@Path("/general/login/v1.0/")
public class SecurityAuthResource extends ZalmeRioRestResource {

    /**
     * Both auth endpoints pass login=true, so a SecurityLoginAuthExecuter is used. All callback
     * and ACS endpoints pass false and get a SecurityCallbackAuthExecuter.
     */
    @GET
    @Path("auth/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityGetAuthLogin(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, true);
    }

    @POST
    @Path("auth/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityPostAuthLogin(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, true);
    }

    @GET
    @Path("callback/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityGetAuthCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, false);
    }

    @POST
    @Path("callback/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityPostAuthCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, false);
    }

    @GET
    @Path("simple/acs/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityGetAcsCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, false);
    }

    @POST
    @Path("simple/acs/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityPostAcsCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, false);
    }

    /**
     * The GET ACS variant has no form body, so the query parameters are converted into the same
     * map shape that the POST variant receives as form fields.
     */
    @GET
    @Path("acs/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securitySamlGetAcsCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId) throws Exception {
        return securityAuthLogin(request, pluginId, false, createMapFromQueryParams(request));
    }

    @POST
    @Path("acs/{pluginId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response securitySamlPostAcsCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId, MultivaluedMap<String, String> formParams) throws Exception {
        return securityAuthLogin(request, pluginId, false, formParams);
    }

    @POST
    @Path("form/acs/{pluginId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response securityFormPostAcsCallback(@Context HttpServletRequest request, @PathParam("pluginId") String pluginId, MultivaluedMap<String, String> formParams) throws Exception {
        return securityAuthLogin(request, pluginId, false, formParams);
    }

    /**
     * Returns null rather than an empty map when the request has no parameters, which matches the
     * null that the parameterless overload passes to the executer.
     */
    protected Map<String, List<String>> createMapFromQueryParams(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        if (parameterMap.isEmpty())
            return null;

        Map<String, List<String>> result = new HashMap<>();
        // Iterate over the parameter map

        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            // Arrays.asList wraps the value array as a fixed-size list backed by that array, so
            // each key keeps all of its repeated values in request order.
            List<String> list = Arrays.asList(entry.getValue());

            result.put(entry.getKey(), list);
        }
        return result;
    }

    /**
     * Used by the endpoints that carry no form data; the executer then receives null form params.
     */
    private Response securityAuthLogin(HttpServletRequest request, String pluginId, boolean login) throws Exception {
        return securityAuthLogin(request, pluginId, login, null);
    }

    /**
     * The response object and its LoginResult are created first and changed in place. The early
     * 200 response, the 403 paths and the final success builder all wrap the same object. Every
     * exception inside is caught and turned into a 403 instead of propagating.
     */
    private Response securityAuthLogin(HttpServletRequest request, String pluginId, boolean login, Map<String, List<String>> formParams) throws Exception {
        ZalmeRioResponse response = new ZalmeRioResponse();
        response.setSuccess(true);

        LoginResult loginResult = new LoginResult();
        response.setResponse(loginResult);

        Response rsResponse = Response.status(200).entity(response).build();
        boolean failed = false;
        try {
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {
                // The boolean only chooses the executer class. Both receive the same request and
                // plugin id and share the form-param and status API.
                SecurityAuthExecuter executer = login ? new SecurityLoginAuthExecuter(request, pluginId) : new SecurityCallbackAuthExecuter(request, pluginId);
                executer.setFormParams(formParams);
                // An executer may return a finished JAX-RS Response, such as a redirect to the
                // identity provider. That Response is returned at once and skips session
                // registration, headers and auditing.
                Object authResult = executer.executeProcess();
                failed = executer.isFailed();
                boolean loginContinue = executer.isLoginContinue();
                if (authResult instanceof Response)
                    return (Response) authResult;

                // The handler is created even when no web login runs, because the failure branch
                // reads its error description.
                WebCallbackHandler callbackHandler = new WebCallbackHandler(null, null, request);
                // The web login runs only when the executer neither failed nor ended the flow. If
                // the executer succeeds without asking to continue, failed stays false and the
                // success path runs with no login call.
                if (!failed && loginContinue) {
                    failed = !WebSecurityManager.getInstance().login(request, callbackHandler);
                }

                if (failed) {
                    response.setSuccess(false);
                    response.setErrorMessage(SimpleCallbackHandler.getErrorDescription(callbackHandler));
                    rsResponse = Response.status(403).entity(response).build();

                    UserContext userContext = UserEnvironment.getUserContext(request);
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "LOGIN",
                            "login/logout", "SECURITY", "login with security auth " + pluginId + " failed ");
                }
            } else {
                ZalmerioJwtCreator jwtCreator = ZalmerioJwtCreator.getInstance();
                if (jwtCreator != null) {
                    String username = "noSecurity";
                    UserEnvironment user = UserEnvironment.getUserEnvironment(request);
                    JwtRequest jwtRequest = new JwtRequest(UUID.randomUUID().toString(), "ZalmeRio", username);
                    String token = jwtCreator.createJWT(jwtRequest, Configuration.getInstance().getPropertiesManager().getPropertyAsLong("rest.jwt.token.exp", 12 * 60 * 60 * 1000));
                    user.setJwtToken(token);
                } else {
                    // No token is set here, so the success path below uses whatever token the user
                    // environment already holds.
                    log.error("Token could not be created here");
                }
            }

            // Reached both after a successful secured login and in the no-security branch, since
            // failed is only ever set in the secured branch.
            if (!failed) {
                UserEnvironment user = UserEnvironment.getUserEnvironment(request);

                // Register JWT as ZalmeRioSession
                ZalmeRioSession xplgSession = new ZalmeRioSession();
                // The JWT string itself is the session id. It must already be stored on the user
                // environment, either by the login or by the no-security branch above.
                xplgSession.setId(user.getJwtToken());
                ZalmeRioSessionManager.getInstance().registerSession(xplgSession);

                // The token is sent in a response header literally named "Bearer", and the same
                // response entity is reused.
                Response.ResponseBuilder builder = Response.status(200).entity(response)
                        .header("Bearer", user.getJwtToken());

                String csrfToken = user.getCsrfToken();
                // The CSRF header is added only when a non-empty token exists for the user.
                if (StringUtil.isNotEmpty(csrfToken)) {
                    builder.header("csrfToken", csrfToken);
                }

                String forwardUrl = (String) user.getTempAttribute("loginForwardURL");
                // A forward URL stored before login is passed to the client only when it is
                // non-empty.
                if (forwardUrl != null && forwardUrl.length() > 0) {
                    loginResult.setRedirctUrl(forwardUrl);
                }

                rsResponse = builder.build();

                // Since success is set just before the audit call, the audit text on this path
                // always ends in "ok".
                response.setSuccess(true);

                UserContext userContext = UserEnvironment.getUserContext(request);
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "LOGIN", "login/logout",
                        "SECURITY", "login with security auth " + pluginId + " "
                                + (response.isSuccess() ? "ok"
                                : "failed " +
                                (response.getErrorMessage() == null ? "" : ("(" + response.getErrorMessage() + ")"))));

            }
        } catch (Exception e) {
            log.error("An error occured during login", e);

            response.setSuccess(false);
            // The exception message is appended after a newline. For example, an exception with
            // message "boom" yields "An error occured during login\nboom" with status 403.
            response.setErrorMessage("An error occured during login\n" + e.getMessage());
            rsResponse = Response.status(403).entity(response).build();
        }

        return rsResponse;
    }

    /**
     * Mirrors an outgoing HTTP client response as a JAX-RS response. It copies the status code,
     * adds each header once per value, and sets the body only when the content is not null.
     */
    protected Response buildFromClientResponse(ZalmeRioHttpResponse clientResponse) {
        Response.ResponseBuilder builder = Response.status(clientResponse.getStatusCode());

        Map<String, List<String>> responseHeaderFields = clientResponse.getResponseHeaderFields();
        if (responseHeaderFields != null) {
            for (Map.Entry<String, List<String>> entry : responseHeaderFields.entrySet()) {
                String key = entry.getKey();
                List<String> list = entry.getValue();
                for (String value : list) {
                    builder.header(key, value); // one header entry per value

                }
            }
        }

        String content = clientResponse.getContent();
        if (content != null) {
            builder.entity(content);
        }

        return builder.build();
    }
}
