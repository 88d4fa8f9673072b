/*
 * Secured GET endpoint that lists application components. The request runs through the inherited
 * request-processing path with a components executer. buildResult turns each component into a
 * response entry holding a navigation label key and the lowercase name, and flags the Manager
 * component as last.
 */
package zalmerio.middleware.rest.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.components.executers.ComponentesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.messages.ComponentsResponse;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/general/componenets")
public class ComponentsResource extends ZalmeRioRestResource {

	private static final String LABEL_SUFFIX = "header.navigation.labels.";
	private static final String LAST_COMP_NAME = "Manager";
	private static final String STATIC_RESOURCE_PATH = "staticResources/general/ComponentsResource_get.json";


	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context final HttpServletRequest request) throws Exception {
		ComponentesBEExecuter exe = new ComponentesBEExecuter();
		BERequest beRequest = createRequest(request, "components resources", null);
		return proccessRequest(exe, beRequest);
	}

	public ComponentsResponse[] buildResult(final List<ApplicationComponent> comps) {
		List<ComponentsResponse> array = new ArrayList<>();
		for (ApplicationComponent app : comps) {
			// Example: a component named Logs gives the label key header.navigation.labels.logs
			// and the name logs.
			ComponentsResponse res = new ComponentsResponse(LABEL_SUFFIX + app.getName().toLowerCase(),
					app.getName().toLowerCase());
			// Both sides are lowercased, so a component named MANAGER or manager is flagged last;
			// if several names match, each one is flagged.
			if (app.getName().toLowerCase().equals(LAST_COMP_NAME.toLowerCase())) {
				res.setLast(true);
			}
			array.add(res);
		}

		return array.toArray(new ComponentsResponse[array.size()]);

	}
}
