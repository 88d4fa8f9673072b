/*
 * Serves UI plugin configuration as JSON and plugin files as raw bytes, with every endpoint behind
 * the class-level @Secured filter. The config endpoint runs its executer through the inherited
 * proccessRequest. The resource endpoint hands its request and executer to
 * RestUtils.loadResourceAsOctetStream instead.
 */
package zalmerio.middleware.rest.resources.plugins;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.plugins.GetUIPluginsConfigBEExecuter;
import zalmerio.middleware.bl.plugins.LoadUIPluginResourceBEExecuter;
import zalmerio.middleware.common.RestUtils;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("ui-plugins")
@Secured
public class UIPluginResource extends ZalmeRioRestResource{
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getPluginsConfig(@Context HttpServletRequest request) {
		GetUIPluginsConfigBEExecuter executer=new GetUIPluginsConfigBEExecuter();
		
		BERequest req = createRequest(request, "Get UI Plugins config",null);
	    return proccessRequest(executer, req);
      
    }
	/**
	 * The ": .+" pattern lets pathToResource span several segments, so /resource/a/b/c.js arrives
	 * as the single string "a/b/c.js" with its slashes kept, while /resource/ with nothing after
	 * it does not match.
	 */
	@GET
	@Path("/resource/{pathToResource : .+}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	
	public Response getResource(@Context HttpServletRequest request,@PathParam("pathToResource") String pathToResource) throws Exception {
		LoadUIPluginResourceBEExecuter executer=new LoadUIPluginResourceBEExecuter(pathToResource);
		
		// The requested path is appended to the label, for example "loading ui plugin resource
		// a/b/c.js".
		BERequest req = createRequest(request, "loading ui plugin resource "+pathToResource,null);
		return RestUtils.loadResourceAsOctetStream(req, executer);
	}
	
}
