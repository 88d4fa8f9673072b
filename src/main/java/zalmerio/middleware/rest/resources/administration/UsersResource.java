/*
 * Serves the user list under the users path. It configures a users view executer with the
 * requested view, filter and selector, then processes it with a request that carries the
 * "metadata" and "EditUsers" permissions.
 */
package zalmerio.middleware.rest.resources.administration;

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
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.Users.executers.UsersViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("users")
public class UsersResource extends ZalmeRioRestResource {

	public static final String CONF_MODEL_NAME = "Users";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(final @Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType) {
		if (viewType == null) {
			// Unlike the other resources, which default to "table", users default to the
			// lower-cased name of the Multitable view type.
			viewType = ViewType.Multitable.toString().toLowerCase();
		}

		UsersViewBEExecuter executer = new UsersViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);

		// Both "metadata" and "EditUsers" are passed in the permission list for this listing.
		List<String> permissions = new ArrayList<>();
		permissions.add("metadata");
		permissions.add("EditUsers");
		BERequest req = createRequest(request, "usersByView-" + viewType, permissions);
		return proccessRequest(executer, req);
	}

}
