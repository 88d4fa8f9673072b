/*
 * Returns the file types list as JSON through a single GET endpoint, which runs an FtypeBEExecuter
 * through proccessRequest with the label "ftypesList" and the permission "addLog".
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
import zalmerio.middleware.bl.manager.administration.ftypes.executers.FtypeBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * FTypes Rest resource
 */
@Secured
@Path("/ftypes")
public class FtypesResource extends ZalmeRioRestResource {

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFtypes(@Context HttpServletRequest request) {
        // The executer gets no configuration because the endpoint reads no query parameters; only
        // the caller's HttpServletRequest reaches createRequest.
        FtypeBEExecuter exe = new FtypeBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request, "ftypesList", permissions);
        return proccessRequest(exe,req);
    }
}
