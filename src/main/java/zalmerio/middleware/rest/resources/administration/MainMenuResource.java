/*
 * Returns the general menu as JSON by running a MenuGroupUserViewBEExecuter through
 * proccessRequest under the label "menuGroup".
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.MenuGroupUser.executers.MenuGroupUserViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general-menu")
public class MainMenuResource extends ZalmeRioRestResource {

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@Context HttpServletRequest request) throws Exception {
        MenuGroupUserViewBEExecuter exe = new MenuGroupUserViewBEExecuter();
        // Unlike every other endpoint in these resources, this one passes null instead of a
        // permission list to createRequest.
        BERequest beRequest = createRequest(request,"menuGroup",null);
        return proccessRequest(exe,beRequest);

    }
}
