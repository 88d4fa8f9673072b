/*
 * Serves REST endpoints under admin/add-data/ to choose a directory, start a directory scan, view
 * its result, save the directory settings, and query or stop the scan. Each method builds a new
 * executer and copies over only the inputs that are present. It then wraps the servlet request in
 * a BERequest with an operation name and a permission list holding only "addLog", and returns what
 * proccessRequest produces. The scan and view endpoints also attach a view builder from
 * getViewRepresentation for the "AddDataScanDirectory" view, with the view type defaulting to
 * TableTree. Status and stop take no input beyond the servlet request.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.ExecuteScanDirectoryBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.SaveScanDirectoryBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.ScanDirectoryStatusBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.ScanDirectoryStopBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.ScanDirectoryViewBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.SelectDirectoryBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.params.ScanDirectoryParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/add-data/")
public class ScanDirectoryRestResource extends ZalmeRioRestResource
{

	@GET
	@Path("select-directory")
	@Produces(MediaType.APPLICATION_JSON)
	public Response selectDirectory(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("parentId") String parentId)
	{
		SelectDirectoryBEExecuter executer = new SelectDirectoryBEExecuter();
		// setSourceType is skipped when sourceType is null, empty, or the text "null" in any
		// letter case; the other endpoints here check only for null and empty, so "null" text
		// reaches their executers.
		if((sourceType != null) && (sourceType.length() > 0) && (!sourceType.equalsIgnoreCase("null")))
		{
			executer.setSourceType(sourceType);
		}
		// parentId is passed as given, including null, with no filtering.
		executer.setParentId(parentId);
		executer.setParentId(parentId);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "select-log", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("scan-directory")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectory(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, ScanDirectoryParams directoryParams, @QueryParam("viewType") String viewType)
	{
		ExecuteScanDirectoryBEExecuter executer = new ExecuteScanDirectoryBEExecuter();
		if((sourceType != null) && (sourceType.length() > 0))
		{
			executer.setSourceType(sourceType);
		}
		// A missing JSON body leaves setUpdateParams uncalled instead of passing null.
		if(directoryParams != null)
		{
			executer.setUpdateParams(directoryParams);
		}
		// Only a missing viewType falls back to TableTree; an empty string goes to
		// getViewRepresentation unchanged.
		if(viewType == null)
		{
			viewType = ViewType.TableTree.toString();
		}
		// The view name "AddDataScanDirectory" is shared with the GET on the same path.
		executer.setViewBuilder(this.getViewRepresentation(viewType, "AddDataScanDirectory"));
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "scan-directory", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("scan-directory")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectoryView(@Context HttpServletRequest request, @QueryParam("viewType") String viewType)
	{
		// The GET on scan-directory builds its view from the same default and view name as the
		// POST, but sets no source type or parameters.
		ScanDirectoryViewBEExecuter executer = new ScanDirectoryViewBEExecuter();
		if(viewType == null)
		{
			viewType = ViewType.TableTree.toString();
		}
		executer.setViewBuilder(this.getViewRepresentation(viewType, "AddDataScanDirectory"));
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "scan-directory-view", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("save-directory")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveDirectory(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, ScanDirectoryParams directoryParams)
	{
		// Saving takes the same source type and parameter inputs as scanDirectory, with the same
		// presence checks, but attaches no view builder.
		SaveScanDirectoryBEExecuter executer = new SaveScanDirectoryBEExecuter();
		if((sourceType != null) && (sourceType.length() > 0))
		{
			executer.setSourceType(sourceType);
		}
		if(directoryParams != null)
		{
			executer.setUpdateParams(directoryParams);
		}
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "save-directory", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("scan-directory-status")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectoryStatus(@Context HttpServletRequest request)
	{
		// Neither status nor stop reads any query parameter or body; both rely only on the servlet
		// request passed to createRequest.
		ScanDirectoryStatusBEExecuter executer = new ScanDirectoryStatusBEExecuter();
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "scan-directory-status", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("scan-directory-stop")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectoryStop(@Context HttpServletRequest request)
	{
		// The operation name given to createRequest is "scan-directory-status", the same one the
		// status endpoint uses.
		ScanDirectoryStopBEExecuter executer = new ScanDirectoryStopBEExecuter();
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "scan-directory-status", permissions);
		return proccessRequest(executer, req);
	}

}
