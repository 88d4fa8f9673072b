/*
 * Provides two GET endpoints that return log types as JSON: the root path through
 * LogTypesBEExecuter and /wizards through LogTypesByWizardsBEExecuter. Both create the executer,
 * build a request with the "addLog" permission and hand it to proccessRequest. They differ only in
 * the executer class and the request label.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.Logtypes.Executers.LogTypesBEExecuter;
import zalmerio.middleware.bl.manager.administration.Logtypes.Executers.LogTypesByWizardsBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("logtypes")
public class LogtypesResource extends ZalmeRioRestResource {

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLogTypes(@Context HttpServletRequest request) {
        // Neither endpoint reads query parameters, so both executers run without any configuration
        // from the caller.
        LogTypesBEExecuter exe = new LogTypesBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request,"logtypes", permissions);
        return proccessRequest(exe,req);
    }

    @GET
    @Path("/wizards")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLogTypesFromWizards(@Context HttpServletRequest request) {
        // The label "logtypes-by-wizards" separates this call from the plain "logtypes" list,
        // although both need the same permission.
        LogTypesByWizardsBEExecuter exe = new LogTypesByWizardsBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request,"logtypes-by-wizards", permissions);
        return proccessRequest(exe,req);
    }
}
