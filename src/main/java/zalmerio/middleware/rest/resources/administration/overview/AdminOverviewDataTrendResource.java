/*
 * Serves the administration overview data trend as JSON. A GET builds a
 * SystemOverviewDataTrendExecuter, wraps the servlet request in a BERequest described as
 * OverviewDataTrend with no permission names, and returns whatever proccessRequest produces.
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

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.overview.executers.SystemOverviewDataTrendExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("/admin/OverviewDataTrend")
@Secured
public class AdminOverviewDataTrendResource  extends ZalmeRioRestResource {
	
	/**
	 * The logger is per instance and named after the runtime class, so a subclass logs under its
	 * own name.
	 */
	protected Logger log = Logger.getLogger(getClass());


	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request) throws Exception {
		SystemOverviewDataTrendExecuter executer=   new SystemOverviewDataTrendExecuter();

		List<String> permissions=new ArrayList<>();
		BERequest req=createRequest(request, "OverviewDataTrend", permissions);		
		return proccessRequest(executer, req);
	}
}
