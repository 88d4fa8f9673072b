/*
 * Exposes JAX-RS endpoints under data-sync-tasks for listing, reading, creating and acting on data
 * sync tasks. Each endpoint follows the same pattern: build a fresh executer, hand it the request
 * input, collect permission names, build a BERequest with the inherited createRequest, and return
 * what proccessRequest produces. The five id-list actions (execute, delete, the two force-sync
 * variants and reconstruct configuration) share processRequestByType. They differ only in the
 * DataSyncTaskOperation, the permission list and the label prefix. Executers are created per call,
 * so no state is kept between requests.
 */
package zalmerio.middleware.rest.resources.administration;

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

import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.datasynctasks.executers.CreateDataSyncTaskBEExecuter;
import zalmerio.middleware.bl.manager.administration.datasynctasks.executers.DataSyncTasksGeneralBEExecuter;
import zalmerio.middleware.bl.manager.administration.datasynctasks.executers.GetDataSyncTaskBEExecuter;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskResult;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums.DataSyncTaskOperation;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("data-sync-tasks")
public class DataSyncTasksResource extends ZalmeRioRestResource
{
	/**
	 * Model name passed to getViewRepresentation together with the view type when building the
	 * list view.
	 */
	public static final String CONF_MODEL_NAME = "dataSyncTasks";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllDataSyncTasks(@Context HttpServletRequest request, @QueryParam("viewType") String viewType)
	{
		// A missing viewType query parameter falls back to table, so the view lookup and the label
		// get a non-null value; with no parameter the label is dataSyncTasksByView-table.
		if (viewType == null)
		{
			viewType = "table";
		}

		TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		// The filter type is fixed here rather than taken from the query, unlike the other list
		// endpoints in this package.
		executer.setFilterType("data-sync-tasks");

		// Listing asks for viewTask and executeTask; the read and create endpoints below pass
		// editTask instead of executeTask.
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("executeTask");

		BERequest req = createRequest(request, "dataSyncTasksByView-" + viewType, permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("execute")
	@Produces(MediaType.APPLICATION_JSON)
	public Response executeDataSyncTask(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds)
	{
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("executeTask");

		// The prefix ends in an open parenthesis that processRequestByType closes after appending
		// the first id.
		return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.EXECUTE,
				"Execute data sync task (ids:");
	}

	@POST
	@Path("delete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDataSyncTask(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds)
	{

		// Delete is the only id-list action here that passes editTask rather than executeTask.
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("editTask");

		return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.DELETE,
				"Delete data sync task (id:");
	}

	@POST
	@Path("force-data-sync-all")
	@Produces(MediaType.APPLICATION_JSON)
	public Response forceDataSyncAll(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds)
	{
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("executeTask");
		return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.FORCE_DATA_SYNC_ALL,
				"Force data sync all (id:");

	}

	@POST
	@Path("force-data-sync-checksum-mismatch")
	@Produces(MediaType.APPLICATION_JSON)
	public Response forceDataSyncChecksumMismatch(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds)
	{
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("executeTask");
		return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.FORCE_DATA_SYNC_CHECKSUM_MISMATCH,
				"Force data sync (checksum mismatch) (id:");
	}

	@POST
	@Path("reconstruct-configuration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response forceDataSyncReconstructConfiguration(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds)
	{
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("executeTask");
		return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.RECONSTRUCT_CONFIGURATION,
				"Reconstruct Configuration (id:");
	}

	/**
	 * Shared by the id-list actions: the executer receives the whole MultipleIdsInput and the
	 * operation, while only the first id goes into the request label.
	 */
	private Response processRequestByType(HttpServletRequest request, MultipleIdsInput multipleDataSyncIds, List<String> permissions,
			DataSyncTaskOperation operation, String message)
	{
		DataSyncTasksGeneralBEExecuter executer = new DataSyncTasksGeneralBEExecuter(operation);
		// The input is handed on as received, even when null or empty; the checks below only guard
		// the label.
		executer.setDataSyncTaskIds(multipleDataSyncIds);
		String firstId = "";
		// A null input, a null id list or an empty list leave firstId as the empty string, so the
		// label is still built.
		if (multipleDataSyncIds != null && multipleDataSyncIds.getIds() != null && multipleDataSyncIds.getIds().size() > 0)
		{
			firstId = multipleDataSyncIds.getIds().get(0);	
		}
		// With prefix Execute data sync task (ids: and ids [7, 9] the label becomes Execute data
		// sync task (ids: 7); with no ids it becomes Execute data sync task (ids: ).
		BERequest req = createRequest(request, String.format("%s %s)", message, firstId),permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("get-data-sync-task")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataSyncTask(@Context HttpServletRequest request, @QueryParam("dataSyncTaskId") String dataSyncTaskId, @QueryParam("duplicate") Boolean duplicate)
	{
		GetDataSyncTaskBEExecuter executer = new GetDataSyncTaskBEExecuter();
		executer.setDataSyncTaskId(dataSyncTaskId);
		// Null (parameter absent) and false both map to false, so the setter never receives null.
		executer.setDuplicate(Boolean.TRUE.equals(duplicate));
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("editTask");
		BERequest req = createRequest(request, "getDataSyncTask",permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("create-data-sync-task")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createDataSyncTask(@Context HttpServletRequest request, DataSyncTaskResult dataSyncTaskResult)
	{
		// The posted JSON body is deserialized into DataSyncTaskResult and passed whole to the
		// create executer.
		CreateDataSyncTaskBEExecuter executer = new CreateDataSyncTaskBEExecuter();
		executer.setDataSyncTaskResult(dataSyncTaskResult);
		List<String> permissions = new ArrayList<String>();
		permissions.add("viewTask");
		permissions.add("editTask");
		BERequest req = createRequest(request, "createDataSyncTask",permissions);
		return proccessRequest(executer, req);
	}

}
