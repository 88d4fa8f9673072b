/*
 * Serves GET applications-generator/{appName}. It turns the path segment and seven boolean query
 * flags into setter calls on a new AppUserTemplateInformationBEExecuter, then runs it through the
 * inherited proccessRequest with a BERequest whose permission list holds only "general".
 */
package zalmerio.middleware.rest.resources.applications;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.applications.generator.executers.AppUserTemplateInformationBEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications-generator")
public class ApplicationGeneratorResource extends ZalmeRioRestResource{

	/**
	 * Each flag is a primitive boolean, so JAX-RS supplies false for any flag left out of the
	 * query string.
	 */
	@GET
	@Path("{appName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getApplicationInformation(
			@Context HttpServletRequest request,
			@PathParam("appName") String appName,
			@QueryParam("searchOnly") boolean searchOnly,
			@QueryParam("optimizeCacheOnly") boolean optimizeCacheOnly,
			@QueryParam("fullQueryOnly") boolean fullQueryOnly,
			@QueryParam("cacheQueryOnly") boolean cacheQueryOnly,
			@QueryParam("mergeCacheKey") boolean mergeCacheKey,
			@QueryParam("actualQueryOnly") boolean actualQueryOnly,
			@QueryParam("realQueryOnly") boolean realQueryOnly
	) {
		// Unlike the admin-actions executers, this one is built without the servlet request, which
		// is used here only for createRequest.
		AppUserTemplateInformationBEExecuter executer = new AppUserTemplateInformationBEExecuter();
		executer.setAppName(appName);
		executer.setSearchOnly(searchOnly);
		executer.setOptimizeCacheOnly(optimizeCacheOnly);
		executer.setCacheQueryOnly(cacheQueryOnly);
		executer.setFullQueryOnly(fullQueryOnly);
		executer.setMergeCacheKey(mergeCacheKey);
		executer.setActualQueryOnly(actualQueryOnly);
		executer.setRealQueryOnly(realQueryOnly);
		
		// A fresh ArrayList holding the single entry "general" serves as the permission list for
		// this endpoint.
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		
		BERequest req = createRequest(request, "generator get applications information", permissions);
		return proccessRequest(executer, req);
	}
}
