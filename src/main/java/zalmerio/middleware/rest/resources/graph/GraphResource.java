package zalmerio.middleware.rest.resources.graph;

import com.zalmerio.graph.enums.CacheType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.stream.Collectors;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.graph.executers.GraphClearCacheBEExecuter;
import zalmerio.middleware.bl.graph.executers.GraphModificationBEExecuter;
import zalmerio.middleware.bl.graph.executers.GraphResetBEExecuter;
import zalmerio.middleware.bl.graph.pojo.GrapResetRequest;
import zalmerio.middleware.bl.graph.pojo.GraphModificationRequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * All graph endpoints pass a null permission list to createRequest and add no permission of their
 * own.
 */
@Secured
@Path("/graph")
public class GraphResource extends ZalmeRioRestResource {

    @POST
    @Path("/modify")
    @Produces({ "application/json" })
    public Response modifyGraph(@Context HttpServletRequest request, GraphModificationRequest graphModificationRequest) {
        GraphModificationBEExecuter executer = new GraphModificationBEExecuter(graphModificationRequest);
        // Built by string concatenation, so a null node id or action type shows as "null" instead
        // of failing.
        String msg = "modify graph with nodeId [" + graphModificationRequest.getNodeId() +  "] with action [" + graphModificationRequest.getActionType() + "]";
        BERequest req = createRequest(request, msg, null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("/reset")
    @Produces({ "application/json" })
    public Response resetGraph(@Context HttpServletRequest request, GrapResetRequest grapResetRequest) {
        GraphResetBEExecuter executer = new GraphResetBEExecuter(grapResetRequest);
        BERequest req = createRequest(request, "reset graph", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("/searchQuery")
    @Produces({ "application/json" })
    public Response getSearchQuery(@Context HttpServletRequest request, GraphModificationRequest graphModificationRequest) {
        // Shares the modify path, so this endpoint runs the same modification executer and logs
        // the same message.
        return modifyGraph(request, graphModificationRequest);
    }


    @POST
    @Path("clear-cache")
    @Produces({"application/json"})
    public Response clearCache(@Context HttpServletRequest request, Collection<CacheType> cacheTypes){
        GraphClearCacheBEExecuter executer = new GraphClearCacheBEExecuter(cacheTypes);
        // Joins enum names with commas and no spaces, e.g. [A, B] gives "A,B"; an empty collection
        // gives "", and a null body would throw here before the request is built.
        String cacheTypeAsStr = cacheTypes.stream().map(Enum::name).collect(Collectors.joining(","));
        // The label text is appended directly to the joined names with no separator.
        BERequest beRequest = createRequest(request, "reload data consumers conf" + cacheTypeAsStr, null);
        return proccessRequest(executer, beRequest);
    }
}
