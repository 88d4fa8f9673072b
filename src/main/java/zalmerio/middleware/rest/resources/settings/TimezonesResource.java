/*
 * Serves a secured GET at settings/timezones that returns time zones in a view chosen by the
 * viewType query parameter. A missing viewType becomes ViewType.List, and getViewRepresentation
 * builds the view for the "timezones" key. The executer then runs through proccessRequest under a
 * BERequest labelled "timezones" with the "addLog" permission.
 */
package zalmerio.middleware.rest.resources.settings;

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
import zalmerio.middleware.bl.manager.settings.TimeZones.executers.TimeZonesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("settings/timezones")
public class TimezonesResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request, @QueryParam("viewType") String viewType) {
        TimeZonesBEExecuter executer = new TimeZonesBEExecuter();
        if (viewType == null) {
            viewType = ViewType.List.toString();
        }
        List<String>  permissions = new ArrayList<>();
        permissions.add("addLog");
        // Because of the fallback above, viewType is never null here, though an empty string still
        // passes through unchanged.
        executer.setViewBuilder(getViewRepresentation(viewType, "timezones"));
        BERequest req = createRequest(request, "timezones", permissions);
        return proccessRequest(executer, req);
    }

}
