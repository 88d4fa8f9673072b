/*
 * Exposes REST endpoints under applications/app-admin-actions for working on app deploys and
 * dashboards. Every method follows one pattern. It constructs a new executer from the servlet
 * request and attaches its input, which is either the JSON body as received, a POJO assembled from
 * query parameters, or a bare id string. It then builds a BERequest through the inherited
 * createRequest, with an operation name and a one-entry list holding "editDashboard". Finally it
 * returns whatever the inherited proccessRequest produces from the executer and that request.
 * Executers are created per call, so nothing is shared between requests, and each executer is
 * loaded before it is handed to proccessRequest.
 */
package zalmerio.middleware.rest.resources.applications;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;

import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.CreateAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.DeleteAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.DuplicateAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.ExportAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.ImportAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers.UpdateAppDeployBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.CreateAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.DuplicateAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.ImportAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.UpdateAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.CopyDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.CreateDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.DeleteDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.DuplicateDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.ExportDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.ImportDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.MoveDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers.UpdateDashboardBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.ImportDashboardInput;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.UpdateDashboardInput;
import zalmerio.middleware.bl.applications.appAdminActions.executers.AppNameIsExistsBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.GenerateDashboardLink;
import zalmerio.middleware.bl.applications.appAdminActions.executers.GenerateSlidingPanelLink;
import zalmerio.middleware.bl.applications.appAdminActions.executers.GetDataSourceResponseBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.GetSourcesBasedListInputResponseBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.IsDashboardNameExistsBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.SaveDashboardToDefaultBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.SaveDashboardToHomePageBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.UpdateDashboardLayoutBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.executers.UpdateDashboardViewMetaDataBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.SaveDashboardAsHomePageInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.UpdateDashboardLayoutInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications/app-admin-actions")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name="applications")
public class ApplicationAdminActionsResource  extends ZalmeRioRestResource{

	/**
	 * A GET that takes only the name query parameter; when the parameter is absent, name is null
	 * and is still copied into the input unchanged, so any null handling happens past this method.
	 */
	@GET
	@Path("is-app-name-exists")
	public Response isAppNameExists(
			@Context HttpServletRequest request,
			@QueryParam("name") String name
	) {
		AppNameIsExistsBEExecuter executer = new AppNameIsExistsBEExecuter(request);
		
		AppAdminActionsGenericInput input = new AppAdminActionsGenericInput();
		input.setName(name);
		executer.setInput(input);
		
		// The string is the operation name carried by the BERequest, and here it matches the
		// method name; the list beside it holds the single entry "editDashboard", which every
		// endpoint in this class passes.
		BERequest req = createRequest(request, "isAppNameExists", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * Packs three query parameters into the shared generic input type; sourcesQuery arrives as a
	 * raw string and is neither parsed nor validated in this method.
	 */
	@GET
	@Path("get-sources-based-list-input-response")
	public Response getSourcesBasedListInputResponse(
			@Context HttpServletRequest request,
			@QueryParam("dashboardId") String dashboardId,
			@QueryParam("appId") String appId,
			@QueryParam("sourcesQuery") String sourcesQuery
	) {
		GetSourcesBasedListInputResponseBEExecuter executer = new GetSourcesBasedListInputResponseBEExecuter(request);
		
		AppAdminActionsGenericInput input = new AppAdminActionsGenericInput();
		input.setDashboardId(dashboardId);
		input.setAppId(appId);
		input.setSourcesQuery(sourcesQuery);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "getSourcesBasedListInputResponse", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("get-data-source-response")
	public Response getDataSourceResponse(
			@Context HttpServletRequest request,
			@QueryParam("dataSource") String dataSource,
			@QueryParam("appId") String appId,
			@QueryParam("overrideDataSources") String overrideDataSources
	) {
		// All three values are copied verbatim; overrideDataSources is one string, so whatever
		// structure it carries is read by the executer, not here.
		GetDataSourceResponseBEExecuter executer = new GetDataSourceResponseBEExecuter(request);
		
		AppAdminActionsGenericInput input = new AppAdminActionsGenericInput();
		input.setDataSource(dataSource);
		input.setAppId(appId);
		input.setOverrideDataSources(overrideDataSources);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "getDataSourceResponse", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
// APP DEPLOY
	@POST
	@Path("create-app-deploy")
	public Response createAppDeploy(@Context HttpServletRequest request,CreateAppDeployInput input) {
		// The deserialized body object goes to the executer exactly as received, with no checks in
		// this method; the same holds for every body-bound endpoint below.
		CreateAppDeployBEExecuter executer = new CreateAppDeployBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "createAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("update-app-deploy")
	public Response updateAppDeploy(@Context HttpServletRequest request,UpdateAppDeployInput input) {
		UpdateAppDeployBEExecuter executer = new UpdateAppDeployBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "updateAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * Unlike the body-bound deploy endpoints, the input here is the bare appDeployId string rather
	 * than a POJO.
	 */
	@DELETE
	@Path("delete-app-deploy")
	public Response deleteAppDeploy(@Context HttpServletRequest request,@QueryParam("appDeployId") String appDeployId) {
		DeleteAppDeployBEExecuter executer = new DeleteAppDeployBEExecuter(request);
		executer.setInput(appDeployId);
		
		BERequest req = createRequest(request, "deleteAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("import-app-deploy")
	public Response importAppDeploy(@Context HttpServletRequest request,ImportAppDeployInput input) {
		ImportAppDeployBEExecuter executer = new ImportAppDeployBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "importAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * A POST whose only input is the appDeployId query parameter; no body parameter is declared,
	 * so as with delete the raw id string becomes the executer's input.
	 */
	@POST
	@Path("export-app-deploy")
	public Response exportAppDeploy(@Context HttpServletRequest request,@QueryParam("appDeployId") String appDeployId) {
		ExportAppDeployBEExecuter executer = new ExportAppDeployBEExecuter(request);
		executer.setInput(appDeployId);
		
		BERequest req = createRequest(request, "exportAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("duplicate-app-deploy")
	public Response duplicateAppDeploy(@Context HttpServletRequest request,DuplicateAppDeployInput input) {
		DuplicateAppDeployBEExecuter executer = new DuplicateAppDeployBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "duplicateAppDeploy", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
// DASHBOARD
	
	@POST
	@Path("update-dashboard")
	public Response updateDashboard(@Context HttpServletRequest request,UpdateDashboardInput input) {
		UpdateDashboardBEExecuter executer = new UpdateDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "updateDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("create-dashboard")
	public Response createDashboard(@Context HttpServletRequest request,DashboardActionInput input) {
		CreateDashboardBEExecuter executer = new CreateDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "createDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * Both ids arrive as query parameters and are wrapped into a DashboardActionInput, the same
	 * type that create, copy, duplicate, export and move receive as a JSON body, so those
	 * executers see one input shape either way.
	 */
	@DELETE
	@Path("delete-dashboard")
	public Response deleteDashboard(
			@Context HttpServletRequest request,
			@QueryParam("appDeployId") String appDeployId,
			@QueryParam("dashboardId") String dashboardId
	) {
		DeleteDashboardBEExecuter executer = new DeleteDashboardBEExecuter(request);
		
		DashboardActionInput input = new DashboardActionInput();
		input.setAppDeployId(appDeployId);
		input.setDashboardId(dashboardId);
		
		executer.setInput(input);
		
		BERequest req = createRequest(request, "deleteDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("copy-dashboard")
	public Response copyDashboard(@Context HttpServletRequest request,DashboardActionInput input) {
		CopyDashboardBEExecuter executer = new CopyDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "copyDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("duplicate-dashboard")
	public Response dauplicateDashboard(@Context HttpServletRequest request,DashboardActionInput input) {
		DuplicateDashboardBEExecuter executer = new DuplicateDashboardBEExecuter(request);
		executer.setInput(input);
		
		// The operation name given to createRequest is spelled exactly like the method name, so
		// anything matching on this string must use that same spelling.
		BERequest req = createRequest(request, "dauplicateDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("export-dashboard")
	public Response exportDashboard(@Context HttpServletRequest request,DashboardActionInput input) {
		ExportDashboardBEExecuter executer = new ExportDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "exportDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("import-dashboard")
	public Response importDashboard(@Context HttpServletRequest request,ImportDashboardInput input) {
		ImportDashboardBEExecuter executer = new ImportDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "importDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("move-dashboard")
	public Response moveDashboard(@Context HttpServletRequest request,DashboardActionInput input) {
		MoveDashboardBEExecuter executer = new MoveDashboardBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "moveDashboard", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * Unlike isAppNameExists, a GET that builds the same input type from a query parameter, this
	 * endpoint takes AppAdminActionsGenericInput as a JSON body.
	 */
	@POST
	@Path("is-dashboard-name-exists")
	public Response isDashboardNameExists(@Context HttpServletRequest request,AppAdminActionsGenericInput input) {
		IsDashboardNameExistsBEExecuter executer = new IsDashboardNameExistsBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "isDashboardNameExists", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("save-dashboard-as-homepage")
	public Response saveDashboardAsHomepage(@Context HttpServletRequest request,SaveDashboardAsHomePageInput input) {
		SaveDashboardToHomePageBEExecuter executer = new SaveDashboardToHomePageBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "saveDashboardAsHomepage", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	/**
	 * updateDashboardsViewMetaData and saveDashboardToDefault both take a DashboardMetadataInput
	 * body, so one payload shape serves both routes and only the executer differs.
	 */
	@POST
	@Path("update-dashboards-view-meta-data")
	public Response updateDashboardsViewMetaData(@Context HttpServletRequest request,DashboardMetadataInput input) {
		UpdateDashboardViewMetaDataBEExecuter executer = new UpdateDashboardViewMetaDataBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "updateDashboardsViewMetaData", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("save-dashboards-to-default")
	public Response saveDashboardToDefault(@Context HttpServletRequest request,DashboardMetadataInput input) {
		SaveDashboardToDefaultBEExecuter executer = new SaveDashboardToDefaultBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "saveDashboardToDefault", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("generate-link")
	public Response generateLink(@Context HttpServletRequest request) {
		// Declared as the common BEExecuter type because either of two executer classes is
		// assigned below.
		BEExecuter executor;
		String restName;
		String type = request.getParameter("type");
		// Calling equals on the constant means a missing parameter (null) does not throw; for
		// example type=SLIDING_SECTION selects the sliding panel link, while type=DASHBOARD, an
		// empty value or no type at all falls through to the dashboard link.
		if ("SLIDING_SECTION".equals(type)) {
			executor = new GenerateSlidingPanelLink(request);
			// In this method the operation name is a phrase with spaces rather than the method
			// name used by the other endpoints in this class.
			restName = "generate right slide link";
		} else {
			executor =  new GenerateDashboardLink(request);
			restName = "generate dashboard link";
		}
		
		BERequest req = createRequest(request, restName, Arrays.asList("editDashboard"));
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("update-dashboard-layout")
	public Response updateDashboardLayout(@Context HttpServletRequest request,UpdateDashboardLayoutInput input) {
		// Same body-to-executer pattern as the other dashboard endpoints, with
		// UpdateDashboardLayoutInput as the payload type.
		UpdateDashboardLayoutBEExecuter executer = new UpdateDashboardLayoutBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "updateDashboardLayout", Arrays.asList("editDashboard"));
		return proccessRequest(executer, req);
	}
	
}
