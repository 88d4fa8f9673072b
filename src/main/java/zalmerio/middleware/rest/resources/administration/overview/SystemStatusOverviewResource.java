/*
 * Serves the system health overview under /admin/overview/systemhealth as JSON. It hands all the
 * work to a SystemStatusOverviewBEExecuter, created fresh for each GET and run through the
 * inherited proccessRequest.
 */
package zalmerio.middleware.rest.resources.administration.overview;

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
import zalmerio.middleware.bl.manager.overview.executers.SystemStatusOverviewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/admin/overview/systemhealth")
public class SystemStatusOverviewResource extends ZalmeRioRestResource {
 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request) throws Exception{

		SystemStatusOverviewBEExecuter executer = new SystemStatusOverviewBEExecuter();
		
		List<String> permissions=new ArrayList<>();
		// The description reads SystemOverviewResource rather than the class name, and no
		// permission names are supplied.
		BERequest req=createRequest(request, "SystemOverviewResource", permissions);		
		return proccessRequest(executer, req);
	}

}
