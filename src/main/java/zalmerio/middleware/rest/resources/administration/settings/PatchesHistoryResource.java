/*
 * Returns the patch history as a table view. The GET attaches a table representation of the
 * PatchesHistory configuration model to a PatchesHistoryBEExecuter, then runs it through the
 * inherited pipeline with the general permission.
 */
package zalmerio.middleware.rest.resources.administration.settings;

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
import zalmerio.middleware.bl.manager.administration.about.executers.PatchesHistoryBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general/patchesHistory")
public class PatchesHistoryResource extends ZalmeRioRestResource {
	
	/**
	 * Configuration model name, looked up together with the view type table.
	 */
	public static final String CONF_MODEL_NAME = "PatchesHistory";
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response license(@Context HttpServletRequest request){
		PatchesHistoryBEExecuter executer = new PatchesHistoryBEExecuter();
		// The view builder is set before proccessRequest, so the executer holds it when it runs.
		executer.setViewBuilder(getViewRepresentation("table", CONF_MODEL_NAME));
		List<String> permissions=new ArrayList<>();
		permissions.add("general");
		BERequest req=createRequest(request, "patchesHistory-table", permissions);
		return proccessRequest(executer, req);
	}
}
