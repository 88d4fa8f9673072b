/*
 * Decides from the request's HTTP session whether the caller counts as logged out, using the
 * UserEnvironment stored in that session and, in token mode, its JWT. isSessionExpired calls
 * isExternalLogin and reads the useToken flag, which is loaded from configuration when the
 * instance is built.
 */
package zalmerio.middleware.bl.manager.general.handlers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;

public class SystemGeneralInfoHandler {

	public static final String USER_ENV_PARAMETER = "UserEnvironment";

	public boolean isSecurityEnabled() {
		return WebSecurityManager.getInstance().isSecurityEnabled();
	}

	/**
	 * Read once per instance from the "rest.jwt.useToken" property, so later property changes do
	 * not affect an existing handler.
	 */
	boolean useToken = Configuration
			.propertiesManager
			.getPropertyAsBoolean("rest.jwt.useToken");

	/**
	 * Returns false for a null request and true when there is no session or no UserEnvironment.
	 * Since isExternalLogin is false whenever the JWT is null, an existing environment reports
	 * expired exactly when useToken is on and getJwtToken() is null.
	 */
	public boolean isSessionExpired(HttpServletRequest req) {
		boolean res = false;

		if (req != null) {
			// Passing false means the check never creates a session.
			HttpSession session = req.getSession(false);
			if (session != null) {
				UserEnvironment userEnv = (UserEnvironment) session.getAttribute(
						USER_ENV_PARAMETER);
				if (userEnv != null) {
					if (!isExternalLogin(req, userEnv) && useToken) {
						if (userEnv.getJwtToken() == null) {
							res = true;
						}
					}
				} else {
					res = true;
				}
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Needs a non-null userEnv. Returns true only when user context, user and JWT are all present
	 * and the Authorization header is missing or empty.
	 */
	public boolean isExternalLogin(HttpServletRequest req, UserEnvironment userEnv) {
		boolean retVal = false;
		String authHeader = req.getHeader("Authorization");
		if (userEnv.getUserContext() != null && userEnv.getUserContext().getUser() != null && userEnv.getJwtToken() != null)
			if (authHeader == null || authHeader.length() == 0) {
				retVal = true;
			}
		return retVal;
	}
}
