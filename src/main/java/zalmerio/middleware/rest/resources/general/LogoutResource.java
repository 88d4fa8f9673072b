/*
 * Serves POST `/general/logout` by handing the current HTTP session to a `LogoutExecuter` and
 * running it through the base class's `proccessRequest`.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.general.executers.LogoutExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("/general/logout")
public class LogoutResource extends ZalmeRioRestResource {
	 
	public LogoutResource() {
		super();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response postLogin(@Context HttpServletRequest request) throws Exception {
		LogoutExecuter executer = new LogoutExecuter();
		// `getSession(false)` does not create a session, so the executer receives null when the
		// caller has none.
		executer.setSession(request.getSession(false));
		
		BERequest req = createRequest(request,null, null);
		return proccessRequest(executer, req);
	}
}
