/*
 * Offers secured test endpoints that publish a message through a BroadcastBEExecuter. The GET and
 * POST variants of send-message and send-broadcast-message all read subscriberId, message and
 * topic from the query string. They differ only in the broadcast flag each passes to sendMessage.
 * sendMessage sets up the executer, wraps the servlet request in a BERequest with the "general"
 * permission and returns the inherited proccessRequest result.
 */
package zalmerio.middleware.rest.resources.test;

import jakarta.servlet.http.HttpServletRequest;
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
import zalmerio.middleware.bl.commons.messaging.BroadcastBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("test-sse")
public class TestSSEResource extends ZalmeRioRestResource {

    public TestSSEResource() {}

    @GET
    @Path("send-message")
    @Produces({MediaType.APPLICATION_JSON})
    public Response testSSEPublisher(@Context HttpServletRequest request, @QueryParam("subscriberId") String subscriberId, @QueryParam("message") String message, @QueryParam("topic") String topic) {
        // Passes false for the broadcast flag; the POST twin reads the same query parameters
        // rather than a body.
        return this.sendMessage(request, false, subscriberId, message, topic);
    }

    @POST
    @Path("send-message")
    @Produces({MediaType.APPLICATION_JSON})
    public Response testPostSSEPublisher(@Context HttpServletRequest request, @QueryParam("subscriberId") String subscriberId, @QueryParam("message") String message, @QueryParam("topic") String topic) {
        return this.sendMessage(request, false, subscriberId, message, topic);
    }

    @GET
    @Path("send-broadcast-message")
    @Produces({MediaType.APPLICATION_JSON})
    public Response testSSEBroadcastPublisher(@Context HttpServletRequest request, @QueryParam("subscriberId") String subscriberId, @QueryParam("message") String message, @QueryParam("topic") String topic) {
        // Passes true, which becomes broadcastAll on the executer; subscriberId is still forwarded
        // as the client id.
        return this.sendMessage(request, true, subscriberId, message, topic);
    }

    @POST
    @Path("send-broadcast-message")
    @Produces({MediaType.APPLICATION_JSON})
    public Response testPostSSEBroadcastPublisher(@Context HttpServletRequest request, @QueryParam("subscriberId") String subscriberId, @QueryParam("message") String message, @QueryParam("topic") String topic) {
        return this.sendMessage(request, true, subscriberId, message, topic);
    }

    protected Response sendMessage(HttpServletRequest request, boolean broadcast, String subscriberId, String message, String topic) {
    	
    	BroadcastBEExecuter executer = new BroadcastBEExecuter();
        executer.setBroadcastAll(broadcast);
        // Auditing is switched on for every message sent from this resource, whatever the
        // broadcast flag.
        executer.setAddMessageToAudit(true);
        executer.setMessage(message);
        // Missing query parameters arrive as null and are forwarded as they are, with no
        // validation in this method.
        executer.setClientId(subscriberId);
        executer.setTopic(topic);
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = this.createRequest(request, "sse-test-send-message", permissions);
        return this.proccessRequest(executer, req);
    }
}
