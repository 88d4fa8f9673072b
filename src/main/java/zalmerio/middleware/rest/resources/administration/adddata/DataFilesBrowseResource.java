/*
 * Serves data-source file browsing under admin/data/file-browse. The root GET builds a file-tree
 * view for an account and directory, and /verify checks a single path. Both handlers fill a fresh
 * executer from query parameters, build a BERequest with the single "addLog" permission, pass both
 * to the inherited proccessRequest and return its Response.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.addata.executers.DataFileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.addata.executers.VerifyFileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/data/file-browse")
public class DataFilesBrowseResource extends ZalmeRioRestResource {

		@GET
		@Produces("application/json")
		public Response getBrowseFileTree(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, @QueryParam("dirPath") String dirPath, @QueryParam("selectedLogName") String selectedLogName, @QueryParam("selectedId") String selectedId, @QueryParam("viewType") String viewType){
			// viewType falls back to SlidingTree when it is absent or empty, whereas the add-data
			// handlers only test for null.
			if(viewType==null || viewType.length()==0)
				viewType = ViewType.SlidingTree.toString();
			
			DataFileBrowseViewExecuter executer = new DataFileBrowseViewExecuter();
			// accountId and dirPath travel inside a FileBrowseParams object, while the selection
			// values go on the executer itself. None of them is checked for null.
			FileBrowseParams params = new FileBrowseParams();
			params.setAccountId(accountId);
			params.setBaseDir(dirPath);
			executer.setFileBrowseParams(params);
			executer.setSelectedId(selectedId);
			executer.setSelectedLogName(selectedLogName);
			// The view builder comes straight from ViewRepresentationFactory with the init key
			// "AddDataFileBrowse", not through the inherited helper.
			executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("AddDataFileBrowse")));
			List<String> permissions = new ArrayList<>();
			permissions.add("addLog");
			BERequest req = createRequest(request, "file-browse", permissions);
			
			return proccessRequest(executer,req);
		}

		@GET
		@Path("/verify")
		@Produces("application/json")
		public Response verifyBrowseFile(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, @QueryParam("path") String path){
			// accountId and path reach the executer exactly as sent, with no defaulting.
			VerifyFileBrowseViewExecuter executer = new VerifyFileBrowseViewExecuter();
			executer.setAccountId(accountId);
			executer.setPath(path);
			List<String> permissions = new ArrayList<>();
			permissions.add("addLog");
			BERequest req = createRequest(request, "file-browse-verify", permissions);
			
			return proccessRequest(executer,req);
		}

}
