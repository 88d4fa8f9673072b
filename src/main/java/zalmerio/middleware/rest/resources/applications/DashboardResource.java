/*
 * Serves GET requests on the dashboard path and returns a JSON list of dashboards, optionally for
 * one application id. The method builds a dashboards-list executer and gives it the caller's user
 * environment, the application id and a view builder. It then passes the executer to the inherited
 * proccessRequest, together with a request that requires the viewDashboards permission.
 */
package zalmerio.middleware.rest.resources.applications;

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

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.dashboards.executers.DashboardsListBEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("dashboard")
public class DashboardResource extends ZalmeRioRestResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboards(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, @QueryParam("appId") String appId) {
        DashboardsListBEExecuter executer = new DashboardsListBEExecuter();

        // A missing viewType query parameter arrives as null, so it falls back to the List view
        // and getViewRepresentation is never handed null.
        if (viewType == null) {
            viewType = ViewType.List.toString();
        }

        // This executer gets the user environment through a setter, while the executers in the
        // other resources take the servlet request in their constructors.
        executer.setUserEnv(UserEnvironment.getUserEnvironment(request));
        // appId is passed on unchecked, so omitting it from the query gives the executer null.
        executer.setAppId(appId);
        executer.setViewBuilder(getViewRepresentation(viewType, null));
        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "get dashboards", permissions);

        return proccessRequest(executer, req);
    }
}
