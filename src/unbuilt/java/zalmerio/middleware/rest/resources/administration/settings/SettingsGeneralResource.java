/*
 * Reads and changes the general system settings over REST. The settings view is built as a
 * multitable representation of the Settings model, and a whole SettingsGeneral object can be
 * posted back. Notification forms can be fetched, saved and verified by type, with the type query
 * parameter passed straight to each form executer and into the request description. Every endpoint
 * names the general permission, creates one executer per call and returns the Response of the
 * inherited proccessRequest.
 */
package zalmerio.middleware.rest.resources.administration.settings;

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

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.settings.executors.FileCopyStatusBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralGetBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralGetFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralUpdateFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.VerifyNotificationBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsGeneral;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("settings-general")
public class SettingsGeneralResource extends ZalmeRioRestResource {
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getView(@Context HttpServletRequest request) {
		BEExecuter executer = new SettingsGeneralGetBEExecuter();
		// ViewType.Multitable.toString() supplies the view type name, paired with the Settings
		// model, and the result becomes the executer's view builder.
		ViewRepresentation viewRepresentation = getViewRepresentation(ViewType.Multitable.toString(),"Settings");
		executer.setViewBuilder(viewRepresentation);
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		BERequest req = createRequest(request, "load general settings", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSettings(@Context HttpServletRequest request, SettingsGeneral settings) {
		SettingsGeneralUpdateBEExecuter executer = new SettingsGeneralUpdateBEExecuter();
		executer.setSettings(settings);
		// Besides the deserialized settings, the update executer also receives the servlet
		// request.
		executer.setRequest(request);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		BERequest req = createRequest(request, "save general settings", permissions);
		
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNotificationForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		// type is not checked here. A missing parameter reaches the executer as null, and
		// String.format renders it as null in the description; type abc gives get [abc] form for
		// system settings.
		SettingsGeneralGetFormBEExecuter executer = new SettingsGeneralGetFormBEExecuter(type);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		
		BERequest req = createRequest(request, String.format("get [%s] form for system settings", type), permissions);
		
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveNotificationForm(@Context HttpServletRequest request,
										 @QueryParam("type") String type,MapValues values) {
		SettingsGeneralUpdateFormBEExecuter executer = new SettingsGeneralUpdateFormBEExecuter(type);
		// Only the inner values taken from the MapValues body are handed to the executer, not the
		// wrapper itself.
		executer.setValues(values.getValues());
		
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		
		BERequest req = createRequest(request, String.format("about to save [%s] form for system settings", type), permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@GET
	@Path("file-copy-status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response scanDirectoryStatus(@Context HttpServletRequest request) {
		FileCopyStatusBEExecuter executer = new FileCopyStatusBEExecuter();
		
		List<String> permissions = new ArrayList<>();
		permissions.add("general");
		
		BERequest req = createRequest(request, "get file copy status", permissions);
		
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("form/verify")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response verifyNotification(@Context HttpServletRequest request,@QueryParam("type") String type,MapValues values) {
		// Verification takes the same type parameter and MapValues body as saving the form, but
		// runs VerifyNotificationBEExecuter instead of the update-form executer.
		VerifyNotificationBEExecuter executer = new VerifyNotificationBEExecuter(type);
		executer.setValues(values.getValues());
		
		List<String> permissions = new ArrayList<>();
		permissions.add("general");

		// The description names the type as in the other form endpoints, for example verifying
		// [abc] configuration for system settings.
		BERequest req = createRequest(request, String.format("verifying [%s] configuration for system settings", type), permissions);
		
		return proccessRequest(executer, req);
	}
}
