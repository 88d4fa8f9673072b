/*
 * Serves a secured GET at settings/locales that returns locales in a chosen view, with an extra
 * addDefault flag handed to the executer. A missing viewType becomes ViewType.List, and
 * getViewRepresentation builds the view for the "locales" key. The request is then labelled
 * "locales" and run with the "addLog" permission through proccessRequest.
 */
package zalmerio.middleware.rest.resources.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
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
import zalmerio.middleware.bl.manager.settings.locales.executers.LocaleBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("settings/locales")
public class LocaleResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
            @DefaultValue("true") @QueryParam("addDefault") boolean addDefault) {
        LocaleBEExecuter executer = new LocaleBEExecuter();
        if (viewType == null) {
            viewType = ViewType.List.toString();
        }
        List<String>  permissions = new ArrayList<>();
        permissions.add("addLog");
        executer.setViewBuilder(getViewRepresentation(viewType, "locales"));
        executer.setAddDefault(addDefault);
        BERequest req = createRequest(request, "locales", permissions);
        return proccessRequest(executer, req);
    }
}
