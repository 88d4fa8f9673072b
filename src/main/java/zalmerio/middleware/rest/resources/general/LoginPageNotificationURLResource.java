/*
 * Serves GET `login-page-notification` by pairing an executer built on the servlet request with a
 * `BERequest` and handing both to the base class's `proccessRequest`, which produces the JSON
 * reply.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.general.executers.LoginPageNotificationBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("login-page-notification")
public class LoginPageNotificationURLResource extends ZalmeRioRestResource {
	
	public LoginPageNotificationURLResource() {
		super();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGeneralInfo(@Context HttpServletRequest request) {
		LoginPageNotificationBEExecuter executer = new LoginPageNotificationBEExecuter(request);
		// No permission list is passed here, unlike the restart endpoints, which pass "general".
		BERequest beRequest = createRequest(request, "Home page URL", null);
		return proccessRequest(executer, beRequest);
	}
	
}
