/*
 * Serves template administration under the templates path: listing templates in a chosen view,
 * saving a log entry as a template from a model or from submitted form values, listing every
 * existing template, and serving the save-as-template form. Each handler configures a Templates
 * executer, builds a BERequest carrying a description and the "saveAsTemplate" permission (the
 * listing also adds "metadata"), and returns proccessRequest's response.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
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
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SelectExisitingTemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.TemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.TemplatesViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModel;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("templates")
public class TemplatesResource extends ZalmeRioRestResource {

	/**
	 * View configuration model used only by the listing handler. The other handlers set no view
	 * builder.
	 */
	private static final String CONF_MODEL_NAME = "templates";

	/*
	 * For cases which you don't have to add the view parameter to the URL
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllTemplates(final @Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType) {
		// A null viewType defaults to "table". The value then also appears in the request
		// description, as in "templatesByView-table".
		if (viewType == null) {
			viewType = "table";
		}
		TemplatesViewBEExecuter executer = new TemplatesViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);
		List<String> permissions = new ArrayList<>();
		permissions.add("saveAsTemplate");
		permissions.add("metadata");
		BERequest req = createRequest(request, "templatesByView-" + viewType, permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("save")
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveTemplate(final @Context HttpServletRequest request, @QueryParam("logId") String logId,
			@QueryParam("templateId") String templateId, TemplateModel model) {
		// A template is created from a TemplateModel body, the source logId and an optional
		// templateId. The model's name is read for the description, so the body must be present.
		SaveAsTemplateBEExecuter executer = new SaveAsTemplateBEExecuter();
		executer.setLogId(logId);
		executer.setTemplateId(templateId);
		executer.setTemplateModel(model);
		List<String> permissions = new ArrayList<>();
		permissions.add("saveAsTemplate");
		BERequest req = createRequest(request, "POST: save as template " + model.getName(), permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("all")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllTemlates(final @Context HttpServletRequest request) {
		// Returns all existing templates without a view builder or any filter or selector
		// parameters, unlike the listing handler at the root path.
		SelectExisitingTemplateBEExecuter executer = new SelectExisitingTemplateBEExecuter();
		List<String> permissions = new ArrayList<>();
		permissions.add("saveAsTemplate");
		BERequest req = createRequest(request, "GET: all templates", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSaveAsTemplateForm(final @Context HttpServletRequest request,
			@QueryParam("templateId") String templateId) {
		SaveAsTemplateFormBEExecuter executer = new SaveAsTemplateFormBEExecuter();
		// The stored template is loaded into the form only for a non-empty templateId. Otherwise
		// the form is served without a data executer.
		if (templateId != null && !templateId.isEmpty()) {
			TemplateBEExecuter dataExecuter = new TemplateBEExecuter();
			dataExecuter.setTemplateId(templateId);
			executer.setDataExecuter(dataExecuter);
		}
		List<String> permissions = new ArrayList<>();
		permissions.add("saveAsTemplate");
		BERequest req = createRequest(request, "GET: save as template form (id: " + templateId + ")", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveAsTemplateForm(final @Context HttpServletRequest request, @QueryParam("logId") String logId,
			@QueryParam("templateId") String templateId, MapValues mapValues) {
		// This is the form-based counterpart of saveTemplate: the values come from a MapValues
		// body instead of a TemplateModel.
		SaveAsTemplateSaveFormBEExecuter executer = new SaveAsTemplateSaveFormBEExecuter();
		executer.setLogId(logId);
		executer.setTemplateId(templateId);
		executer.setValues(mapValues.getValues());
		List<String> permissions = new ArrayList<>();
		permissions.add("saveAsTemplate");
		// The description embeds both ids, which read "null" when the parameters are absent.
		BERequest req = createRequest(request,
				"POST: save as template (log id: " + logId + ", template id: " + templateId + ")", permissions);
		return proccessRequest(executer, req);
	}
}
