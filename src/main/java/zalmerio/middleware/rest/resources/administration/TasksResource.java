/*
 * Serves task administration under the tasks path: listing tasks, filtered by app tag if needed,
 * serving and saving task forms, and listing the mail addresses and SNMP trap variables used while
 * editing. Each handler configures an executer, mostly the alert executers, builds a BERequest
 * with a description and permission names, and returns the result of proccessRequest. Listing and
 * save handlers render through the "taskAppTag" view model.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormSaveBEExeucter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.GetSNMPVarsBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.MailAddressesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("tasks")
public class TasksResource extends ZalmeRioRestResource {

	/**
	 * View configuration model shared by every view-producing handler in this resource.
	 */
	private static final String CONF_MODEL_NAME = "taskAppTag";

	/*
	 * For cases which you don't have to add the view parameter to the URL
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllTasks(final @Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType) {
		// Only null triggers the "table" default here, whereas addTaskForm also treats an empty
		// viewType as missing.
		if (viewType == null) {
			viewType = "table";
		}
		TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);
		List<String> permissions = new ArrayList<>();
		// Listing requires both "tasks" and "metadata" in the permission list.
		permissions.add("tasks");
		permissions.add("metadata");
		BERequest req = createRequest(request, "tasksByView-" + viewType, permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTaskForm(final @Context HttpServletRequest request, @QueryParam("type") String type,
			@QueryParam("taskId") String taskId) {
		AlertFormBEExecuter executer = new AlertFormBEExecuter();
		executer.setType(type);
		// A data executer is attached only for a non-empty taskId. A null or "" taskId therefore
		// gives a form of the requested type with no existing task data loaded. Note that
		// getTaskForm passes no permission list.
		if (taskId != null && taskId.length() > 0) {
			AlertBEExecuter exe = new AlertBEExecuter();
			exe.setTaskId(taskId);
			executer.setDataExecuter(exe);
		}
		BERequest req = createRequest(request, "get Task (type: " + type + "form", null);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addTaskForm(final @Context HttpServletRequest request, @QueryParam("type") String type,
			@QueryParam("taskId") String taskId, @QueryParam("viewType") String viewType, MapValues mapValues) {
		// type is given both to the constructor and to setType.
		AlertFormSaveBEExeucter executer = new AlertFormSaveBEExeucter(type);
		// Both a null and an empty viewType default to "table" before the view representation is
		// built for the save response.
		if (viewType == null || viewType.length() == 0) {
			viewType = "table";
		}
		executer.setValues(mapValues.getValues());
		executer.setType(type);
		executer.setTaskId(taskId);
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<>();
		permissions.add("addVerify");
		permissions.add("tasks");
		BERequest req = createRequest(request, "saveTaskform-" + type, permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("emails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEmails(final @Context HttpServletRequest request) {
		MailAddressesBEExecuter executer = new MailAddressesBEExecuter();
		// Mail addresses and SNMP variables are both rendered as a "list" view and require "tasks"
		// plus "addVerify".
		executer.setViewBuilder(getViewRepresentation("list", CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<>();
		permissions.add("tasks");
		permissions.add("addVerify");
		BERequest req = createRequest(request, "allEmailAddresses", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("snmp-variables")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllSNMPTrapVariables(final @Context HttpServletRequest request) {
		GetSNMPVarsBEExecuter executer = new GetSNMPVarsBEExecuter();
		executer.setViewBuilder(getViewRepresentation("list", CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<>();
		permissions.add("tasks");
		permissions.add("addVerify");
		BERequest req = createRequest(request, "Get all snmp variables", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/apptag/{apptagId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTasksByApptag(final @Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType,
			@PathParam("apptagId") String apptagId) {
		// The path's app tag replaces any selectorType query parameter, so a given selector is
		// ignored. Filter and view type are passed through, with the usual "table" default.
		return getAllTasks(request, viewType, filterType, "apptag-" + apptagId);
	}

}
