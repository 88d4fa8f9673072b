/*
 * Exposes two secured JSON endpoints under activate-mail-settings: a POST that applies mail
 * activation values and a GET at form that returns the activation form. Both follow the same
 * pattern. Each creates an executer and builds a BERequest from the servlet request with a label
 * and a one-entry permission list of "general". It then returns whatever proccessRequest produces
 * for that executer and request.
 */
package zalmerio.middleware.rest.resources.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.settings.mail.executers.ActivateMailBEExecuter;
import zalmerio.middleware.bl.manager.settings.mail.executers.ActivateMailFormBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("activate-mail-settings")
public class ActivateMailResource extends ZalmeRioRestResource {

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response activateMailSettings(@Context HttpServletRequest request, MapValues values) {
        ActivateMailBEExecuter executer = new ActivateMailBEExecuter();
        // Only the inner values map of the posted MapValues is passed on, and the executer
        // receives it before proccessRequest runs it.
        executer.setValues(values.getValues());
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "activate mail settings", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivationForm(@Context HttpServletRequest request) {
        // No parameters are set on this executer, so the GET carries nothing beyond the servlet
        // request that createRequest reads.
        ActivateMailFormBEExecuter executer = new ActivateMailFormBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "get activation mail settings form", permissions);
        return proccessRequest(executer, req);
    }
}
