/*
 * Serves three GET endpoints under admin/file-browse that return a file or directory tree for an
 * account as JSON. Each endpoint builds a FileBrowseViewExecuter, fills a FileBrowseParams with
 * the account id and base directory, and attaches a view builder chosen from viewType. It then
 * wraps the HTTP request with a label and a permission list through createRequest and hands
 * executer and request to proccessRequest. The plain and editable trees share getBrowseFileTree0,
 * while the directory-only tree repeats the same setup inline with its own flags.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseParams;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseViewExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/file-browse")
public class FilesBrowseResource extends ZalmeRioRestResource {

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getBrowseFileTree(@Context HttpServletRequest request,
                                      @QueryParam("accountId")String accId,
                                      @QueryParam("dirPath")String dirPath,
                                      @QueryParam("selectedId")String selectedId,
                                      @QueryParam("viewType")String viewType) {
        // Read-only variant: isEditable is false and the only permission is "addLog", so
        // getBrowseFileTree0 builds the label "file-browse".
        return getBrowseFileTree0(request,accId,dirPath,selectedId,viewType,false,Collections.singletonList("addLog"));
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/editable")
    public Response getEditableBrowseFileTree(@Context HttpServletRequest request,
                                      @QueryParam("accountId")String accId,
                                      @QueryParam("dirPath")String dirPath,
                                      @QueryParam("selectedId")String selectedId,
                                      @QueryParam("viewType")String viewType) {
        // Takes the same query parameters as the read-only tree, but marks the executer editable
        // and sends "general" instead of "addLog", which makes the label "file-browse editable".
        return getBrowseFileTree0(request,accId,dirPath,selectedId,viewType,true,
                Collections.singletonList("general"));
    }

    private Response getBrowseFileTree0(@Context HttpServletRequest request, String accId, String dirPath, String selectedId, String viewType, boolean isEditable, List<String> permissions) {
        // A null or empty viewType falls back to SlidingTree, so "?viewType=" behaves the same as
        // leaving the parameter out.
        if(viewType==null||viewType.length()==0)
            viewType= ViewType.SlidingTree.toString();
       FileBrowseViewExecuter exe = new FileBrowseViewExecuter();
       FileBrowseParams params = new FileBrowseParams();
       params.setAccountId(accId);
       params.setBaseDir(dirPath);
       exe.setFileBrowseParams(params);
       exe.setSelectedId(selectedId);
       // The builder is resolved from the view type name with the "FileBrowse" init request; the
       // directory-only endpoint passes "DirectoryBrowse" instead.
       exe.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("FileBrowse")));
       exe.setEditable(isEditable);
       // The label gets " editable" appended only when isEditable is true, so the two tree
       // endpoints can be told apart in the request.
       BERequest req = createRequest(request,"file-browse" + (isEditable ? " editable" : ""), permissions);
       return proccessRequest(exe,req);
       
    }

    @GET
    @Path("/directory-only")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getBrowseDirectoryTree(@Context HttpServletRequest request,
                                      @QueryParam("accountId")String accId,
                                      @QueryParam("dirPath")String dirPath,
                                      @QueryParam("selectedId")String selectedId,
                                      @QueryParam("viewType")String viewType) {
       // Same fallback as getBrowseFileTree0: a null or empty viewType becomes SlidingTree.
       if(viewType==null||viewType.length()==0)
           viewType= ViewType.SlidingTree.toString();
       FileBrowseViewExecuter exe = new FileBrowseViewExecuter();
       FileBrowseParams params = new FileBrowseParams();
       params.setAccountId(accId);
       params.setBaseDir(dirPath);
       exe.setFileBrowseParams(params);
       exe.setSelectedId(selectedId);
       // Only this endpoint sets directoryOnly. It never calls setEditable, so editability stays
       // at whatever the executer starts with.
       exe.setDirectoryOnly(true);
       exe.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType,new ViewRepresentationInitRequest("DirectoryBrowse")));
       // Same "addLog" permission as the read-only tree, but with the label "directory-browse".
       List<String> permissions = new ArrayList<String>();
       permissions.add("addLog");
       BERequest req = createRequest(request,"directory-browse", permissions);
       return proccessRequest(exe,req);
    }
}
