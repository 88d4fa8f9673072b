/*
 * Exposes admin lookups under applications/get-data-admin: names of predefined lists, a check
 * whether a list name exists, previews of a predefined list's entries, environment-variable table
 * names, their column names and entry previews, and saving a predefined list. Each method creates
 * an executer around the servlet request and copies its query parameters or JSON body onto it. It
 * then passes the executer to the inherited proccessRequest, with a request carrying a label
 * string and the editDashboard permission. All but one method are GETs that read query parameters;
 * only savePredefinedList takes a JSON body.
 */
package zalmerio.middleware.rest.resources.applications;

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

import java.util.Arrays;

import zalmerio.middleware.bl.applications.appAdminActions.executers.SavePredefinedListBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.SavePredifinedListInput;
import zalmerio.middleware.bl.applications.getAdminData.executers.GetUiInputListEnvironmentVariablesTableColumnNamesBEExecuter;
import zalmerio.middleware.bl.applications.getAdminData.executers.GetUiInputListEnvironmentVariablesTableEntriesPreviewBEExecuter;
import zalmerio.middleware.bl.applications.getAdminData.executers.GetUiInputListEnvironmentVariablesTableNamesBEExecuter;
import zalmerio.middleware.bl.applications.getAdminData.executers.GetUiInputListPredefinedEntriesPreviewBEExecuter;
import zalmerio.middleware.bl.applications.getAdminData.executers.GetUiInputListPredefinedNamesBEExecuter;
import zalmerio.middleware.bl.applications.getAdminData.executers.IsPredefinedListNameExistsBEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications/get-admin-data")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GetAdminDataResource extends ZalmeRioRestResource {

    @GET
    @Path("get-ui-input-list-predefined-names")
    public Response getUiInputListPredefinedNames(@Context HttpServletRequest request) {
        // No input is set, so the executer works only from the servlet request given to its
        // constructor.
        GetUiInputListPredefinedNamesBEExecuter executer = new GetUiInputListPredefinedNamesBEExecuter(request);
        // Like every method in this class, this one requires editDashboard even though it only
        // reads data.
        BERequest req = createRequest(request, "getUiInputListPredefinedNames",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("is-predefined-list-name-exists")
    public Response isPredefinedListNameExists(@Context HttpServletRequest request, @QueryParam("saveListName") String saveListName) {
        IsPredefinedListNameExistsBEExecuter executer = new IsPredefinedListNameExistsBEExecuter(request);
        // The list name is passed as a bare string; if the saveListName parameter is absent the
        // executer receives null.
        executer.setInput(saveListName);
        BERequest req = createRequest(request, "isPredefinedListNameExists",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-ui-input-list-predefined-entries-preview")
    public Response getUiInputListPredefinedEntriesPreview(@Context HttpServletRequest request, @QueryParam("name") String name) {
        GetUiInputListPredefinedEntriesPreviewBEExecuter executer = new GetUiInputListPredefinedEntriesPreviewBEExecuter(request);
        // The name query parameter selects which predefined list to preview, and it is null when
        // omitted.
        executer.setInput(name);
        BERequest req = createRequest(request, "getUiInputListPredefinedEntriesPreview",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-ui-input-list-environment-variables-table-names")
    public Response getUiInputListEnvironmentVariablesTableNames(@Context HttpServletRequest request) {
        // As with the predefined-names lookup, no input is set and the executer relies on the
        // request alone.
        GetUiInputListEnvironmentVariablesTableNamesBEExecuter executer = new GetUiInputListEnvironmentVariablesTableNamesBEExecuter(request);
        BERequest req = createRequest(request, "getAppsActionsList",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-ui-input-list-environment-variables-table-column-names")
    public Response getUiInputListEnvironmentVariablesTableColumnNames(@Context HttpServletRequest request, @QueryParam("tableName") String tableName) {
        GetUiInputListEnvironmentVariablesTableColumnNamesBEExecuter executer = new GetUiInputListEnvironmentVariablesTableColumnNamesBEExecuter(request);
        // tableName identifies the table whose column names are wanted; an absent parameter
        // reaches the executer as null.
        executer.setInput(tableName);
        BERequest req = createRequest(request, "updateActiveAppsModalByTimestamp",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-ui-input-list-environment-variables-table-entries-preview")
    public Response getUiInputListEnvironmentVariablesTableEntriesPreview(@Context HttpServletRequest request, @QueryParam("tableName") String tableName, @QueryParam("mappedColumnName") String mappedColumnName, @QueryParam("keyColumnName") String keyColumnName) {
        GetUiInputListEnvironmentVariablesTableEntriesPreviewBEExecuter executer = new GetUiInputListEnvironmentVariablesTableEntriesPreviewBEExecuter(request);
        // The three query parameters are set through separate setters rather than one input
        // object, and any of them that is missing arrives as null.
        executer.setKeyColumnName(keyColumnName);
        executer.setMappedColumnName(mappedColumnName);
        executer.setTableName(tableName);
        BERequest req = createRequest(request, "getGadgetDetails",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @POST
    @Path("save-predefined-list")
    public Response savePredefinedList(@Context HttpServletRequest request, SavePredifinedListInput input) {
        // The only POST in the class: the JSON body is mapped by the JAX-RS provider to
        // SavePredifinedListInput, and that object is the executer's whole input.
        SavePredefinedListBEExecuter executer = new SavePredefinedListBEExecuter(request);
        executer.setInput(input);
        BERequest req = createRequest(request, "savePredefinedList",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }
}
