/*
 * Exposes one POST endpoint, license/extendTrialLicense, that unwraps the posted MapValues and
 * hands the inner values to ExtendTrialBEExecuter, then runs it through the inherited
 * createRequest and proccessRequest with the general and license permissions under the label
 * ExtendTrial.
 */
package zalmerio.middleware.rest.resources.administration;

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
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.license.executers.ExtendTrialBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("license")
public class ExtendTrialResource  extends ZalmeRioRestResource {
	
	@POST
	@Path("/extendTrialLicense")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request, MapValues values) {
		ExtendTrialBEExecuter executer = new ExtendTrialBEExecuter();
		// Only the inner values are passed on; the executer never sees the MapValues wrapper.
		executer.setValues(values.getValues());
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		permissions.add("license");
		BERequest req = createRequest(request, "ExtendTrial",permissions);
		return proccessRequest(executer, req);
	}

}
