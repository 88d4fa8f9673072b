/*
 * Serves login-page or tab components as JSON under general/license/login-page-components. It
 * carries no @Secured annotation and passes null instead of a permission list to createRequest.
 */
package zalmerio.middleware.rest.resources.administration.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.settings.executors.LoginPageComponentsBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("general/license")
public class LoginComponentResource extends ZalmeRioRestResource {

	@GET
	@Path("login-page-components")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLoginPageComponents(@Context HttpServletRequest request,@QueryParam("isLoginPage")boolean isLoginPage){
		LoginPageComponentsBEExecuter executer=new LoginPageComponentsBEExecuter(isLoginPage);
		// A missing isLoginPage binds to false, which gives the description get tabs components;
		// true gives get login page components.
		BERequest req=createRequest(request, "get "+(isLoginPage? "login page":"tabs")+" components", null);
		return proccessRequest(executer, req);
	}
	

	
	
}
