/*
 * Looks up one log's configuration as JSON. GET reads logName, logPath and logId from the query
 * string and hands them to a LogConfigurationBEExecuter. It returns the Response that the
 * inherited proccessRequest produces for a BERequest named FoldersAndLogsConfiguration.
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
import zalmerio.middleware.bl.manager.administration.logConfiguration.executer.LogConfigurationBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("log-configuration")
public class LogConfigurationResource extends ZalmeRioRestResource {

    private static Logger log = Logger.getLogger(LogConfigurationResource.class);

    public LogConfigurationResource() {
        super();
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@Context HttpServletRequest request,
                        @QueryParam("logName") String logName,
                        @QueryParam("logPath") String logPath,
                        @QueryParam("logId") String logId ) {

        // The constructor takes logId first, then logName and logPath, which differs from the
        // order of the method parameters. Any parameter missing from the URL is null here.
        LogConfigurationBEExecuter executer = new LogConfigurationBEExecuter(logId, logName, logPath);
        BERequest req = createRequest(request, "FoldersAndLogsConfiguration", null);
        return proccessRequest(executer, req);
    }

}
