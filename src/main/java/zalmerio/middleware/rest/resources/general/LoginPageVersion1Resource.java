/*
 * Serves three GET endpoints for the login page: a notification, the available login
 * authentication types and the external login options. Each handler builds its executer, wraps the
 * servlet request in a BERequest with a label and no permission list, and returns the result of
 * proccessRequest. Unlike the other resources here, this class carries no @Secured annotation.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.settings.executors.ExternalLoginsBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.LoginAuthTypesBEExecuter;
import zalmerio.middleware.bl.manager.general.executers.LoginPageNotificationBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("/login-page/v1.0/")
public class LoginPageVersion1Resource extends ZalmeRioRestResource {

	@GET
	@Path("notification")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response getGeneralInfo(@Context HttpServletRequest request) {
		// Only the notification executer receives the servlet request itself, while the other two
		// take no arguments.
		LoginPageNotificationBEExecuter executer = new LoginPageNotificationBEExecuter(request);
		BERequest beRequest = createRequest(request, "Home page URL", null);
		return proccessRequest(executer, beRequest);		
	}

	@GET
	@Path("auth-types")
	@Produces({ "application/json" })
	public jakarta.ws.rs.core.Response getAuthTypes(@Context HttpServletRequest request) {

		LoginAuthTypesBEExecuter executer = new LoginAuthTypesBEExecuter();
		BERequest req = createRequest(request, "get all login auth types", null);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("external-logins")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response getLoginPageComponent(@Context HttpServletRequest request) {
		ExternalLoginsBEExecuter executer = new ExternalLoginsBEExecuter();
		BERequest req = createRequest(request, "get external logins", null);
		return proccessRequest(executer, req);
	}
}
