/*
 * Secured GET endpoint that returns the view of the log named by the logId query parameter. It
 * hands the work to the inherited request pipeline with a log view executer.
 */
package zalmerio.middleware.rest.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.logview.executers.LogViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/log-view")
public class LogViewResource extends ZalmeRioRestResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLogView(@Context final HttpServletRequest aRequest, @QueryParam("logId") final String aLogId) {
		LogViewBEExecuter executer = new LogViewBEExecuter();
		executer.setLogId(aLogId);
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		// The request carries the general permission and a label built from the log id, for
		// example logView-42; a missing logId gives logView-null.
		BERequest req = createRequest(aRequest, "logView-" + aLogId, permissions);
		return proccessRequest(executer, req);
	}
}
