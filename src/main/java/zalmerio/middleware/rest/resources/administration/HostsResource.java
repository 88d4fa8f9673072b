/*
 * Lists hosts as JSON under admin/hosts, rendered by a view builder that viewType selects for the
 * "hosts" configuration model. The single endpoint resolves a default view type, attaches the
 * builder to a HostsListBEExecuter and processes it under the "addLog" permission.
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
import zalmerio.middleware.bl.manager.administration.hosts.executers.HostsListBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/hosts")
public class HostsResource extends ZalmeRioRestResource {

    public static final String CONF_MODEL_NAME = "hosts";

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEnvironmentTables(@Context HttpServletRequest request,
                                         @QueryParam("viewType")String viewType) {
        // Null and empty viewType both fall back to List. The resolved value is also used in the
        // request label, so "?viewType=Table" yields the label "hosts-Table".
        if(viewType==null||viewType.isEmpty()) {
            viewType = ViewType.List.toString();
        }
        HostsListBEExecuter exe = new HostsListBEExecuter();
        exe.setViewBuilder(getViewRepresentation(viewType, HostsResource.CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request,"hosts-"+viewType, permissions);
        return proccessRequest(exe,req);
    }
}
