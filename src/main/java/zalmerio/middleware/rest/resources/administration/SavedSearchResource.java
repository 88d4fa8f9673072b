/*
 * Exposes the saved-search administration endpoints under the saved-search path: listing,
 * autocomplete, the edit and duplicate form, saving, row actions, the time menu and app contexts.
 * Each handler follows the same path. It builds a business-layer executer and configures it with
 * setters. It then builds a BERequest from the servlet request, a description and a permission
 * list, and returns whatever the inherited proccessRequest produces for that pair. Most handlers
 * pass the "SaveSearches" permission. The time menu passes a null list instead. Some handlers
 * delegate to others, so the defaults of the callee also apply to them.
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

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchRunBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchStateBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchesSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchAppContextsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchForAutoCompleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchTimeMenuViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesViewBEExecuter;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("saved-search")
public class SavedSearchResource extends ZalmeRioRestResource {

	/**
	 * Configuration model name passed to getViewRepresentation. Listing handlers append "Detailed"
	 * to it, so two model names are in use: "SavedSearches" and "SavedSearchesDetailed".
	 */
	public static final String CONF_MODEL_NAME = "SavedSearches";
	/**
	 * Values of the action query parameter that performAction compares exactly in its switch, so
	 * the match is case-sensitive.
	 */
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_DUPLICATE = "duplicate";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_RUN = "run";
	public static final String ACTION_ENABLE = "enable";
	public static final String ACTION_DISABLE = "disable";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSavedSearches(final @Context HttpServletRequest request,
			@QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType, @QueryParam("detailed") boolean detailed,
			@QueryParam("appContext") String appContext) {
		// A missing viewType falls back to "table". An empty string is not null, so it is passed
		// through unchanged.
		if (viewType == null) {
			viewType = "table";
		}

		SavedSearchesViewBEExecuter executer = new SavedSearchesViewBEExecuter();
		// The detailed flag picks both the model and the audit setting. For example, detailed=true
		// with no viewType gives view "table", model "SavedSearchesDetailed", audit event true,
		// and the description "get saved search - table".
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME + (detailed ? "Detailed" : "")));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(detailed);
		executer.setAppContext(appContext);
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		// The description includes the resolved view type, so requests for different views can be
		// told apart in whatever consumes the BERequest description.
		BERequest req = createRequest(request, "get saved search - " + viewType, permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("{searchId}/get-auto-complete-list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAutoCompleteSavedSearch(final @Context HttpServletRequest request,
			@QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType, @QueryParam("detailed") boolean detailed,
			@QueryParam("appContext") String appContext, @PathParam("searchId") String searchId) {
		if (viewType == null) {
			viewType = "table";
		}

		// The view executer is configured the same way as in getSavedSearches, but it is not
		// processed directly here. It is wrapped by the autocomplete executer further down.
		SavedSearchesViewBEExecuter executer = new SavedSearchesViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME + (detailed ? "Detailed" : "")));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(detailed);
		executer.setAppContext(appContext);
		try {
			// The view executer is initialised with its own request first, carrying no permission
			// list. This is done so it is prepared before the autocomplete executer uses it. The
			// permission-checked request is built separately afterwards.
			BERequest req = createRequest(request, "get saved search - " + viewType, null);/* for searchConfig... */
			executer.init(req);
		} catch (Exception e) {
			// initialization failures are ignored
		}
		/* create the auto complete executor */
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		// The autocomplete executer receives the raw servlet request and a search configuration
		// built from the path's searchId. It delegates to the view executer prepared above, and it
		// is the object handed to proccessRequest.
		SavedSearchForAutoCompleteBEExecuter executor = new SavedSearchForAutoCompleteBEExecuter(request,
				SearchExecuterUtil.buildSearchConfigWrapper(searchId));
		executor.setExecuter(executer);

		BERequest req = createRequest(request, "get saved search - " + viewType, permissions);
		return proccessRequest(executor, req);
	}

	@GET
	@Path("/apptag/{appTagId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSavedSearchesOfAppTags(final @Context HttpServletRequest request,
			@PathParam("appTagId") String apptagId) {
		// Reuses the general listing with the default table view, non-detailed, with no filter or
		// app context. The app tag becomes the selector, so appTagId 42 yields selectorType
		// "apptag-42".
		return getSavedSearches(request, null, null, "apptag-" + apptagId, false, null);
	}

	@GET
	@Path("/form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSavedSearcheForm(final @Context HttpServletRequest request,
			@QueryParam("duplicate") boolean duplicate, @QueryParam("searchId") String searchId) {
		SaveSearchFormBEExecuter executer = new SaveSearchFormBEExecuter();
		// The same form definition path is used by the POST save handler, so the form that is
		// served and the form that is saved share one definition.
		executer.setPath("administration/search/forms/savedSearch.json");
		SavedSearchesBEExecuter dataExecuter = new SavedSearchesBEExecuter();
		dataExecuter.setSearchId(searchId);
		// Duplicate mode is passed to the data executer, which loads the values for searchId. The
		// flag also switches the description between "duplicate saved search" and "get saved
		// search".
		dataExecuter.setDuplicate(duplicate);
		executer.setDataExecuter(dataExecuter);
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, (duplicate ? "duplicate" : "get") + " saved search", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveSearchSaveForm(final @Context HttpServletRequest request,
			@QueryParam("searchId") String searchId, MapValues values) {
		SaveSearchesSaveFormBEExecuter executer = new SaveSearchesSaveFormBEExecuter();
		// Edit mode is decided only by whether searchId is present. "?searchId=" with an empty
		// value still counts as an edit, and the empty id is passed on.
		executer.setEdit(searchId != null);
		executer.setRequest(request);
		executer.setPath("administration/search/forms/savedSearch.json");
		executer.setId(searchId);
		executer.setValues(values.getValues());
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, "about to save form for new saved search", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("perform-action")
	@Produces(MediaType.APPLICATION_JSON)
	public Response performAction(final @Context HttpServletRequest request,
			@QueryParam("savedSearchId") String savedSearchId, @QueryParam("action") String action,
			@QueryParam("removeChildren") boolean removeChildren) {
		BEExecuter executer = null;
		// Edit and duplicate return early through getSavedSearcheForm and its own request. Delete,
		// run, enable and disable each pick an executer, and that executer is then processed with
		// a shared permission list below.
		switch (action) {
		case ACTION_EDIT:
			return getSavedSearcheForm(request, false, savedSearchId);
		case ACTION_DUPLICATE:
			return getSavedSearcheForm(request, true, savedSearchId);
		case ACTION_DELETE:
			// removeChildren is only read by the delete branch. The other actions ignore it.
			executer = new SaveSearchDeleteBEExecuter(request, savedSearchId, removeChildren);
			break;
		case ACTION_RUN:
			executer = new SaveSearchRunBEExecuter(request, savedSearchId);
			break;
		case ACTION_ENABLE:
			// Enable and disable share one executer class, told apart only by the boolean state
			// argument.
			executer = new SaveSearchStateBEExecuter(request, savedSearchId, true);
			break;
		case ACTION_DISABLE:
			executer = new SaveSearchStateBEExecuter(request, savedSearchId, false);
			break;
		default:
			break;
		}
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, "perform action on saved search", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/time-menu")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTimeMenu(final @Context HttpServletRequest request) {

		SavedSearchTimeMenuViewBEExecuter executer = new SavedSearchTimeMenuViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(ViewType.List.toString(), CONF_MODEL_NAME));
		// This is the only handler here that builds its request with a null permission list,
		// unlike the "SaveSearches" list used by the others.
		BERequest req = createRequest(request, "Time Menu", null);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/app-contexts")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppContexts(final @Context HttpServletRequest request) {

		SavedSearchAppContextsViewBEExecuter executer = new SavedSearchAppContextsViewBEExecuter();
		// The view is fixed to the List view type, so no viewType parameter is accepted for app
		// contexts.
		executer.setViewBuilder(getViewRepresentation(ViewType.List.toString(), CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, "get saved searches app contexts", permissions);
		return proccessRequest(executer, req);
	}
}
