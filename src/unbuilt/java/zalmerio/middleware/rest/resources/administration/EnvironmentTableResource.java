/*
 * Exposes two endpoints under environment-tables: a GET that builds the environment tables view,
 * and a GET on reload that runs ReloadEnvironmentTablesBEExecuter with no input. Both require the
 * envVars permission and run through the inherited createRequest and proccessRequest.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.EnvironmentTables.executers.EnvironmentTablesBEExecuter;
import zalmerio.middleware.bl.manager.administration.EnvironmentTables.executers.ReloadEnvironmentTablesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("environment-tables")
public class EnvironmentTableResource extends ZalmeRioRestResource
{
	public static final String CONF_MODEL_NAME = "envTablesApptag";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEnvironmentTables(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType,
			@PathParam("appTagId") String apptagId)
	{
		// Both null and empty viewType fall back to table, giving for example the label
		// environmentTablesByView-table.
		if (viewType == null || viewType.isEmpty())
		{
			viewType = "table";
		}
		EnvironmentTablesBEExecuter executer = new EnvironmentTablesBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		// The audit flag is fixed to false, so this listing never sets it, unlike the detailed
		// listings elsewhere in this package.
		executer.setAuditEvent(false);

		List<String> permissions = new ArrayList<String>();
		permissions.add("envVars");
		
		BERequest req = createRequest(request, "environmentTablesByView-" + viewType, permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/reload")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reloadEnvironmentTables(@Context HttpServletRequest request)
	{
		// The reload executer takes no input, so only the permissions and the label are prepared.
		ReloadEnvironmentTablesBEExecuter executer = new ReloadEnvironmentTablesBEExecuter();
		List<String> permissions = new ArrayList<String>();
			permissions.add("envVars");
		
		 BERequest req = createRequest(request, "reload environmentTables", permissions);
		 return proccessRequest(executer, req);
	}
}
