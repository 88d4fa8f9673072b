package zalmerio.middleware.rest.resources.layout;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.layout.executers.LayoutBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/layouts")
public class LayoutsResource extends ZalmeRioRestResource
{
	/**
	 * Both query parameters are passed to the executer as raw strings; either may be null when
	 * omitted.
	 */
	@GET
	@Path("/get-layouts")
	@Produces({ "application/json" })
	public Response getDefaultLayoutManager(@Context HttpServletRequest request, @QueryParam("layoutIds") String layoutIds,
			@QueryParam("layoutGroupId") String layoutGroupId) {
		LayoutBEExecuter executer = new LayoutBEExecuter();
		executer.setLayoutIds(layoutIds);
		executer.setLayoutGroupId(layoutGroupId);
		// A null permission list is passed, so no extra permission is named for reading layouts.
		BERequest req = createRequest(request, "get search layout", null);
		return proccessRequest(executer, req);
	}

}
