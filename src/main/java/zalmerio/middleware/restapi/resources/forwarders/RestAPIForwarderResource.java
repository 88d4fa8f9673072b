/*
 * Exposes one JSON POST endpoint, forwarder/v1.0/create. It hands the posted forwarder input to a
 * RestApiDataForwarderBEExecuter and runs it through the request pipeline inherited from
 * ZalmeRioRestResource.
 */
package zalmerio.middleware.restapi.resources.forwarders;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.RestApiDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.RestApiDataForwardersInput;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.restapi.resources.filters.RestApiSecured;

@RestApiSecured
@Path("/forwarder/v1.0/")
public class RestAPIForwarderResource extends ZalmeRioRestResource 
{
	@POST
	@Path("create")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response createExtendedDataForwarder(@Context HttpServletRequest request, RestApiDataForwardersInput in)
	{
		RestApiDataForwarderBEExecuter executer = new RestApiDataForwarderBEExecuter(in);
		// Left empty, so createRequest gets no permission names for this action.
		List<String> permissions = new ArrayList<String>();
		// The action name given to the BERequest is the same as this Java method's name.
		BERequest req  = createRequest(request, "createExtendedDataForwarder", permissions);		
		// The executer carries the input and req carries the servlet request, so the inherited
		// processing gets both.
		return proccessRequest(executer , req);
	}

}
