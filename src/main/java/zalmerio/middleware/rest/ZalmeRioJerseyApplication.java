/*
 * Configures the Jersey application by scanning three packages for resources and providers, then
 * registering a JSON error mapper and multipart support. The nested mapper turns a Jackson
 * ValueInstantiationException, raised when a request body cannot be built into its target object,
 * into a 400 response.
 */
package zalmerio.middleware.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class ZalmeRioJerseyApplication extends ResourceConfig{
	public ZalmeRioJerseyApplication() {
		
		packages("zalmerio.middleware.rest.resources",
				 "zalmerio.flux.middleware.rest.resources.administration",
				 "zalmerio.middleware.rest.exceptionmappers"
		);
		
	    // The mapper is nested in this package, which the scan above does not cover, so it must be
	    // registered explicitly.
	    register(ZalmeRioJsonExceptionMapper.class);

		
		register(MultiPartFeature.class);
	}
	
	
	@Provider
	public static class ZalmeRioJsonExceptionMapper implements ExceptionMapper<ValueInstantiationException> {

	    private static final ObjectMapper mapper = new ObjectMapper();

	    @Override
	    public Response toResponse(ValueInstantiationException exception) { 
	        // The body carries errorMessage, success false, response null and httpStatusCode 400,
	        // sent as pretty-printed text.
	        ObjectNode json = mapper.createObjectNode();
	        json.put("errorMessage", exception.getMessage());
	        json.put("success", false);
	        // The cast selects the String overload, so the field is written as JSON null rather
	        // than left out.
	        json.put("response", (String) null);
	        json.put("httpStatusCode", Response.Status.BAD_REQUEST.getStatusCode());

	        return Response.status(Response.Status.BAD_REQUEST).entity(json.toPrettyString()).build();
	    }
	}

}
