/*
 * Serves GET /applications/AppsTemplates, which lists application templates through an
 * AppsTemplatesExecuter. An optional flag asks for license data to be included. The call runs
 * through proccessRequest under the label AppsTemplates with the editDashboard permission.
 */
package zalmerio.middleware.rest.resources.applications.marketplace;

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

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.applications.marketplace.executers.AppsTemplatesExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/applications/AppsTemplates")
public class AppsTemplatesResource extends ZalmeRioRestResource {
    protected Logger log = Logger.getLogger(this.getClass());

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request, @QueryParam("includeLicense") String includeLicenseStr) throws Exception {
        AppsTemplatesExecuter executer = new AppsTemplatesExecuter();
        // The && short-circuit keeps a null parameter away from equalsIgnoreCase. The result is
        // the same as the ternary in AppTemplateResource: "True" gives true, and an absent value
        // gives false.
        executer.setIncludeLicense(includeLicenseStr != null && includeLicenseStr.equalsIgnoreCase("true"));

        List<String> permissions = new ArrayList<String>();
        permissions.add("editDashboard");

        BERequest req = createRequest(request, "AppsTemplates", permissions);
        return proccessRequest(executer, req);
    }
}
