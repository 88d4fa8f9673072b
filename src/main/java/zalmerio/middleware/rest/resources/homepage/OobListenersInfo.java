package zalmerio.middleware.rest.resources.homepage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.homepage.executers.HomePageOobListenersBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * Root resource with no sub-path; GET /ooblisteners serves the listener info directly.
 */
@Secured
@Path("/ooblisteners")
public class OobListenersInfo extends ZalmeRioRestResource {
    @GET
    @Produces({"application/json"})
    public Response getOobListeners(@Context HttpServletRequest request){
        HomePageOobListenersBEExecuter executer = new HomePageOobListenersBEExecuter();
        // Asks for the "listeners" permission, as the homepage route does.
        List<String> permissions = new ArrayList<String>();
        permissions.add("listeners");
        BERequest req = createRequest(request, "homepage-ooblisteners", permissions);
        return proccessRequest(executer, req);
    }
}
