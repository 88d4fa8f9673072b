/*
 * Groups secured endpoints under debug, each of which creates one executer from the test package:
 * script and data-consumer reloads, function invocation, gadget initialisation, a memory cache
 * query and incoming REST handling. Every endpoint builds a BERequest from the servlet request
 * with a label and the single "general" permission. It then returns the Response from
 * proccessRequest. The GET and POST forms of debug-incoming-rest share debugIncomingRest, and the
 * GET form passes a null body.
 */
package zalmerio.middleware.rest.resources.test;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.test.IncomingRestBEExecuter;
import zalmerio.middleware.bl.test.InitAllGadgetsBEExecuter;
import zalmerio.middleware.bl.test.InvokeFuncBEExecuter;
import zalmerio.middleware.bl.test.MemoryCacheQueryBeExecuter;
import zalmerio.middleware.bl.test.ReloadDataConsumersConfBEExecuter;
import zalmerio.middleware.bl.test.ReloadJSScriptsBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("debug")
public class DebugResource extends ZalmeRioRestResource {

    @GET
    @Path("reload-js-scripts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadJSScripts(@Context HttpServletRequest request) {
        ReloadJSScriptsBEExecuter executer = new ReloadJSScriptsBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "reload JS scripts", permissions);
        return proccessRequest(executer, req);
    }


    @GET
    @Path("invoke-func")
    @Produces(MediaType.APPLICATION_JSON)
    public Response invokeFunc(@Context HttpServletRequest request) {
        // InvokeFuncBEExecuter gets no arguments from the request; the GET only triggers it.
        InvokeFuncBEExecuter executer = new InvokeFuncBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "invoke func", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("init-all-gadgets")
    @Produces(MediaType.APPLICATION_JSON)
    public Response initAllGadgets(@Context HttpServletRequest request) {
        InitAllGadgetsBEExecuter executer = new InitAllGadgetsBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "init all gadgets", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("test-cache-query")
    @Produces(MediaType.APPLICATION_JSON)
    public  Response testCacheQuery( @Context HttpServletRequest request, @QueryParam("searchQuery") String searchQuery) {
        MemoryCacheQueryBeExecuter executer = new MemoryCacheQueryBeExecuter();
        // searchQuery is null when the parameter is absent and is passed on as such. This request
        // is labelled "Test" rather than after its path.
        executer.setSearchQuery(searchQuery);
        List<String>  permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, "Test", permissions);
        return proccessRequest(executer, beRequest);
    }
    @GET
    @Path("reload-data-consumer-conf")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadGraphStyles( @Context HttpServletRequest request, @QueryParam("includeStyles") boolean includeStyles) {
        ReloadDataConsumersConfBEExecuter executer = new ReloadDataConsumersConfBEExecuter(includeStyles);
        // The label follows the flag. With includeStyles=true it reads "reload data consumers conf
        // and styles", and otherwise it is just "reload data consumers conf".
        String restName = "reload data consumers conf" + (includeStyles ? " and styles" :"");
        List<String>  permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, restName, permissions);
        return proccessRequest(executer, beRequest);
    }

    @GET
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDebugIncomingRest(@Context HttpServletRequest request) {
        // A GET has no body, so null goes to the shared handler in place of the payload.
        return debugIncomingRest(request, null);
    }

    @POST
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postDebugIncomingRest(@Context HttpServletRequest request, Object object) {
        return debugIncomingRest(request, object);
    }

    /**
     * Both debug-incoming-rest methods share this handler. It carries no HTTP method annotation,
     * so it is not an endpoint itself, and object is null when it is called from the GET.
     */
    public Response debugIncomingRest(@Context HttpServletRequest request, Object object) {
        IncomingRestBEExecuter executer = new IncomingRestBEExecuter(object);
        String restName = "debugIncomingRest";
        List<String>  permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, restName, permissions);
        return proccessRequest(executer, beRequest);
    }
}
