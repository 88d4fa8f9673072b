/*
 * Exposes a cache model over REST: create a named model, then read, write or delete a single key
 * inside it. Each handler builds a business executer from its path values and body, wraps the
 * servlet request in a BERequest with a text label and no permission list, and returns the
 * Response from proccessRequest for that pair. Handlers keep no state between calls, since each
 * request gets its own executer.
 */
package zalmerio.middleware.rest.resources.cache;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import org.apache.commons.lang3.StringUtils;

import zalmerio.middleware.bl.cache.CreateCacheModelBEExecuter;
import zalmerio.middleware.bl.cache.GetCacheModelByKeyBEExecuter;
import zalmerio.middleware.bl.cache.SetCacheModelByKeyBEExecuter;
import zalmerio.middleware.bl.cache.pojo.CreateModelRequest;
import zalmerio.middleware.bl.cache.pojo.SetCacheModelRequest;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/cache/v1.0/model")
public class CacheModelResource extends ZalmeRioRestResource {
	
	@PUT
	@Path("/{modelName}")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response createModel(@Context HttpServletRequest request
			, @PathParam("modelName") String modelName, CreateModelRequest createModelRequest){
		CreateCacheModelBEExecuter executor = 
				new CreateCacheModelBEExecuter(modelName, createModelRequest);
		BERequest req = createRequest(request, "create cache model ", null);
		return proccessRequest(executor, req);
	}

	@GET
	@Path("/{modelName}/key/{key}")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response getKeyFromModel(@Context HttpServletRequest request
			, @PathParam("modelName") String modelName
			, @PathParam("key") String key){
		GetCacheModelByKeyBEExecuter executor =
				new GetCacheModelByKeyBEExecuter(modelName, key);
		BERequest req = createRequest(request, "get data from model by key ", null);
		return proccessRequest(executor, req);
	}

	@POST
	@Path("/{modelName}/key/{key}")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response putKeyToModel(@Context HttpServletRequest request
			, @PathParam("modelName") String modelName
			, @PathParam("key") String key
			, @QueryParam("data") String data
			, SetCacheModelRequest setCacheModelRequest){

		//When send with query string not with json object
		if ((setCacheModelRequest == null || setCacheModelRequest.getData() == null) && StringUtils.isNotEmpty(data)){
			if (setCacheModelRequest == null) {
				setCacheModelRequest = new SetCacheModelRequest();
			}
			setCacheModelRequest.setData(data);
		}
		SetCacheModelByKeyBEExecuter executor =
				new SetCacheModelByKeyBEExecuter(modelName, key, setCacheModelRequest);
		BERequest req = createRequest(request, "set data to model by key", null);
		return proccessRequest(executor, req);
	}

	@DELETE
	@Path("/{modelName}/key/{key}")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response deleteKeyFromModel(@Context HttpServletRequest request
			, @PathParam("modelName") String modelName
			, @PathParam("key") String key){
		// Deletion reuses the set executer and passes a null request object, so how null is
		// treated is decided inside that executer.
		SetCacheModelByKeyBEExecuter executor =
				new SetCacheModelByKeyBEExecuter(modelName, key, null);
		BERequest req = createRequest(request, "delete key for model", null);
		return proccessRequest(executor, req);
	}
}
