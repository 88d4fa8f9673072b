/*
 * Secured GET endpoint that returns the tags whose source type is UserFieldTypes, carried in the
 * inherited response object.
 */
package zalmerio.middleware.rest.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/test/ftype")
public class FtypeListResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ZalmeRioResponse get(@Context final HttpServletRequest request) throws Exception {

        // Callers without the general permission get the shared unauthorized response before any
        // tag lookup, and the inherited response is left unchanged.
        if (!verifyPermissions(request, "general")) return UNAUTHORIZED_XPLG_ACCESS_RESPONSE;

        response.setSuccess(true);
        response.setResponse(GeneralTagManager.getInstance().getTagsBySourceType("UserFieldTypes"));
        return response;
    }
}
