/*
 * Exposes POST authenticate/sap, which hands its JSON body to the SAP authentication executer and
 * returns whatever the base class's proccessRequest produces. The class carries no @Secured, so
 * AuthenticationFilter does not run for it.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.json.simple.JSONObject;

import zalmerio.middleware.bl.authentication.executers.SAPAuthenticationBEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("authenticate")
public class AuthenticationResource extends ZalmeRioRestResource {

	@POST
	@Path("sap")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response authenticateSap(@Context HttpServletRequest request,JSONObject initRequest) {
		
		SAPAuthenticationBEExecuter executer = new SAPAuthenticationBEExecuter(initRequest);
		
		// Passes null for the permission list, whereas secured resources pass named permissions.
		BERequest req = createRequest(request, "authenticate SAP", null);
		
		return proccessRequest(executer, req);
	}
	
}
