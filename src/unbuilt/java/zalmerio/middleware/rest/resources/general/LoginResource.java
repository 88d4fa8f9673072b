/*
 * Logs a user in with a username and password and returns a JSON result plus a bearer token. With
 * security enabled, it takes the credentials from the JSON body or request parameters, checks the
 * username format and runs the web login. A previous user environment is cleared from the session
 * first. With security disabled, it issues a token for a default user. On success it registers the
 * token as a session, sets the headers and redirect URL, initializes localization and audits the
 * login.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import zalmerio.common.messaging.ZalmeRioSession;
import zalmerio.common.messaging.ZalmeRioSessionManager;
import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.callback.LoginInfoRequest;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.general.LoginParams;
import zalmerio.middleware.bl.manager.general.executers.InitializeLocalizationServiceBEExecuter;
import zalmerio.middleware.bl.manager.general.pojo.LoginResult;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.security.JwtRequest;
import zalmerio.middleware.rest.security.ZalmerioJwtCreator;

@Path("/general/login")
public class LoginResource extends ZalmeRioRestResource {

    private static final String DEFAULT_USER_NAME = "noSecurity";
    /**
     * Read once per resource instance from rest.jwt.token.exp. The default is 12*60*60*1000 =
     * 43,200,000.
     */
    protected long expTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("rest.jwt.token.exp", 12 * 60 * 60 * 1000);  // after 12 hours, the token expires

    public LoginResource() {
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postLogin(@Context HttpServletRequest request, LoginParams loginParams) throws Exception {

        ZalmeRioResponse response = new ZalmeRioResponse();
        response.setSuccess(true);

        LoginResult loginResult = new LoginResult();
        response.setResponse(loginResult);

        String username = null;
        String password = null;
        Response rsResponse = Response.status(200).entity(response).build();
        boolean failed = false;
        try {
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {

                // When the JSON body is absent, the credentials fall back to the username and
                // password request parameters.
                if (loginParams != null) {
                    username = loginParams.getUsername();
                    password = loginParams.getPassword();
                } else {
                    username = request.getParameter("username");
                    password = request.getParameter("password");
                }

                // A username that fails the pattern check gets a generic message naming neither
                // field. This path writes no audit entry and never reaches the login.
                if (!WebUtil.isUserNamePattern(username)) {

                    failed = true;
                    response.setSuccess(false);
                    response.setErrorMessage("Invalid username or password, please try again");
                    rsResponse = Response.status(403).entity(response).build();

                } else {
                    LoginInfoRequest loginInfo = LoginInfoRequestBuilder.builder()
                            .setLogin(true)
                            .build();
                    WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request, loginInfo);

                    // Clearing happens before login, so the login builds a fresh user environment
                    // rather than reusing the one already in the session.
                    clearUserEnvFromSession(request); // remove a previous user environment from the session before login

                    if (!WebSecurityManager.getInstance().login(request, callbackHandler)) {
                        failed = true;
                        response.setSuccess(false);
                        response.setErrorMessage(SimpleCallbackHandler.getErrorDescription(callbackHandler));
                        rsResponse = Response.status(403).entity(response).build();

                        UserContext userContext = UserEnvironment.getUserContext(request);
                        // Audit level 10 is passed as a literal. On this branch success is false,
                        // so the text ends with "failed" and the error in parentheses when there
                        // is one.
                        AuditManager.getInstance().write(10, userContext, "LOGIN",
                                "login/logout", "SECURITY", "login with username " + username + " "
                                        + (response.isSuccess() ? "ok"
                                        : "failed " +
                                        (response.getErrorMessage() == null ? "" : ("(" + response.getErrorMessage() + ")"))));
                    }

                }
            } else {
                ZalmerioJwtCreator jwtCreator = ZalmerioJwtCreator.getInstance();
                if (jwtCreator != null) {
                    // With security disabled, the username is set to the default only when a token
                    // creator exists. Otherwise it stays null for the audit text below.
                    username = DEFAULT_USER_NAME;

                    UserEnvironment user = UserEnvironment.getUserEnvironment(request);
                    JwtRequest jwtRequest = new JwtRequest(UUID.randomUUID().toString(), "ZalmeRio", username);
                    String token = jwtCreator.createJWT(jwtRequest, expTime);
                    user.setJwtToken(token);
                } else {
                    log.error("Token could not be created here");
                }
            }

            if (!failed) {
                UserEnvironment user = UserEnvironment.getUserEnvironment(request);

                // Register JWT as ZalmeRioSession
                ZalmeRioSession xplgSession = new ZalmeRioSession();
                xplgSession.setId(user.getJwtToken());
                ZalmeRioSessionManager.getInstance().registerSession(xplgSession);

                Response.ResponseBuilder builder = Response.status(200).entity(response)
                        .header("Bearer", user.getJwtToken());

                String csrfToken = user.getCsrfToken();
                if (StringUtil.isNotEmpty(csrfToken)) {
                    builder.header("csrfToken", csrfToken);
                }

                String forwardUrl = (String) user.getTempAttribute("loginForwardURL");
                if (StringUtil.isNotEmpty(forwardUrl)) {
                    loginResult.setRedirctUrl(forwardUrl);
                }

                rsResponse = builder.build();

                response.setSuccess(true);

                // Localization is initialized only after the response is built and the session is
                // registered. An exception here still lands in the catch block and replaces the
                // 200 with a 403.
                initializeLocalizationService(request);

                UserContext userContext = UserEnvironment.getUserContext(request);
                AuditManager.getInstance().write(10, userContext, "LOGIN", "login/logout",
                        "SECURITY", "login with username " + username + " "
                                + (response.isSuccess() ? "ok"
                                : "failed " +
                                (response.getErrorMessage() == null ? "" : ("(" + response.getErrorMessage() + ")"))));

            }
        } catch (Exception e) {
            log.error("An error occurred during login", e);

            response.setSuccess(false);
            response.setErrorMessage("An error occurred during login\n" + e.getMessage());
            rsResponse = Response.status(403).entity(response).build();
        }

        return rsResponse;
    }

    private void clearUserEnvFromSession(HttpServletRequest request) {
        // Enabled unless login.clearUserEnvOnLogin is set to false. getSession(false) avoids
        // creating a session just to clear it.
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("login.clearUserEnvOnLogin", true)) {
            HttpSession session = request.getSession(false);
            if (session != null) {

                session.removeAttribute("UserEnvironment");
            }
        }
    }

    /**
     * Runs the executer in place, not through the request pipeline: it sets the servlet request,
     * calls init with the BERequest and then execute, in that order.
     */
    private void initializeLocalizationService(HttpServletRequest request) throws Exception {
        InitializeLocalizationServiceBEExecuter executer = new InitializeLocalizationServiceBEExecuter();
        BERequest req = createRequest(request, "initialize localization service", null);
        executer.setRequest(request);
        executer.init(req);
        executer.execute();
    }

}
