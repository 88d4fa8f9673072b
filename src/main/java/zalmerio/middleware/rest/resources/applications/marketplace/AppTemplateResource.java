/*
 * Serves GET /applications/AppTemplate, which fetches one application template by id through an
 * AppTemplateExecuter and can include its license. The query values are normalised and set on the
 * executer. A BERequest labelled AppTemplate with the editDashboard permission is then passed with
 * the executer to proccessRequest.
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

import zalmerio.middleware.bl.applications.marketplace.executers.AppTemplateExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/applications/AppTemplate")
public class AppTemplateResource extends ZalmeRioRestResource {
    protected Logger log = Logger.getLogger(this.getClass());

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request, @QueryParam("templateId") String templateId, @QueryParam("includeLicense") String includeLicenseStr) throws Exception {
        // An absent templateId reaches the executer as an empty string rather than null; no other
        // check is made on the id here.
        if (templateId == null) {
            templateId = "";
        }

        AppTemplateExecuter executer = new AppTemplateExecuter();
        executer.setTemplateId(templateId);
        // Only a case-insensitive "true" turns license inclusion on, so "TRUE" enables it, and a
        // missing parameter or "1" leaves it off.
        executer.setIncludeLicense(includeLicenseStr == null ? false : includeLicenseStr.equalsIgnoreCase("true"));

        List<String> permissions = new ArrayList<String>();
        permissions.add("editDashboard");

        BERequest req = createRequest(request, "AppTemplate", permissions);
        return proccessRequest(executer, req);
    }
}
