/*
 * Returns the monitors overview as JSON. Each GET creates a new MonitorsOverviewBEExecuter, builds
 * a BERequest from the servlet request, and returns the Response of the inherited proccessRequest
 * unchanged.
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
import zalmerio.middleware.bl.manager.overview.executers.MonitorsOverviewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/admin/overview/monitors")
public class MonitorsOverviewResource extends ZalmeRioRestResource {
 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request) throws Exception{

		
		MonitorsOverviewBEExecuter executer=  new MonitorsOverviewBEExecuter();
		
		// An empty permission list is passed, unlike the settings resources that name general; the
		// description MonitorsOverviewResource labels the request.
		List<String> permissions=new ArrayList<>();
		BERequest req=createRequest(request, "MonitorsOverviewResource", permissions);	
		
		return proccessRequest(executer, req);
	}
	

}
