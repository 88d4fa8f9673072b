/*
 * Serves a resource file as a raw byte stream, addressed by a type and a path. The GET handler
 * builds a load executer from the two path segments, wraps the servlet request with a description,
 * and hands both to the shared octet-stream helper, which produces the HTTP response.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.general.executers.LoadGeneralResourceBEExecuter;
import zalmerio.middleware.common.RestUtils;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("/resource")
public class ResourceLoaderResource extends ZalmeRioRestResource {

    /**
     * The regex ".+" lets pathToResource take every remaining segment, slashes included; for
     * example "/resource/icons/a/b.png" gives type "icons" and path "a/b.png".
     */
    @GET
    @Path("/{type}/{pathToResource : .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getResource(@Context HttpServletRequest request, @PathParam("type") String type,
                                   @PathParam("pathToResource") String pathToResource)
            throws Exception {
        LoadGeneralResourceBEExecuter executer = new LoadGeneralResourceBEExecuter(type, pathToResource);
        BERequest req = createRequest(request, "loading resource " + pathToResource, null);
        return RestUtils.loadResourceAsOctetStream(req, executer);
    }
}
