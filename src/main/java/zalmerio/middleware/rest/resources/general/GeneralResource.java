/*
 * Returns version information under general/version without a business executer. The handler
 * builds a VersionModel from two Configuration values, wraps it in a ZalmeRioResponse and passes
 * that to createResponse.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.manager.administration.pojo.VersionModel;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general")
public class GeneralResource extends ZalmeRioRestResource {
	
	@GET
	@Path("version")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response getVersion() {

		VersionModel versionModel = new VersionModel(
				Configuration.getZalmerioTypeVersion(),
				Configuration.getInnerBuildNumber());
		ZalmeRioResponse response = new ZalmeRioResponse();
		response.setResponse(versionModel);
		// Success is set unconditionally, because no outcome is checked before it.
		response.setSuccess(true);
		return createResponse(response);
	}
}
