/*
 * Provides a REST interface for named cache models under /cache/v1.0/model. PUT creates a model,
 * and GET, POST and DELETE on {modelName}/key/{key} read, write and remove a single key. Every
 * handler builds a cache executer from the path values and body, then a BERequest with a
 * descriptive label and a null permission list, and returns the Response from proccessRequest.
 * Writes and deletes share SetCacheModelByKeyBEExecuter: a write passes the request object and a
 * delete passes null.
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
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("/cache/v1.0/model")
@Secured
public class CacheModelRest extends ZalmeRioRestResource {
    @PUT
    @Path("{modelName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, CreateModelRequest createModelRequest){
        // The model name from the path and the request body go straight into the constructor, with
        // no checks at this layer.
        CreateCacheModelBEExecuter executor = new CreateCacheModelBEExecuter(modelName,createModelRequest );
        // createRequest gets null instead of a permission list here and in every other handler in
        // this class.
        BERequest req = createRequest(request, "create cache model ", null);
        Response response = proccessRequest(executor, req);
        return response;
    }

    @GET
    @Path("{modelName}/key/{key}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getKeyFromModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, @PathParam("key") String key){
        GetCacheModelByKeyBEExecuter executor = new GetCacheModelByKeyBEExecuter(modelName, key);
        BERequest req = createRequest(request, "get data from model by key ", null);
        Response response = proccessRequest(executor, req);
        return  response;
    }

    @POST
    @Path("{modelName}/key/{key}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response putKeyToModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, @PathParam("key") String key, @QueryParam("data") String data, SetCacheModelRequest setCacheModelRequest){
        // A request object is built from the data query parameter only when no body was sent and
        // data is non-empty. A body that arrived with null data is passed on unchanged. Example:
        // POST .../key/k?data=abc with no body yields a request whose data is "abc", while a body
        // with null data ignores the query value.
        if ((setCacheModelRequest == null || setCacheModelRequest.getData() == null) && StringUtils.isNotEmpty(data) && setCacheModelRequest == null) {
            setCacheModelRequest = new SetCacheModelRequest();
            setCacheModelRequest.setData(data);
        }
        // setCacheModelRequest can still be null at this point, when neither a body nor a
        // non-empty data parameter was supplied.
        SetCacheModelByKeyBEExecuter executor = new SetCacheModelByKeyBEExecuter(modelName, key, setCacheModelRequest);
        BERequest req = createRequest(request, "set data to model by key", null);
        Response response = proccessRequest(executor,req);
        return  response;
    }
    @DELETE
    @Path("{modelName}/key/{key}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteKeyFromModel(@Context HttpServletRequest request, @PathParam("modelName") String modelName, @PathParam("key") String key){
        // Deletion goes through the same executer as a write, with the request argument null
        // instead of a body.
        SetCacheModelByKeyBEExecuter executor = new SetCacheModelByKeyBEExecuter(modelName, key, null);
        BERequest req = createRequest(request, "delete key for model", null);
        Response response = proccessRequest(executor, req);
        return  response;
    }
}
