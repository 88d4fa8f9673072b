/*
 * Serves the general system settings endpoints: loading the settings view, saving settings,
 * fetching, saving and verifying typed forms, saving a security plugin form, and reading file copy
 * status. Every handler builds an executer for its task, hands it the request data, and passes it
 * with a BERequest from createRequest to the inherited proccessRequest. All seven handlers ask for
 * the single permission "general". The request description of each form handler includes the form
 * type.
 */
package zalmerio.middleware.rest.resources.administration.settings;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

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

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.settings.executors.FileCopyStatusBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SecuritySettingsGeneralUpdateFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralGetBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralGetFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralUpdateFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.VerifyNotificationBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsGeneral;
import zalmerio.middleware.bl.manager.administration.settings.pojo.UpdateSettingsResp;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("settings-general")
@Tag(name = "settings-general", description = "this is the root of the settings api")
public class SettingsGeneralResource extends ZalmeRioRestResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getView(@Context HttpServletRequest request) {

		BEExecuter executer = new SettingsGeneralGetBEExecuter();
		// The settings view is fetched as a Multitable view of the "Settings" configuration and
		// set on the executer before processing.
		ViewRepresentation viewRepresentation = getViewRepresentation(ViewType.Multitable.toString(), "Settings");
		executer.setViewBuilder(viewRepresentation);
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, "load general settings", permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.responses.ApiResponse(content = @Content(schema = @Schema(implementation = UpdateSettingsResp.class)), description = "Update the general settings of XPLG")
	public Response updateSettings(@Context HttpServletRequest request, SettingsGeneral settings) {
		SettingsGeneralUpdateBEExecuter executer = new SettingsGeneralUpdateBEExecuter();
		// Besides the parsed settings body, this executer also receives the raw servlet request,
		// which the other handlers here pass only to createRequest.
		executer.setSettings(settings);
		executer.setRequest(request);
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, "save general settings", permissions);
		return proccessRequest(executer, req);
	}

	/**
	 * This GET handler and the POST handler below share the Java name getNotificationForm; JAX-RS
	 * tells them apart by HTTP method and path, not by name.
	 */
	@Path("form")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNotificationForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		SettingsGeneralGetFormBEExecuter executer = new SettingsGeneralGetFormBEExecuter(type);
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		// String.format writes a missing type query value as "null", so a request without type is
		// described as "get [null] form for system settings".
		BERequest req = createRequest(request, String.format("get [%s] form for system settings", type), permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/security/{type}/{pluginId}/form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNotificationForm(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("pluginId") String pluginId, MapValues values) {
		SecuritySettingsGeneralUpdateFormBEExecuter executer = new SecuritySettingsGeneralUpdateFormBEExecuter(type, pluginId);
		// Only the inner values of the MapValues body reach the executer, not the wrapper itself.
		executer.setValues(values.getValues());
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, String.format("about to save [%s] form for system settings", type), permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveNotificationForm(@Context HttpServletRequest request, @QueryParam("type") String type,
			MapValues values) {
		// Unlike the security form handler, the type comes from the query string and no plugin id
		// is given to the executer.
		SettingsGeneralUpdateFormBEExecuter executer = new SettingsGeneralUpdateFormBEExecuter(type);
		executer.setValues(values.getValues());
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, String.format("about to save [%s] form for system settings", type), permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("file-copy-status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectoryStatus(@Context HttpServletRequest request) {

		// The executer is built with no arguments and gets nothing from the request, so no caller
		// input reaches it.
		FileCopyStatusBEExecuter executer = new FileCopyStatusBEExecuter();
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, "get file copy status", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form/verify")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response verifyNotification(@Context HttpServletRequest request,
			@QueryParam("type") String type, MapValues values) {
		// Verification receives the same type and values that saving does, but through a separate
		// executer on the "form/verify" path.
		VerifyNotificationBEExecuter executer = new VerifyNotificationBEExecuter(type);
		executer.setValues(values.getValues());
		List<String> permissions = new ArrayList<String>();
		permissions.add("general");
		BERequest req = createRequest(request, String.format("verifying [%s] configuration for system settings", type),
				permissions);
		return proccessRequest(executer, req);
	}
}
