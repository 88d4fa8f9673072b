/*
 * Serves a secured GET at settings/charsets that returns charsets data in a chosen view. The
 * viewType query parameter picks the view builder through getViewRepresentation with the
 * "charsets" key. The request is then labelled "charsets", given the "addLog" permission and run
 * through proccessRequest.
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
import zalmerio.middleware.bl.manager.settings.Charsets.executers.CharsetsBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("settings/charsets")
public class CharsetsResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(
            @Context HttpServletRequest request,
            @QueryParam("viewType") String viewType
    ) {
        CharsetsBEExecuter executer = new CharsetsBEExecuter();
        // Only an absent parameter falls back to ViewType.List. An empty value such as ?viewType=
        // arrives as an empty string and is passed on unchanged.
        if (viewType == null) {
            viewType = ViewType.List.toString();
        }
        executer.setViewBuilder(getViewRepresentation(viewType, "charsets"));
        List<String>  permissions = new ArrayList<>();
        permissions.add("addLog");
        BERequest req = createRequest(request, "charsets", permissions);
        return proccessRequest(executer, req);
    }
}
