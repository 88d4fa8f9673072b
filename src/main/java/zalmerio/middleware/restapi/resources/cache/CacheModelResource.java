/*
 * Maps a secured REST API for named cache models. A PUT on a model name passes the JSON body to a
 * create executer. GET, POST and DELETE address a single key within a model. POST and DELETE share
 * SetCacheModelByKeyBEExecuter: DELETE passes it null where POST passes the request object. Every
 * endpoint builds its BERequest with a null permission list and returns the inherited
 * proccessRequest result.
 */
package zalmerio.middleware.restapi.resources.cache;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

import zalmerio.middleware.bl.cache.CreateCacheModelBEExecuter;
import zalmerio.middleware.bl.cache.GetCacheModelByKeyBEExecuter;
import zalmerio.middleware.bl.cache.SetCacheModelByKeyBEExecuter;
import zalmerio.middleware.bl.cache.pojo.CreateModelRequest;
import zalmerio.middleware.bl.cache.pojo.SetCacheModelRequest;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.restapi.resources.filters.RestApiSecured;

@RestApiSecured
@Path("/cache/v1.0/model")
public class CacheModelResource extends ZalmeRioRestResource {

	@PUT
	@Path("{modelName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response createModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, CreateModelRequest createModelRequest) {
		// The model name from the path and the bound body go straight to the executer; a request
		// without a body leaves createModelRequest null.
		CreateCacheModelBEExecuter executor = new CreateCacheModelBEExecuter(modelName, createModelRequest);
		// No permission list is given to createRequest, here or in any other endpoint of this
		// resource.
		BERequest req = this.createRequest(request,"create cache model ", null);
		return this.proccessRequest(executor, req);
	}
	
	@GET
	@Path("{modelName}/key/{key}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getKeyFromModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, @PathParam("key") String key) {
		GetCacheModelByKeyBEExecuter executor = new GetCacheModelByKeyBEExecuter(modelName, key);
		BERequest req = this.createRequest(request,"get data from model by key ", null);
		return this.proccessRequest(executor, req);
	}	
	
	@POST
	@Path("{modelName}/key/{key}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response putKeyToModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, 
			@PathParam("key") String key, @QueryParam("data") String data, SetCacheModelRequest setCacheModelRequest) {
		
		// fall back to the "data" query parameter when the body carries no data
		if ((setCacheModelRequest == null || setCacheModelRequest.getData() == null) &&
				StringUtils.isNotEmpty(data)) {
			// The body was missing entirely, so a new request object is created to carry the query
			// data.
			if (setCacheModelRequest == null) {
				setCacheModelRequest = new SetCacheModelRequest();
			}
			// For example, POST model/m/key/k1?data=abc with no body yields a request whose data
			// is "abc". A body that already has data keeps it, and the query value is ignored.
			setCacheModelRequest.setData(data);
		}
		// When neither the body nor a non-empty data parameter supplies data, the executer gets
		// the request exactly as bound, possibly null.
		SetCacheModelByKeyBEExecuter executor = new SetCacheModelByKeyBEExecuter(modelName, key, setCacheModelRequest);
		BERequest req = this.createRequest(request,"set data to model by key", null);
		return this.proccessRequest(executor, req);
	}	
	
	@DELETE
	@Path("{modelName}/key/{key}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteKeyFromModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, @PathParam("key") String key) {
		// Deleting reuses the write executer and passes null where putKeyToModel passes the
		// request object.
		SetCacheModelByKeyBEExecuter executor = new SetCacheModelByKeyBEExecuter(modelName, key, null);
		BERequest req = this.createRequest(request,"delete key for model", null);
		return this.proccessRequest(executor, req);
	}	
}
