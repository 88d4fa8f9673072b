/*
 * Handles a POST login that reads its credentials from the `username` and `password` request
 * parameters. When the security manager is enabled, the username must first match the allowed
 * pattern, and only then does `WebSecurityManager` check the credentials through a
 * `WebCallbackHandler`. Any failure marks the shared `response` as unsuccessful and replaces the
 * reply with 403 FORBIDDEN. A successful login is audited. Any exception is logged and also
 * becomes a 403 that carries the exception message.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("/general/LogLoudLogin")
public class LogLoudLoginResource extends ZalmeRioRestResource {
	protected Logger log = Logger.getLogger(getClass());
	protected long  expTime =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("rest.jwt.token.exp", (60L * 60L * 1000L *12L));
	 
	public LogLoudLoginResource() {
		super();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response post(@Context HttpServletRequest request) {
		// The login starts as successful, and each failure branch flips this flag. The audit check
		// below relies on the flag, so with security disabled nothing flips it and the audit still
		// runs, with a null username.
		response.setSuccess(true);
		String username = null;
		// Default 200 reply. Only the failure and exception branches replace it.
		Response rsResponse = Response.status(Status.OK).entity(response).build();
		try {
			if (ZalmerioSecurityManager.getInstance().isEnabled()) {
				username = request.getParameter("username");
				String password = request.getParameter("password");

				// The pattern check runs before the credentials reach the security manager. A
				// rejection gives a generic message that does not say which field was wrong.
				if (!WebUtil.isUserNamePattern(username)) {
					response.setSuccess(false);
					response.setErrorMessage("Invalid username or password, please try again");

					rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();
				}

				else {

					WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request);

					// When the credentials are rejected, the error text is taken from the callback
					// handler, so the caller sees the reason it recorded.
					if (!WebSecurityManager.getInstance().login(request, callbackHandler)) {
						response.setSuccess(false);
						response.setErrorMessage(SimpleCallbackHandler.getErrorDescription(callbackHandler));
						rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();
					}
				}


			} 
			// Only logins that passed are written to the audit log. Rejected ones return without
			// an audit entry.
			if (response.isSuccess()) {
				UserContext userContext = UserEnvironment.getUserContext(request);
				AuditManager.getInstance().write(
						AuditConstants.BASIC_AUDIT_LEVEL, 
						userContext, 
						"LOGIN",
						"login/logout",
						"SECURITY",
						"login with username " + username + " from logloud extension " + 
								(response.isSuccess() ? "ok" : "failed " + (response.getErrorMessage() == null ? "" : "(" + 
										response.getErrorMessage() + ")")));
			}

		} catch (Exception e) {
			// An exception thrown anywhere in the block above, including by the audit write, ends
			// up here.
			log.error("An error occured during login", e);
			response.setSuccess(false);
			response.setErrorMessage("An error occured during login\n" + e.getMessage());

			rsResponse = Response.status(Status.FORBIDDEN).entity(response).build();

		}

		return rsResponse;
	}


}
