/*
 * Handles POST /applications/update-app, which refreshes an application from its template through
 * an UpdateAppFromTemplateExecuter. The appId query parameter and the caller's UserEnvironment are
 * set on the executer. The executer then runs through proccessRequest with a BERequest labelled
 * "update app".
 */
package zalmerio.middleware.rest.resources.applications.marketplace;

import jakarta.servlet.http.HttpServletRequest;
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
import zalmerio.middleware.bl.applications.marketplace.executers.UpdateAppFromTemplateExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * Updates an existing application from its template. Both "viewDashboards" and "editDashboard" are
 * requested here.
 */
@Path("/applications/update-app")
@Secured
public class UpdateApplicationFromTemplateResource extends ZalmeRioRestResource {
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getDashboards(@Context HttpServletRequest request, @QueryParam("appId") String appId) {
        UpdateAppFromTemplateExecuter executer = new UpdateAppFromTemplateExecuter();
        executer.setAppId(appId);
        // Unlike the other marketplace resources, this one resolves the user environment from the
        // servlet request before createRequest and hands it straight to the executer.
        executer.setUserEnv(UserEnvironment.getUserEnvironment(request));

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        permissions.add("editDashboard");

        BERequest req = createRequest(request, "update app", permissions);
        return proccessRequest(executer, req);
    }
}
