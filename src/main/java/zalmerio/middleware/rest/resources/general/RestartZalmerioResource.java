/*
 * Exposes two GET endpoints under `restart-zalmerio`, marked `@Secured`. One starts a restart, and
 * `/status` reports on its progress. Both build an executer, wrap the servlet request in a
 * `BERequest` that carries a description and the "general" permission, and return whatever
 * `proccessRequest` produces.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.general.executers.RestartZalmerioBEExecuter;
import zalmerio.middleware.bl.manager.general.executers.RestartZalmerioStatusBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("restart-zalmerio")
public class RestartZalmerioResource extends ZalmeRioRestResource{
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response restart(@Context HttpServletRequest request) {
		RestartZalmerioBEExecuter executer = new RestartZalmerioBEExecuter();
		// Both endpoints pass the same single "general" permission. Changing one without the other
		// would give the restart and its status check different access rules.
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request,"about to restart ZalmeRio", permissions);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("/status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response restartStatus(@Context HttpServletRequest request) {
		// A separate executer under `/status` lets callers poll after starting a restart, without
		// triggering a second one.
		RestartZalmerioStatusBEExecuter executer = new RestartZalmerioStatusBEExecuter();
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request,"checking status of restart", permissions);
		return proccessRequest(executer, req);
	}
}
