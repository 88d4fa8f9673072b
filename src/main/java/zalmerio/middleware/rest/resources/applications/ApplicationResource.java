/*
 * Provides the endpoints at the applications root: a GET that lists applications through a view
 * builder, a POST that passes a dark-theme state flag, and a GET for app includers. Each method
 * builds a new executer and attaches what it needs from UserEnvironment or from the request. It
 * then returns the result of proccessRequest with a BERequest from createRequest.
 */
package zalmerio.middleware.rest.resources.applications;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.appAdminActions.executers.GetAppsIncludersBEExecuter;
import zalmerio.middleware.bl.applications.application.executers.ApplicationsDisplayBEExectuer;
import zalmerio.middleware.bl.applications.application.executers.ApplicationsListViewBEExectuer;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name="applications")
public class ApplicationResource extends ZalmeRioRestResource{
	
	@GET
	public Response getApplications(
			@Context HttpServletRequest request,
			@QueryParam("viewType") String viewType
	) {
		ApplicationsListViewBEExectuer executer = new ApplicationsListViewBEExectuer();
		// When viewType is absent it defaults to the string form of ViewType.List, so
		// getViewRepresentation never receives null as the type; a value that was supplied is
		// passed on unchanged.
		if (viewType == null)
			viewType = ViewType.List.toString();
		// The executer receives the user environment resolved from the request, not the request
		// itself.
		executer.setUserEnv(UserEnvironment.getUserEnvironment(request));
		executer.setViewBuilder(getViewRepresentation(viewType, null));
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewDashboards");
		BERequest req = createRequest(request, "get applications", permissions );
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("darkTheme")
	public Response setDarkTheme(
			@Context HttpServletRequest request,
			@QueryParam("state") boolean state
	) {
		ApplicationsDisplayBEExectuer executer = new ApplicationsDisplayBEExectuer();
		// state is a primitive boolean, so omitting the query parameter sends false.
		executer.setState(state);
		executer.setUserProp(UserEnvironment.getUserProp(request));
		// Only this endpoint passes null as the permission list; the other two in this class pass
		// a list holding "viewDashboards".
		BERequest req = createRequest(request, "set dark theme state",null);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("get-app-apps-includers")
	public Response getIncluders(
			@Context HttpServletRequest request
	) {
		// No input is set in this method; the executer gets only the request passed to its
		// constructor.
		GetAppsIncludersBEExecuter executer = new GetAppsIncludersBEExecuter(request);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewDashboards");
		BERequest req = createRequest(request, "getIncluders", permissions );
		return proccessRequest(executer, req);
	}
}
