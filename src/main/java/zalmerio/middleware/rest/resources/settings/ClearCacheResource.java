/*
 * Serves a secured GET at clear-cache that clears the cache of the calling user's UserData, looked
 * up from the servlet request through UserEnvironment, and answers with an OK status.
 */
package zalmerio.middleware.rest.resources.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("clear-cache")
public class ClearCacheResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearCache(@Context HttpServletRequest request) {
        UserData userData = UserEnvironment.getUserEnvironment(request).getUserData();
        // When the request has no UserData, nothing is cleared, yet the reply below still carries
        // status 200.
        if (userData != null) {
            userData.clearCache();
        }
        response.setParams(true, Response.Status.OK.getStatusCode(),  null);
        return createResponse();
    }
}
