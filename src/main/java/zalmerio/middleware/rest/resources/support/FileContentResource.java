/*
 * Serves two secured POST endpoints under file-content, get and save, and both take a
 * FileContentParams body. Each passes that body straight to the constructor of its own executer
 * and builds a BERequest with the "general" permission and a label naming the action. Each then
 * returns the Response from proccessRequest. The two methods differ only in their executer class
 * and label.
 */
package zalmerio.middleware.rest.resources.support;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.support.files.executers.GetFileContentBEExecuter;
import zalmerio.middleware.bl.support.files.executers.SaveFileContentBEExecuter;
import zalmerio.middleware.bl.support.files.pojo.FileContentParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("file-content")
public class FileContentResource extends ZalmeRioRestResource {

    @POST
    @Path("get")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFileContent(@Context HttpServletRequest request, FileContentParams fileContentParams) {
        GetFileContentBEExecuter executer = new GetFileContentBEExecuter(fileContentParams);
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "get file content", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("save")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveFileContent(@Context HttpServletRequest request, FileContentParams fileContentParams) {
        SaveFileContentBEExecuter executer = new SaveFileContentBEExecuter(fileContentParams);
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "save file content", permissions);
        return proccessRequest(executer, req);
    }

}
