/*
 * Exposes saved searches over REST under the saved-search path, for callers that pass the @Secured
 * filter. Each endpoint builds one business-layer executer and configures it from query or path
 * values. It then wraps the servlet request with a description and the SaveSearches permission
 * through createRequest, and returns whatever proccessRequest produces. The app-tag listing and
 * the edit action reuse other endpoints of this class instead of building their own executer, so
 * changing getSavedSearches or getSavedSearcheForm also changes them. The form GET and the form
 * POST share one form definition path.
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
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchRunBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SaveSearchesSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("saved-search")
public class SavedSearchResource extends ZalmeRioRestResource {
    /**
     * Base configuration model name; the detailed listing appends "Detailed" to it, giving
     * "SavedSearchesDetailed".
     */
    public static final String CONF_MODEL_NAME = "SavedSearches";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSavedSearches(@Context HttpServletRequest request,
                                      @QueryParam("viewType") String viewType,
                                      @QueryParam("filterType") String filterType,
                                      @QueryParam("selectorType") String selectorType,
                                      @QueryParam("detailed") boolean detailed) {
        // A missing viewType falls back to "table", and that value also goes into the request
        // description, e.g. "get saved search - table".
        if (viewType==null)
            viewType = "table";
        SavedSearchesViewBEExecuter executer = new SavedSearchesViewBEExecuter();
        // The detailed flag picks the view model: false gives "SavedSearches" and true gives
        // "SavedSearchesDetailed".
        executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME+(detailed ? "Detailed" : "")));
        executer.setFilterType(filterType);
        executer.setSelectorType(selectorType);
        // Only detailed listings are flagged as audit events, because the same boolean drives both
        // choices.
        executer.setAuditEvent(detailed);
        List<String> permissions = new ArrayList<>();
        permissions.add("SaveSearches");
        BERequest req = createRequest(request,"get saved search - "+viewType,permissions);
        return proccessRequest(executer,req);
    }

    @GET
    @Path("/apptag/{appTagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSavedSearchesOfAppTags(@Context HttpServletRequest request,
                                          @PathParam("appTagId")String apptagId) {
        // Delegates to the listing with the default view, no filter and the non-detailed model,
        // passing the tag as the selector; for appTagId 7 the selector is "apptag-7".
        return getSavedSearches(request,null,null,"apptag-" + apptagId,false);
    }

    @GET
    @Path("/form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSavedSearcheForm(@Context HttpServletRequest request,
                                   @QueryParam("searchId") String searchId){
        SaveSearchFormBEExecuter executer = new SaveSearchFormBEExecuter();
        // This is the same form definition that the POST form endpoint saves against, so the two
        // paths must stay in step.
        executer.setPath("administration/search/forms/savedSearch.json");
        // A second executer bound to searchId is attached as the form executer's data executer;
        // searchId is passed on as given, even when it is null.
        SavedSearchesBEExecuter dataExecuter = new SavedSearchesBEExecuter();
        dataExecuter.setSearchId(searchId);
        executer.setDataExecuter(dataExecuter);
        List<String> permissions = new ArrayList<>();
        permissions.add("SaveSearches");
        BERequest req = createRequest(request,"get saved search",permissions);
        return proccessRequest(executer,req);

    }


    @POST
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSearchSaveForm(@Context HttpServletRequest request,
                                   @QueryParam("searchId")String searchId,
                                   MapValues values){
        SaveSearchesSaveFormBEExecuter executer = new SaveSearchesSaveFormBEExecuter();
        // A present searchId switches the executer to edit mode and an absent one to create mode,
        // so one endpoint handles both; an empty searchId still counts as present.
        executer.setEdit(searchId!=null);
        // The raw servlet request goes to the executer directly, and is also wrapped by
        // createRequest below.
        executer.setRequest(request);
        executer.setPath("administration/search/forms/savedSearch.json");
        executer.setId(searchId);
        // Only the inner values map of the posted MapValues is passed on.
        executer.setValues(values.getValues());
        List<String> permissions = new ArrayList<>();
        permissions.add("SaveSearches");
        BERequest req = createRequest(request,"about to save form for new saved search",permissions);
        return proccessRequest(executer,req);
    }


    @GET
    @Path("perform-action")
    @Produces(MediaType.APPLICATION_JSON)
    public Response performAction(@Context HttpServletRequest request,
                                  @QueryParam("searchId")String searchId,
                                  @QueryParam("action")String action){
        // The edit action is answered by the form GET, so it returns that endpoint's response,
        // built with that endpoint's own request description.
        if ("edit".equals(action)) {
            return getSavedSearcheForm(request,searchId);
        }
        BEExecuter executer = null;
        // Both delete and run receive an executer built from the servlet request and searchId;
        // matching is case-sensitive, so "Delete" matches neither.
        if ("delete".equals(action)) {
            executer = new SaveSearchDeleteBEExecuter(request,searchId);
        }else if("run".equals(action)){
            executer = new SaveSearchRunBEExecuter(request,searchId);
        }
        List<String> permissions = new ArrayList<>();
        permissions.add("SaveSearches");
        BERequest req = createRequest(request,"perform action on saved search",permissions);
        return proccessRequest(executer,req);
    }

}
