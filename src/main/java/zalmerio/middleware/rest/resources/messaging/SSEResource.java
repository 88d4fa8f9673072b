/*
 * Starts a server-sent-event stream or registers a subscriber, in each case by building an
 * SSEBEExecuter and running it through the inherited request pipeline with the label "start-sse"
 * and no permission list. The streaming endpoint gives the executer the JAX-RS event sink and Sse
 * factory. The register endpoint builds one without them and returns the pipeline's JSON response.
 */
package zalmerio.middleware.rest.resources.messaging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.messaging.SSEBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("sse")
public class SSEResource extends ZalmeRioRestResource {
	@GET
	@Produces(MediaType.SERVER_SENT_EVENTS)
	
	public void getServerSentEvents(@Context HttpServletRequest request,
            @Context SseEventSink eventSink,
            @Context Sse sse,@QueryParam("subscriberId") String subscriberId,
            @QueryParam("global") String global) {
		// The method returns void and ignores the Response from proccessRequest, so output reaches
		// the client only through the sink held by this executer.
		SSEBEExecuter executer=new SSEBEExecuter(eventSink, sse);
		executer.setSubscriberId(subscriberId);
		BERequest req = createRequest(request, "start-sse", null);
		 proccessRequest(executer, req);
		
	}
	@GET
	@Path("/register")
	@Produces({MediaType.APPLICATION_JSON})
	public Response registerServerSentEvents(@Context HttpServletRequest request,
			@QueryParam("subscriberId") String subscriberId) {
		
		SSEBEExecuter executer=new SSEBEExecuter();
		executer.setSubscriberId(subscriberId);
		BERequest req = createRequest(request, "start-sse", null);
	    return proccessRequest(executer, req);
		
	}
	
}
