/*
 * Exposes secured GET and POST endpoints under the debug path, each following the same steps. It
 * creates one back-end executer and builds a BERequest from the servlet request, an action label
 * and a one-element permission list holding "general". It then returns whatever Response the
 * inherited proccessRequest produces for that pair. The resource keeps no state between calls.
 * Only three entry points forward caller input to their executer: the cache search text, the
 * includeStyles flag and the incoming-rest body. The GET and POST debug-incoming-rest endpoints
 * share one helper, so both reach the same executer.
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

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.test.IncomingRestBEExecuter;
import zalmerio.middleware.bl.test.InitAllGadgetsBEExecuter;
import zalmerio.middleware.bl.test.InvokeFuncBEExecuter;
import zalmerio.middleware.bl.test.MemoryCacheQueryBeExecuter;
import zalmerio.middleware.bl.test.ReloadDataConsumersConfBEExecuter;
import zalmerio.middleware.bl.test.ReloadJSScriptsBEExecuter;
import zalmerio.middleware.bl.test.ReloadPluginManagerBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * The Secured annotation sits on the class, so it covers every endpoint declared below.
 */
@Secured
@Path("debug")
public class DebugResource extends ZalmeRioRestResource {


    /**
     * Public no-argument constructor that the JAX-RS runtime uses to create the resource.
     */
    public DebugResource() {}

    @GET
    @Path("reload-js-scripts")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reloadJSScripts(@Context HttpServletRequest request) {
        ReloadJSScriptsBEExecuter executer = new ReloadJSScriptsBEExecuter();
        // Permission list handed to createRequest; every endpoint in this class supplies exactly
        // the single entry "general".
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "reload JS scripts", permissions);
        return this.proccessRequest(executer, req);
    }

    @GET
    @Path("invoke-func")
    @Produces({MediaType.APPLICATION_JSON})
    public Response invokeFunc(@Context HttpServletRequest request) {
        InvokeFuncBEExecuter executer = new InvokeFuncBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "invoke func", permissions);
        return this.proccessRequest(executer, req);
    }


    @GET
    @Path("init-all-gadgets")
    @Produces({MediaType.APPLICATION_JSON})
    public Response initAllGadgets(@Context HttpServletRequest request) {
        InitAllGadgetsBEExecuter executer = new InitAllGadgetsBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "init all gadgets", permissions);
        return this.proccessRequest(executer, req);
    }

    @GET
    @Path("test-cache-query")
    @Produces({MediaType.APPLICATION_JSON})
    public Response testCacheQuery(@Context HttpServletRequest request,@QueryParam("searchQuery") String searchQuery) {
        MemoryCacheQueryBeExecuter executer = new MemoryCacheQueryBeExecuter();
        // The search text is set before processing; if the query parameter is missing, JAX-RS
        // injects null and that null reaches the executer unchanged.
        executer.setSearchQuery(searchQuery);
        
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest beRequest = this.createRequest(request, "Test", permissions);
        return this.proccessRequest(executer, beRequest);
    }

    @GET
    @Path("reload-data-consumer-conf")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reloadGraphStyles(@Context HttpServletRequest request,@QueryParam("includeStyles") boolean includeStyles) {
        // A missing includeStyles parameter binds to false, the JAX-RS default for a primitive
        // boolean.
        ReloadDataConsumersConfBEExecuter executer = new ReloadDataConsumersConfBEExecuter(includeStyles);
        // The label follows the flag: includeStyles=true gives "reload data consumers conf and
        // styles", while false leaves it as "reload data consumers conf".
        String restName = "reload data consumers conf" + (includeStyles ? " and styles" : "");
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest beRequest = this.createRequest(request, restName, permissions);
        return this.proccessRequest(executer, beRequest);
    }

    @GET
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDebugIncomingRest(@Context HttpServletRequest request) {
        // A GET carries no body, so the shared helper receives null as the payload.
        return this.debugIncomingRest(request, null);
    }

    @POST
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response postDebugIncomingRest(@Context HttpServletRequest request, Object object) {
        // The JSON body is bound to a plain Object, whatever its shape, and goes to the same
        // helper as the GET.
        return this.debugIncomingRest(request, object);
    }

    /**
     * Shared by both verbs. The executer is built around the payload, which is null for GET. The
     * label is identical for both, so the two calls cannot be told apart by label.
     */
    public Response debugIncomingRest(@Context HttpServletRequest request, Object object) {
        IncomingRestBEExecuter executer = new IncomingRestBEExecuter(object);
        String restName = "debugIncomingRest";
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest beRequest = this.createRequest(request, restName, permissions);
        return this.proccessRequest(executer, beRequest);
    }

    @GET
    @Path("reload-plugin-manager")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reloadPluginManager(@Context HttpServletRequest request) {
    	ReloadPluginManagerBEExecuter executer = new ReloadPluginManagerBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "reload plugin manager", permissions);
        return this.proccessRequest(executer, req);
    }

    @GET
    @Path("reload-marketplace-apps")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reloadMarketplaceApps(@Context HttpServletRequest request) {
        // Inline anonymous executer whose executeProcess re-runs init on the AppsManager singleton
        // and returns null as its result.
        BEExecuter executor = new BEExecuter() {
            @Override
            protected Object executeProcess() throws Exception {
                AppsManager appsManager = AppsManager.getInstance();
                appsManager.init();
                return null;
            }
        };
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "reload-marketplace-apps", permissions);
        return this.proccessRequest(executor, req);
    }
}
