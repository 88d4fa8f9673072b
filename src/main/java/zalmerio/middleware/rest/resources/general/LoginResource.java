/*
 * Logs a user in over POST and returns a JWT. The credentials come from a `LoginParams` body or
 * from form parameters. With security enabled, the username is pattern-checked and then verified
 * by `WebSecurityManager`. With security disabled, a token is minted for a fixed default user and
 * stored on the `UserEnvironment`. If no failure was recorded, a `ZalmeRioSession` keyed by that
 * token is registered, and the token and CSRF token are returned as headers. The redirect URL is
 * filled in, localization is initialized and the login is audited. Any exception turns the reply
 * into 403 FORBIDDEN.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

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
	/**
	 * Token lifetime in milliseconds. The default is 60*60*1000*12 = 43,200,000, which is 12
	 * hours, and it is passed to `createJWT` when security is disabled.
	 */
	protected long  expTime =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("rest.jwt.token.exp", (60L * 60L * 1000L *12L));
	/**
	 * Identity placed in the token and the audit text when no real login happens.
	 */
	private static final String DEFAULT_USER_NAME = "noSecurity";
	 
	public LoginResource() {
		super();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response postLogin(@Context HttpServletRequest request, LoginParams loginParams) throws Exception{
		ZalmeRioResponse response = new ZalmeRioResponse();
		response.setSuccess(true);
		LoginResult loginResult = new LoginResult();
		response.setResponse(loginResult);
		String username = null;
		String password = null;
		Response rsResponse = Response.status(Status.OK).entity(response).build();
		// Tracks rejection separately from the response flag. Only this flag decides whether the
		// session and token path below runs.
		boolean failed = false;
		try {
			if (ZalmerioSecurityManager.getInstance().isEnabled()) {
				// A JSON body takes precedence. When the body is absent, the credentials are read
				// from the form parameters instead.
				if(loginParams != null) {
					username = loginParams.getUsername();
					password = loginParams.getPassword();
				}
				else {
					username = request.getParameter("username");
					password = request.getParameter("password");
				}
				if (!WebUtil.isUserNamePattern(username)) {
					failed = true;
					response.setSuccess(false);
					response.setErrorMessage("Invalid username or password, please try again");

					rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();
				}

				else {

					WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request);

					// Rejected logins are audited here, because the success block further down is
					// skipped once `failed` is set.
					if (!WebSecurityManager.getInstance().login(request, callbackHandler)) {
						failed = true;
						response.setSuccess(false);
						response.setErrorMessage(SimpleCallbackHandler.getErrorDescription(callbackHandler));
						rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();
						UserContext userContext = UserEnvironment.getUserContext(request);
						AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL, 
								userContext, 
								"LOGIN",
								"login/logout",
								"SECURITY",
								"login with username " + username + " " + 
										(response.isSuccess() ? "ok" : "failed " + (response.getErrorMessage() == null ? "" : "(" + 
												response.getErrorMessage() + ")")));
					}
				}
			} 
			else {
				// Security is disabled: issue a token for the default user
				ZalmerioJwtCreator jwtCreator = ZalmerioJwtCreator.getInstance();
				// When no creator is available, the error is only logged. `failed` stays false, so
				// the success block below still runs and reads whatever token the environment
				// holds.
				if(jwtCreator != null) {
					username = DEFAULT_USER_NAME;
					// the user environment, and the token kept on it, live in the session
					request.getSession(true);
					UserEnvironment user = UserEnvironment.getUserEnvironment(request);
					JwtRequest jwtRequest = new JwtRequest(UUID.randomUUID().toString(), "ZalmeRio", username);
					String token = jwtCreator.createJWT(jwtRequest, expTime);
					user.setJwtToken(token);
				}
				else {
					log.error("Token could not be created here");
				}
			}
			
			// Reached when security is disabled or the credentials were accepted.
			if (!failed) {
				UserEnvironment user = UserEnvironment.getUserEnvironment(request);
				ZalmeRioSession xplgSession = new ZalmeRioSession();
				// The JWT doubles as the session id, so the registered session is found by the
				// token value.
				xplgSession.setId(user.getJwtToken());
				ZalmeRioSessionManager.getInstance().registerSession(xplgSession);
				// The token goes back in a response header named "Bearer", not in the JSON body.
				ResponseBuilder builder = Response.status(Status.OK).entity(response).header("Bearer", user.getJwtToken());
				String csrfToken = user.getCsrfToken();
				// The CSRF header is added only when the environment holds a non-empty token.
				if (StringUtil.isNotEmpty(csrfToken)) {
					builder.header("csrfToken", csrfToken);
				}
				// A forward URL saved on the user environment before login becomes the redirect
				// target. A null or empty value leaves the redirect unset.
				String forwardUrl = (String)user.getTempAttribute("loginForwardURL");
				if(forwardUrl != null && forwardUrl.length() > 0) {
					loginResult.setRedirctUrl(forwardUrl);
				}
				
				// The reply is built before localization runs. If `initializeLocalizationService`
				// throws, the catch replaces this reply with a 403, even though the session is
				// already registered.
				rsResponse = builder.build();
				response.setSuccess(true);
				initializeLocalizationService(request);
				
				UserContext userContext = UserEnvironment.getUserContext(request);
				AuditManager.getInstance().write(
						AuditConstants.BASIC_AUDIT_LEVEL, 
						userContext, 
						"LOGIN",
						"login/logout",
						"SECURITY",
						"login with username " + username + " " + 
								(response.isSuccess() ? "ok" : "failed " + (response.getErrorMessage() == null ? "" : "(" + 
										response.getErrorMessage() + ")")));
			}
		} catch (Exception e) {
			log.error("An error occured during login", e);
			response.setSuccess(false);
			response.setErrorMessage("An error occured during login\n" + e.getMessage());
			rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();

		}
		
		return rsResponse;
	}

	/**
	 * Runs the localization executer for this request. The servlet request is attached and `init`
	 * is called before `execute`. Exceptions propagate to the catch in `postLogin`.
	 */
	private void initializeLocalizationService(HttpServletRequest request) throws Exception {
		InitializeLocalizationServiceBEExecuter executer = new InitializeLocalizationServiceBEExecuter();
		BERequest req = createRequest(request,"initialize localization service", null);
		executer.setRequest(request);
		executer.init(req);
		executer.execute();
	}
}
