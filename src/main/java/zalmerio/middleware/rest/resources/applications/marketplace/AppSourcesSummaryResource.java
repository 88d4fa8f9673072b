/*
 * Serves GET /applications/AppSourcesSummary with the same AppSourcesExecuter as the full sources
 * endpoint, but with summary mode on. The query parameters are copied onto the executer, and a
 * BERequest labelled AppSourcesSummary is built with the editDashboard permission. Both are handed
 * to proccessRequest, whose Response is returned as is.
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

import zalmerio.middleware.bl.applications.marketplace.executers.AppSourcesExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/applications/AppSourcesSummary")
public class AppSourcesSummaryResource extends ZalmeRioRestResource {
    protected Logger log = Logger.getLogger(this.getClass());

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request, @QueryParam("sourcesQuery") String sourceQuery, @QueryParam("selectedLogType") String selectedLogType, @QueryParam("init") String initStr, @QueryParam("templateId") String templateId) throws Exception {
        AppSourcesExecuter executer = new AppSourcesExecuter();
        executer.setSourceQuery(sourceQuery);
        executer.setSelectedLogType(selectedLogType);
        // init is read as a lenient boolean: null gives false, "True" or "true" gives true, and
        // anything else, such as "on", gives false.
        executer.setInit(initStr == null ? false : initStr.equalsIgnoreCase("true"));
        // Setting summary to true is the only difference from AppSourcesResource in how the
        // executer is configured.
        executer.setSummary(true);
        executer.setTemplateId(templateId);

        List<String> permissions = new ArrayList<String>();
        permissions.add("editDashboard");

        // The label differs from the full endpoint's, so the two requests can be told apart once
        // they reach proccessRequest.
        BERequest req = createRequest(request, "AppSourcesSummary", permissions);
        return proccessRequest(executer, req);
    }
}
