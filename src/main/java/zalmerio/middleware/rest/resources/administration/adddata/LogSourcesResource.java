/*
 * Lists log sources under /admin/log-sources through one GET handler. It builds a parameterless
 * LogSourcesBEExecuter and pairs it with a BERequest named "log-sources" that carries the "addLog"
 * permission. It returns whatever the inherited proccessRequest produces.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.LogSourcesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/admin/log-sources")
public class LogSourcesResource extends ZalmeRioRestResource {
	
	/**
	 * No query parameters are read, so only the servlet request passed to createRequest varies
	 * between calls.
	 */
	@GET
	@Produces("application/json")
	public Response getLogSources(@Context HttpServletRequest request){
		LogSourcesBEExecuter executer = new LogSourcesBEExecuter();
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "log-sources", permissions);
		
		return proccessRequest(executer,req);
	}
	
	
}
