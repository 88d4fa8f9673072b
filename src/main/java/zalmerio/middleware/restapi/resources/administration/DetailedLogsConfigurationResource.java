/*
 * Serves the detailed-logs configuration lookup as plain text. The GET handler passes the optional
 * sourceQuery to a DetailedLogsConfigurationBEExecuter and runs it through the inherited request
 * pipeline under the FoldersAndLogsConfiguration name. It then unwraps the payload into a bare
 * string.
 */
package zalmerio.middleware.restapi.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.executers.DetailedLogsConfigurationBEExecuter;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("logs-configuration")
public class DetailedLogsConfigurationResource extends ZalmeRioRestResource {

    private static Logger log = Logger.getLogger(DetailedLogsConfigurationResource.class);

    public DetailedLogsConfigurationResource() {
        super();
    }


    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN})
    public String get(@Context HttpServletRequest request, @QueryParam("sourceQuery") String sourceQuery) {
        DetailedLogsConfigurationBEExecuter executer = new DetailedLogsConfigurationBEExecuter();
        // The value is null when the sourceQuery parameter is absent from the URL.
        executer.setQuery(sourceQuery);
        BERequest req = createRequest(request, "FoldersAndLogsConfiguration", null);
        Response response = proccessRequest(executer, req);
        // proccessRequest returns a Response whose entity is cast to ZalmeRioResponse, and its
        // payload is then cast to String. A payload of any other type throws ClassCastException
        // instead of producing text.
        return (String) ((ZalmeRioResponse) response.getEntity()).getResponse();
    }

}
