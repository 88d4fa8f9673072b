/*
 * Handles login, logout, per-request permission checks and failed-login lockout for servlet
 * requests, and keeps the authenticated UserSecurity in the HTTP session under
 * USER_SECURITY_ATT_PARAMETER. login runs the lockout check, authenticates through the inherited
 * autenticate, stores the result in the session and user context, and then clears or raises the
 * failure counters. checkForPermission is the gate for each request: it records the base URL once,
 * rejects invalidated sessions, and tries external or automatic login when the session has no
 * user. It then checks external validation, the CSRF token (with a JWT fallback) and the named
 * permission, redirecting where needed. Lockout state is split between an in-memory per-user
 * counter map and a marker file in the user's environment folder, and isUserLockedOut reconciles
 * the two. checkJWT compares a bearer token with the one held in the user environment and verifies
 * its signature.
 */
package zalmerio.eye.security;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.impl.DefaultJwtParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioAuthenticatorFactory;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.Base64Coder;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.rest.security.ZalmerioJwtCreator;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * This manager handles only HttpServletRequest objects
 * 
 */
public class WebSecurityManager extends BaseSecurityManager {

	protected static Logger log = Logger.getLogger(WebSecurityManager.class);

	public static final String USERNAME_PARAMETER = "username";
	public static final String PASSWORD_PARAMETER = "password";
	public static final String USER_SECURITY_ATT_PARAMETER = "userSecurity";
	public static final String SHOW_LOGOUT_PARAMETER = "showLogout";
	public static final String CSRF_TOKEN_PARAMETER = "csrfToken";
	public static final String TIME_ZONE_ID_PARAMETER = "timeZoneId";

	/**
	 * These settings are read once, when the class loads, so later changes to the properties are
	 * not seen until the class is loaded again.
	 */
	public static final boolean USER_LOCKOUT_IS_ACTIVE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.userLockout.isActive", false);
	public static final int NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.security.userLockout.numberOfAllowedFailedLoginAttempts", 5);
	/**
	 * Milliseconds, because it is compared with a difference of System.currentTimeMillis values;
	 * the default -1 turns off the time-based reset in releaseUserLockBasedOnTime.
	 */
	public static final long INTERVAL_OF_FAILED_LOGIN_ATTEMPTS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.security.userLockout.intervalOfFailedLoginAttempts", -1);
	/**
	 * CSRF checking runs when this is true or when the security manager is in enhanced security
	 * mode, and only for callers that ask for it.
	 */
	public static final boolean USE_CSRF_TOKEN = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.useCsrfToken", true);
	public static final String USER_LOCKOUT_FILE_NAME = "userLockedOut.file";
	/**
	 * Property name only; its value is read again on every checkJWT and CSRF fallback call rather
	 * than cached.
	 */
	public static final String PROP_USE_TOKEN = "rest.jwt.useToken";
	protected static final boolean DEVELOPMENT_MODE =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false);

	
	/**
	 * Eagerly created singleton; the protected constructor still allows subclasses.
	 */
	private static WebSecurityManager manager = new WebSecurityManager();

	/**
	 * The path is put after the context path and followed by the original query string when
	 * external login verification finds no user.
	 */
	private static String DEF_EXT_LOGIN_REDIRECT_URL = "security/auth/externalLoginAction.jsp";
	
	/**
	 * Keyed by user name; the companion map holds the time in milliseconds when each validator was
	 * recorded, and getExternalSuccess honours an entry for 30 seconds.
	 */
	public HashMap externalSuccessValidators = new HashMap();
	public HashMap externalSuccessValidatorsTime = new HashMap();

	/**
	 * Maps user name to UserLockoutWrapper; every read and write goes through the synchronized
	 * accessor methods below.
	 */
	protected HashMap userFailedLoginAttempts = new HashMap();

	protected WebSecurityManager() {
		super();
	}

	public static WebSecurityManager getInstance() {
		return manager;
	}

	/**
	 * Uses getSession(false) so a logout never creates a session; returns true whether or not a
	 * session existed.
	 */
	public boolean logout(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(USER_SECURITY_ATT_PARAMETER);                        
			session.invalidate();
		}
		return true;
	}

	/**
	 * Same as the request variant, for callers that already hold the session; a null session is
	 * simply ignored.
	 */
	public boolean logout(HttpSession session) throws Exception {
		if (session != null) {
			session.removeAttribute(USER_SECURITY_ATT_PARAMETER);                        
			session.invalidate();
		}
		return true;
	}

	/**
	 * Returns null when there is no session or nobody has logged in, and never creates a session.
	 */
	public UserSecurity getUserSecurity(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			return (UserSecurity)session.getAttribute(USER_SECURITY_ATT_PARAMETER);
		}
		return null;
	}

	/**
	 * Checks lockout with isDuringLogin true, so the time-based counter reset can run before the
	 * check; a locked user is refused without any authentication attempt.
	 */
	public boolean login(HttpServletRequest request, WebCallbackHandler callbackHandler) throws Exception {

		if (isUserLockedOut(callbackHandler, true)) {
			// if user is locked out but tries to login again, then he is denied access
			callbackHandler.setUserLockedOut();
            return false;
		}
		UserSecurity user = autenticate(callbackHandler);
		// request.getSession() here creates a session if none exists, which the attribute writes
		// below rely on anyway.
		if (log.isDebugEnabled()) log.debug("login result " + (user==null?"No Security":(user.getUser()==null?user+"(No User)": user+"("+user.getUser().getName()+")")) + " for " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
		if (user != null) {
			// Besides the UserSecurity object, the user id and display name are stored as plain
			// session attributes when a user object is present.
			request.getSession().setAttribute(USER_SECURITY_ATT_PARAMETER, user);
			if (user.getUser() != null) {
				request.getSession().setAttribute("zalmerioUserId",user.getUser().getName());
				request.getSession().setAttribute("zalmerioUserDisplayName",user.getUser().getDisplayName());
			}
			user.setShowLogout(true);
			UserContext userContext = UserEnvironment.getUserContext(request);
			if (userContext != null){
				userContext.setUser(user);
				String userTimeZoneMode = ZalmerioSystemInfo.getUserTimeZoneMode();
				// In dynamic time zone mode the zone id comes from the request parameter and is
				// audited; it is null when the parameter is absent.
				if(userTimeZoneMode != null && userTimeZoneMode.equals(ZalmerioSystemInfo.USER_TIME_ZONE_DYNAMIC))
				{
					String timeZoneId = request.getParameter(TIME_ZONE_ID_PARAMETER);
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "Set time zone " +timeZoneId + " for user " + userContext.getUserName());
					userContext.setTimeZoneId(timeZoneId);
				}
			}
			// Clears the in-memory failure counter and any lockout file for this user name.
			handleSuccessfulLogin(callbackHandler);
			// The return value is discarded; the call is made only for its side effects on the
			// request's user environment.
			UserEnvironment.getUserEnvironment(request);
			String userName = user.getUser() == null ? null : user.getUser().getName();
			UserContext serUserContext = userName == null ? null : UserContextManager.getInstance().getUserContext(userName);
			// The context is registered with UserContextManager only when none is stored for this
			// user name or the stored one differs according to userContextsEquals.
			if (userName != null && (serUserContext == null || !UserContext.userContextsEquals(userContext, serUserContext))) {
				UserContextManager.getInstance().addUserContext(userContext);
			}
			return true;
		} 
		// autenticate returned null, so the failure is counted and may lock the user.
		handleFailedLogin(callbackHandler);
		return false;
	}

	/**
	 * Request parameters take priority; the Basic Authorization header is read only when either
	 * parameter is missing, and then both values are taken from it. For a header whose decoded
	 * value is "user:pa:ss", the split with limit 2 gives username "user" and password "pa:ss". If
	 * the decoded value has no colon, the password keeps its parameter value.
	 */
	public boolean login(HttpServletRequest request) throws Exception {
		String username = request.getParameter(USERNAME_PARAMETER);
		String password = request.getParameter(PASSWORD_PARAMETER);
		if((username==null) || (password==null))
		{
			String auth = request.getHeader("Authorization");
			// The prefix test ignores case, and the substring below skips the same six characters
			// whatever their case.
			if ((auth != null) && (auth.length() > 0) && auth.toLowerCase().startsWith("basic "))
		    {
				try
				{
			        String up = auth.substring("Basic ".length());
			        up = Base64Coder.decodeString(up);
			        if ((up != null))
			        {
			        	// only the first colon separates user name and password
			        	String[] names = up.split(":", 2);
			        	if (names.length>0)
			        	{
			        		username = names[0];
			        	}
			        	if (names.length>1)
			        	{
			        		password = names[1];
			        	}
			        }
				}
				catch(Exception ex)
				{
					// A decoding failure is only logged; login continues with whatever the
					// parameters supplied, possibly null.
					log.error("Failed to parse basic Authorization ",ex);
				}
		    }
		}
	        // Null credentials are still passed on, so a request with neither parameters nor
	        // header goes through the lockout and authentication path.
	        WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request);
	        return login(request,callbackHandler);
	}
	/**
	 * Same check without the CSRF token step.
	 */
	public boolean checkForPermission(HttpServletRequest request, HttpServletResponse response, String permission, boolean doRedirect) throws IOException {
		return checkForPermission(request, response, permission, doRedirect, false);
	}
	/**
	 * Returns true only when access is allowed. Every false return either has already sent a
	 * redirect or reports a denial, such as a CSRF mismatch, for the caller to handle. Steps run
	 * in order: base URL, configuration validity, security enabled, invalidated session, login
	 * resolution, external validator, CSRF, permission.
	 */
	public boolean checkForPermission(HttpServletRequest request, HttpServletResponse response, String permission, boolean doRedirect, boolean checkCsrfToken) throws IOException {
		if (log.isDebugEnabled()) log.debug("check permission for " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
		// Falls back to "/logeye" when no context path is available.
		String contextPath = request==null?null:request.getContextPath();
		if (contextPath == null) {
			contextPath = "/logeye";
		}
		if (request!=null) {
			if (Configuration.getInstance().getBaseURL() == null) {
				String schema = request.getScheme();
				// the server's own name and port, not the Host header that the client sends
				String host = request.getLocalName();
				int port = request.getLocalPort();
				SiteManagment.getAdminInstance().getServerAdministrator().updatePort(request);
				if (schema!=null&&host!=null&&port>=0)
				{
					String path = schema+"://"+host+":"+port+contextPath;
					Configuration.getInstance().setBaseURL(path);
					if (Configuration.isWar()) {
						ServerAdmin serverAdmin = SiteManagment.getAdminInstance().getServerAdministrator();
						if (serverAdmin!=null)
						{
							serverAdmin.updatePort(request);
							serverAdmin.setBaseUrl(path);
							serverAdmin.save();
						}
					}
				}
			}
		}
		// An invalid configuration blocks every page before security is considered.
		if (!Configuration.getInstance().isConfigurationValid()) {
			response.sendRedirect(contextPath+"/errors/ConfigurationLoadedError.jsp");
			return false;
		}
		// With security disabled every request is allowed, before any session work is done.
		if(!ZalmerioSecurityManager.getInstance().isEnabled())
		{
			return true;
		}
		
		ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();			
		
		// getSession() creates a session if needed so its id can be looked up in the sessions
		// manager.
		HttpSession session = request.getSession();
		SessionInfo sessionInfo = zalmerioSessionsMgr.getSessionInfo(session.getId());
		if(sessionInfo != null)
		{
			// A session flagged as invalidated is logged out. Because logout invalidates it, the
			// request.getSession() call below creates a new session that carries the error model
			// to the error page.
			boolean sessionInvalidated = sessionInfo.isInvalidated();				
			if(sessionInvalidated)
			{					
				try {
						logout(request);
					} catch (Exception e) {
						log.error("Failed to logout", e);
					}
				ErrorModel errmodel = new ErrorModel();
				errmodel.addError("User session is invalid. Please login again");
				request.getSession().setAttribute("ERROR_OBJ", errmodel);
				response.sendRedirect(contextPath+"/common/errorpage.jsp?okURL=root.html");
				return false;
			}
		}

		UserSecurity security = getUserSecurity(request);
		ZalmerioSecurityManager manager = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
		String redirectExtLoginUrl = manager.getVerifyExternalUrl();
		if (log.isDebugEnabled()) log.debug("check permission security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
		// With no user in the session, empty credentials are passed so the authenticator can
		// decide from the request alone; an exception is only debug-logged and leaves security
		// null.
		if ((security == null) && ZalmerioSecurityManager.getInstance().isVerifyExternalLogin()) {
			try {
				//verify if the user already log in externally
				security = autenticate(new WebCallbackHandler("","", request));
			} catch(Exception e) {
				if (log.isDebugEnabled()) log.debug("check permission autinticate error security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false), e);
			}
			if (log.isDebugEnabled()) log.debug("check permission autinticate result on security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
			// An externally recognised user is stored in the session and user context the same way
			// login does, but without touching the lockout counters.
			if (security != null) {
				request.getSession().setAttribute(USER_SECURITY_ATT_PARAMETER, security);
				UserContext userContext = UserEnvironment.getUserContext(request);
				if (userContext != null) {
					userContext.setUser(security);
				}
				// A showLogout parameter of "true" in any case shows the logout link and any other
				// non-empty value hides it. Without the parameter, the link is changed only when
				// displayLogoutRedirectUrl is enabled.
				String showLogout = request.getParameter(SHOW_LOGOUT_PARAMETER);
				if (showLogout != null && showLogout.length() > 0) {
					security.setShowLogout(showLogout.equalsIgnoreCase("true"));
				} else {
					boolean displayLogoutRedirectUrl = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.displayLogoutRedirectUrl", false);
					String logoutRedirectUrl = "";
					if (displayLogoutRedirectUrl) {
						logoutRedirectUrl = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.logoutRedirectUrl", "");
						// sets the visibility of the logout link to TRUE if a user defined logoutRedirectUrl property
						security.setShowLogout(logoutRedirectUrl != null && logoutRedirectUrl.length() > 0);	
					}		
				}
			} else {
				// The configured verify URL only acts as a switch here: when it is set, the
				// redirect always goes to DEF_EXT_LOGIN_REDIRECT_URL under the context path with
				// the current query string.
				if (redirectExtLoginUrl != null && redirectExtLoginUrl.length() > 0) {
					redirectExtLoginUrl = contextPath  + "/" + DEF_EXT_LOGIN_REDIRECT_URL + "?" + request.getQueryString();
					if (log.isDebugEnabled()) log.debug("check permission redirectExtLoginUrl " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
					response.sendRedirect(redirectExtLoginUrl);
					return false;
				}
				String autoLoginStr = request.getParameter("autoLogin");
				// Either autoLogin=true or any Authorization header triggers login(request), which
				// reads the parameters or a Basic header.
				if (((autoLoginStr!=null&&autoLoginStr.equals("true")) || (request.getHeader("Authorization") != null)) && (security==null || !security.isValid())) {
					try {
						boolean suc = login(request);
						if (suc) {
							security = getUserSecurity(request);
						}
					} catch (Exception e) {
						log.error("Failed to perform auto login", e);
					}
				}
			}
		}		
		else
		{
			// Without external login verification only the autoLogin parameter triggers a login;
			// an Authorization header alone does not.
			String autoLoginStr = request.getParameter("autoLogin");
			if (autoLoginStr!=null&&autoLoginStr.equals("true") && (security==null || !security.isValid())) {
				try {
					boolean suc = login(request);
					if (suc) {
						security = getUserSecurity(request);
					}
				} catch (Exception e) {
					log.error("Failed to perform auto login", e);
				}
			}

		}
		if(security != null)
		{
			// A validator recorded through addExternalSuccessValidator within the last 30 seconds
			// is preferred; otherwise one is taken from the authenticator factory with a null
			// argument.
			Validator externalValidator = security.getExternalValidator();
			if (externalValidator == null) {
				externalValidator = getExternalSuccess(security);
				if (externalValidator!=null) {
					if (log.isDebugEnabled()) log.debug("getExternalSuccess for security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+ "("+security.getUser().getName()+")")) + " , time=" + System.currentTimeMillis() + " ,validator=" + externalValidator + " , valid = " + externalValidator.isValid());
					security.setExternalValidator(externalValidator);
				} 
			}
			if(externalValidator == null)
			{
				AuthenticatorFactory factory =  ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
				ZalmerioAuthenticatorFactory zalmerioFactory =  null;
				if (factory != null)
				{
					if (factory instanceof ZalmerioAuthenticatorFactory)
					{
						zalmerioFactory = (ZalmerioAuthenticatorFactory) factory;
					}
				}
				externalValidator = zalmerioFactory.getExternalValidator(null);
				security.setExternalValidator(externalValidator);
				if (log.isDebugEnabled()) log.debug("check permission set external validator on security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
			}	
		}
		if (security!=null && security.isValid()) {
			// A user who passed login but not the external check is sent to the validator URL. A
			// URL without "//" is treated as relative, so "check.jsp" becomes "/logeye/check.jsp"
			// under the default context path.
			if (!security.isExternalValid()) {
				String extValidatorUrl = security.getExternalValidatorURL();
				if (extValidatorUrl != null && extValidatorUrl.length()>0) {
					if (extValidatorUrl.indexOf("//") == -1) { 
						extValidatorUrl = contextPath+"/" + extValidatorUrl;
					}
					if (log.isDebugEnabled()) log.debug("check permission external security is not valid and redirect to " + extValidatorUrl + " on security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
					response.sendRedirect(extValidatorUrl);
					return false;
				}
			}
			if(checkCsrfToken && (ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() || USE_CSRF_TOKEN))
			{
				UserEnvironment userEnv = UserEnvironment.getUserEnvironment(request);
				if (userEnv != null) {
					String userEnvCsrfToken = userEnv.getCsrfToken();
					String csrfToken = request.getParameter(CSRF_TOKEN_PARAMETER);
					// The check is skipped when the user environment holds no token. On a mismatch
					// the request may still pass through checkJWT, which is used when token use is
					// on or a postman_session header is sent in development mode. Failure returns
					// false without a redirect.
					if (userEnvCsrfToken != null && !userEnvCsrfToken.equals(csrfToken)) {
						String postmanSession = request.getHeader("postman_session");
						boolean tokenCheckApplies = Configuration.propertiesManager.getPropertyAsBoolean(PROP_USE_TOKEN)
								|| (DEVELOPMENT_MODE && postmanSession != null && postmanSession.length() > 0);
						ZalmeRioResponse zalmeRioResponse = tokenCheckApplies ? checkJWT(request) : null;
						if(zalmeRioResponse == null || !zalmeRioResponse.isSuccess())
						{
							log.error("CSRF Token mismatch for user " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")),new Throwable());
							return false;
						}
					}
				}
			}
			// A denied permission always returns false, but redirects to the access denied page
			// only when doRedirect is set.
			if (!isHavePermission(security, permission)) {
				if (doRedirect) {
					if (log.isDebugEnabled()) log.debug("check permission security doesn't have permission" + " and redirect to " +  contextPath+ "/security/common/accessDenied.jsp" + " on security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
					response.sendRedirect(contextPath+"/security/common/accessDenied.jsp");
				}
				return false;
			}
			if (log.isDebugEnabled()) log.debug("check permission OK " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
			return true;
		} else {
			if (doRedirect) {
				// PermsCounter counts, in the session, how many times an unauthenticated request
				// was redirected.
				Integer counter = (Integer)request.getSession().getAttribute("PermsCounter");
				if (counter == null) {
					counter = new Integer(0);
				}
				if (counter!=null) {
					if (counter.intValue() > 2 ) {
						request.getSession().removeAttribute("PermsCounter");
						redirectExtLoginUrl = "security/auth/login.jsp";
					}
				}
				counter = new Integer(counter.intValue()+1);
				request.getSession().setAttribute("PermsCounter",counter);
				String params = "";
				String forwardUrl = (String)request.getAttribute("loginForwardURL");
				// % is replaced first so the % signs added by the next two replacements are not
				// encoded again; each character is encoded twice. For example "a.jsp?x=1&y=2"
				// becomes "a.jsp%253Fx=1%2526y=2".
				if (forwardUrl != null && forwardUrl.length()>0) {
					// preparing the params to encode % ? &
					forwardUrl = forwardUrl.replaceAll("%", "%2525");
					forwardUrl = forwardUrl.replaceAll("\\?", "%253F");
					forwardUrl = forwardUrl.replaceAll("\\&", "%2526");
					
					params="?loginForwardURL=" + forwardUrl;
				}

				if (log.isDebugEnabled()) log.debug("check permission not valid do redirect to " +  contextPath + "/security/auth/logoutRedirect.jsp" + params + " " + " on security " + (security==null?"No Security":(security.getUser()==null?security+"(No User)": security+"("+security.getUser().getName()+")")) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
				response.sendRedirect(contextPath+"/security/auth/logoutRedirect.jsp"+params);
			}
		}
		// Reached when no valid user was found, whether or not a redirect was sent.
		return false;
	}

	/**
	 * Quietly ignores a missing security object or user.
	 */
	public void addExternalSuccessValidator(UserSecurity userSec, long time, Validator validator) {
		if (userSec == null || userSec.getUser() == null) {
			return;
		}
		addExternalSuccessValidator(userSec.getUser().getName(),time,validator);
	}

	/**
	 * A new call for the same user replaces both the validator and its timestamp.
	 */
	public void addExternalSuccessValidator(String user, long time, Validator validator) {
		if (user==null) {
			return;
		}
		if (log.isDebugEnabled()) log.debug("addExternalSuccessValidator for user " + user + " , time=" + time + " ,validator=" + validator);
		externalSuccessValidatorsTime.put(user,new Long(time));
		externalSuccessValidators.put(user,validator);
	}

	public Validator getExternalSuccess(UserSecurity userSec) {
		if (userSec == null || userSec.getUser() == null) {
			return null;
		}
		return getExternalSuccess(userSec.getUser().getName());
	}
	/**
	 * An entry counts for less than 30000 ms: recorded at time 1000, it is returned at 30999 and
	 * gives null from 31000 on. Expired entries stay in the maps.
	 */
	public Validator getExternalSuccess(String user) {
		if (user==null) {
			return null;
		}
		Long l = (Long)externalSuccessValidatorsTime.get(user);
		if (l != null) {
			if (System.currentTimeMillis()-l.longValue() < 30000) {
				return (Validator)externalSuccessValidators.get(user);
			}
		}
		return null;
	}
	
	/**
	 * A missing handler or an empty user name counts as zero failures.
	 */
	protected int getUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return getUserNumberOfFailedLoginAttempts(username);
			}
		}
		return 0;
	}
	
	protected synchronized int getUserNumberOfFailedLoginAttempts(String username) {
		if (username != null && username.length() > 0) {
			UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper) this.userFailedLoginAttempts.get(username);
			if (lockoutWrapper != null) {
				return lockoutWrapper.numberOfFailedLoginAttempts;
			}
		}
		return 0;
	}
	
	/**
	 * -1 means that no failed attempt is recorded for this user.
	 */
	protected long getUserFirstFailedLoginAttemptTimestamp(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return getUserFirstFailedLoginAttemptTimestamp(username);
			}
		}
		return -1;
	}
	
	protected synchronized long getUserFirstFailedLoginAttemptTimestamp(String username) {
		if (username != null && username.length() > 0) {
			UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper) this.userFailedLoginAttempts.get(username);
			if (lockoutWrapper != null) {
				return lockoutWrapper.firstFailedLoginAttemptTimestamp;
			}
		}
		return -1;
	}
	
	/**
	 * The first failure creates the wrapper and stamps the start of the interval used by the
	 * time-based reset; the new count is copied back into the handler.
	 */
	protected synchronized void increaseUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper) this.userFailedLoginAttempts.get(username);
				if (lockoutWrapper == null) {
					lockoutWrapper = new UserLockoutWrapper(username);
					lockoutWrapper.firstFailedLoginAttemptTimestamp = System.currentTimeMillis();
					this.userFailedLoginAttempts.put(username, lockoutWrapper);
				}
				lockoutWrapper.numberOfFailedLoginAttempts++;
				callbackHandler.setNumberOfFailedLoginAttempts(lockoutWrapper.numberOfFailedLoginAttempts);
			}
		}
	}
	
	protected void resetUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				resetUserNumberOfFailedLoginAttempts(username);
			}
		}
	}
	
	/**
	 * Removing the wrapper resets both the count and the first-failure timestamp at once.
	 */
	protected synchronized void resetUserNumberOfFailedLoginAttempts(String username) {
		if (username != null && username.length() > 0) {
			this.userFailedLoginAttempts.remove(username);
		}
	}
	
	protected void handleSuccessfulLogin(WebCallbackHandler callbackHandler) {
		releaseUser(callbackHandler);
	}
	
	/**
	 * Counting happens only when lockout is active with a positive limit and the user name is not
	 * listed in the pipe-separated safeUsernames property, which needs an exact match. With a
	 * limit of 5, a fourth failure gives count 5 and lockUser creates the lockout file. A count
	 * that has already reached the limit is reset first, so counting starts again at 1.
	 */
	protected void handleFailedLogin(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0 && USER_LOCKOUT_IS_ACTIVE && NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS > 0) {
				String safeUsernamesStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.userLockout.safeUsernames");
				if (safeUsernamesStr != null && safeUsernamesStr.length() > 0) {
					String[] safeUsernames = safeUsernamesStr.split("\\|");
					String safeUsername = null;
					for (int i = 0; i < safeUsernames.length; i++) {
						safeUsername = safeUsernames[i];
						if (username.equals(safeUsername)) {
							// if the username is inside the safe usernames string then do not track these failed login attempts or user lockouts
							return;
						}
					}
				}
				// release the user if the allowed number of attempts was already reached
				callbackHandler.setNumberOfAllowedFailedLoginAttempts(NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS);
				int numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(callbackHandler);
				if (numberOfFailedLoginAttempts >= NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
					releaseUser(username);
				}
			
				// increase the number of failed login attempts
				increaseUserNumberOfFailedLoginAttempts(callbackHandler);
				// if the allowed number of failed attempts is reached lock the user
				numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(callbackHandler);
				if (numberOfFailedLoginAttempts >= NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
					lockUser(callbackHandler);
				}
			}
		}
	}
	
	/**
	 * Also resets the count held in the handler, so the caller sees zero failures.
	 */
	protected void releaseUser(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				releaseUser(username);
				callbackHandler.setNumberOfFailedLoginAttempts(0);
			}
		}
	}
	
	/**
	 * Clears the counters, deletes the lockout file, and removes the user's folder only when it is
	 * left empty; a listFiles result of null counts as empty.
	 */
	public void releaseUser(String username) {
		if (username != null && username.length() > 0) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "release user " + username);
			resetUserNumberOfFailedLoginAttempts(username);
			File userLockoutFile = getUserLockoutFile(username, false);
			if (userLockoutFile != null && userLockoutFile.exists()) {
				userLockoutFile.delete();
			}
			// also delete the folder if empty
			File userLockoutFolder = getUserLockoutFolder(username, false);
			if (userLockoutFolder != null && userLockoutFolder.exists()) {
				File[] files = userLockoutFolder.listFiles();
				if (files == null || files.length == 0) {
					userLockoutFolder.delete();
				}
			}
		}
	}
	
	protected void lockUser(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				lockUser(username);
			}
		}
	}
	
	/**
	 * Creates the user folder when needed. createNewFile returns false when the file already
	 * exists, which is logged as an error.
	 */
	public void lockUser(String username) {
		if (username != null && username.length() > 0) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "lock user " + username);
			File userLockoutFile = getUserLockoutFile(username, true);
			try {
				if (userLockoutFile != null && ! userLockoutFile.createNewFile()) {
					log.error("Failed to create user lockout file " + userLockoutFile);
				}
			} catch (IOException e) {
				log.error("Failed to create user lockout file " + userLockoutFile, e);
			}
		}
	}
	
	protected boolean isUserLockedOut(WebCallbackHandler callbackHandler) {
		return isUserLockedOut(callbackHandler, false);
	}
	
	protected boolean isUserLockedOut(WebCallbackHandler callbackHandler, boolean isDuringLogin) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return isUserLockedOut(username, isDuringLogin);
			}
		}
		return false;
	}
	
	public boolean isUserLockedOut(String username) {
		return isUserLockedOut(username, false);
	}
	
	/**
	 * Cases: count at or above the limit with the file present means locked. Count at the limit
	 * with the file missing releases the user and returns false. Count below the limit with the
	 * file present is still locked, for example when the in-memory map is empty but the file
	 * remains. The count is read before the time-based reset, which only clears counts below the
	 * limit, so the outcome is not affected.
	 */
	public boolean isUserLockedOut(String username, boolean isDuringLogin) {
		if (username != null && username.length() > 0) {
			if (USER_LOCKOUT_IS_ACTIVE && NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS > 0) {
				int numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(username);
				
				// this condition is only triggered when a user tries to login
				releaseUserLockBasedOnTime(username, isDuringLogin, numberOfFailedLoginAttempts);
				
				File userLockoutFile = getUserLockoutFile(username, false);
				if (numberOfFailedLoginAttempts >= NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
					if (userLockoutFile == null || !userLockoutFile.exists()) {
						releaseUser(username);
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "user " + username + " is supposed to be locked out but will be released, as the file does not exist");
						return false;
					}
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "user " + username + " is locked out but tried to login (1)");
					return true;
				}
				if (userLockoutFile != null && userLockoutFile.exists()) {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "user " + username + " is locked out but tried to login (2)");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With an interval of 60000 and a first failure at time t, a login at t+60001 with 3 of 5
	 * failures clears the counters. A count that has reached the limit is never released by time
	 * here.
	 */
	private void releaseUserLockBasedOnTime(String username, boolean isDuringLogin, int numberOfFailedLoginAttempts) {
		// this condition is only triggered when a user tries to login
		if (INTERVAL_OF_FAILED_LOGIN_ATTEMPTS > -1 && isDuringLogin) {
			long firstFailedLoginAttemptTimestamp = getUserFirstFailedLoginAttemptTimestamp(username);
			if (firstFailedLoginAttemptTimestamp != -1	) {
				if (System.currentTimeMillis() - firstFailedLoginAttemptTimestamp > INTERVAL_OF_FAILED_LOGIN_ATTEMPTS) {
					// reset all data when the interval expired and the allowed number of attempts was not reached
					if (numberOfFailedLoginAttempts < NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "release user " + username + " based on time between failed login attempts");
						resetUserNumberOfFailedLoginAttempts(username);
					}
				}
			}
		}
	}

	/**
	 * Null when the user folder does not exist and was not, or could not be, created.
	 */
	protected File getUserLockoutFile(String username, boolean createFolder) {
		File userLockoutFolder = getUserLockoutFolder(username, createFolder);
		if (userLockoutFolder == null) {
			return null;
		}
		
		return new File(userLockoutFolder, USER_LOCKOUT_FILE_NAME);
	}

	protected File getUserLockoutFolder(String username, boolean createFolder) {
		// The user's environment folder, taken from ZalmerioUtil, holds the lockout marker file.
		File userLockoutFolder = new File(ZalmerioUtil.getUserEnvFolderForUsername(username));
		if (! userLockoutFolder.exists()) {
			if (createFolder) {
				if (! userLockoutFolder.mkdirs()) {
					log.error("Failed to create user lockout folder " + userLockoutFolder);
					return null;
				}
			} else {
				return null;
			}
		}
		return userLockoutFolder;
	}
	
	/**
	 * Per-user failure record; its fields are read and written only inside the synchronized
	 * methods of the enclosing manager.
	 */
	class UserLockoutWrapper {
		String username;
		int numberOfFailedLoginAttempts = 0;
		long firstFailedLoginAttemptTimestamp = -1;
		
		UserLockoutWrapper(String username) {
			this.username = username;
		}
	}

	/**
	 * In development mode a postman_session header returns the new response untouched. When token
	 * use is off, or security is disabled or being enabled, the response is also returned without
	 * any check. Otherwise the first six characters of the header are dropped and the rest
	 * trimmed, so "Bearer abc.def" gives "abc.def". That token must equal the one stored in the
	 * user environment and must parse with the signing key.
	 */
	public static ZalmeRioResponse checkJWT(HttpServletRequest request) {
		ZalmeRioResponse response = new ZalmeRioResponse();
		boolean auth =  false;
		boolean useToken = Configuration.propertiesManager.getPropertyAsBoolean(PROP_USE_TOKEN);
		if (DEVELOPMENT_MODE) {
			String header = request.getHeader("postman_session");
			if (header != null && header.length()>0) {
				return response;
			}
		}
	
		if(useToken && ZalmerioSecurityManager.getInstance().isEnabled() && !ZalmerioSecurityManager.getInstance().isEnablingSecurity())
		{
			String authHeader  = request.getHeader("Authorization");
			if(authHeader!=null && authHeader.length()!=0)
			{
				String token = authHeader.substring("Bearer".length()).trim();
				UserEnvironment user = UserEnvironment.getUserEnvironment(request);
				if(user.getJwtToken() != null && user.getJwtToken().equals(token))
				{	
					JwtParser parser = new DefaultJwtParser();
					try 
					{	
						parser.setSigningKey(ZalmerioJwtCreator.getInstance().getSigningKey());
						parser.parse(token);
						response.setSuccess(true);
						auth =  true;
					}
					catch(Exception ex)
					{
						response.setSuccess(false);
						response.setErrorMessage("Token is not valid");
												
					}
				}
				else
				{
					response.setSuccess(false);
					response.setErrorMessage("Token is not valid");
					
				}
				
			}
			else 
			{
				response.setSuccess(false);
				response.setErrorMessage("Token was not found");
			}
		
		}
		return response;
	}


}
