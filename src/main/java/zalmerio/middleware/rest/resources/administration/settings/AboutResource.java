/*
 * Returns the about data as JSON. One GET builds an AboutBEExecuter, asks for the general
 * permission, and passes both to the inherited request pipeline, returning its Response as is.
 */
package zalmerio.middleware.rest.resources.administration.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.about.executers.AboutBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general/about")
public class AboutResource extends ZalmeRioRestResource {
	
	private final static Logger log = Logger.getLogger(AboutResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response license(@Context HttpServletRequest request){
		AboutBEExecuter executer=new AboutBEExecuter();
		List<String> permissions=new ArrayList<>();
		// general is the only permission name listed; the license endpoint under the same general
		// prefix adds license on top of it.
		permissions.add("general");
		BERequest req=createRequest(request, "about data", permissions);
		return proccessRequest(executer, req);
	}
}
