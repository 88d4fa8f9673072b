/*
 * Serves GET /applications/AppSources by copying the four query parameters onto an
 * AppSourcesExecuter with summary mode off. It then runs the executer through proccessRequest with
 * the editDashboard permission. The code matches AppSourcesSummaryResource except for the summary
 * flag and the request label.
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
@Path("/applications/AppSources")
public class AppSourcesResource extends ZalmeRioRestResource {
    protected Logger log = Logger.getLogger(this.getClass());

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request, @QueryParam("sourcesQuery") String sourceQuery, @QueryParam("selectedLogType") String selectedLogType, @QueryParam("init") String initStr, @QueryParam("templateId") String templateId) throws Exception {
        AppSourcesExecuter executer = new AppSourcesExecuter();
        executer.setSourceQuery(sourceQuery);
        executer.setSelectedLogType(selectedLogType);
        // A missing init means false; any casing of "true", such as "TRUE", gives true, and every
        // other value, such as "yes" or "1", gives false.
        executer.setInit(initStr == null ? false : initStr.equalsIgnoreCase("true"));
        // Summary is fixed to false here, while the summary resource sets the same executer to
        // true.
        executer.setSummary(false);
        // sourcesQuery, selectedLogType and templateId pass through unchanged and stay null when
        // the caller leaves them out.
        executer.setTemplateId(templateId);

        List<String> permissions = new ArrayList<String>();
        permissions.add("editDashboard");

        BERequest req = createRequest(request, "AppSources", permissions);
        return proccessRequest(executer, req);
    }
}
