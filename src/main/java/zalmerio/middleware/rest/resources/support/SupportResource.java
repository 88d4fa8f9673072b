/*
 * Serves a secured GET at support/gadgets-cache that runs a gadgets cache query executer. The
 * executer is created with no settings and wrapped in a BERequest labelled "support-gadgets-cache"
 * with the "general" permission. It is then passed to proccessRequest, whose Response is returned
 * as JSON.
 */
package zalmerio.middleware.rest.resources.support;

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
import zalmerio.middleware.bl.support.applications.executers.GadgetsCacheQueryBeExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("support")
public class SupportResource extends ZalmeRioRestResource {

    @GET
    @Path("gadgets-cache")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testCacheQuery( @Context HttpServletRequest request, @QueryParam("type") String type) {
        // A fresh executer is made on each call, so this method keeps no state between requests.
        GadgetsCacheQueryBeExecuter executer = new GadgetsCacheQueryBeExecuter();
        List<String>  permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, "support-gadgets-cache", permissions);
        return proccessRequest(executer, beRequest);
    }
}
