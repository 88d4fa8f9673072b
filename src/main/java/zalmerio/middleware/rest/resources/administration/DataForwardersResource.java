/*
 * Exposes the data-forwarder administration endpoints under the "data-forwarders" path. Every
 * handler follows the same three steps: build one business executer, configure it from query
 * parameters or the JSON body, then wrap the servlet request with a description and a one-element
 * permission list ("dataForwarder") via the inherited createRequest. The executer and that
 * BERequest are then passed to the inherited proccessRequest, and its Response is returned
 * unchanged. The only state shared between calls is the view-name constant, so the endpoints do
 * not depend on one another or on any call order.
 */
package zalmerio.middleware.rest.resources.administration;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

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

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.ChangeStateDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.DataForwardersTableTreeViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.DataForwardersTableViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.DeleteDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.GetDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.GetDataForwarderReplayBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.GetDataForwarderReplayFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.RebuildDataForwarderStatusBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.SaveDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.SaveReplayDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.ChangeStateInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwarderFormInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("data-forwarders")
@Tag(name = "Data Forwarding", description = "this is the root of the data forwarding api")
public class DataForwardersResource extends ZalmeRioRestResource {
    /**
     * Base name of the view configuration passed to getViewRepresentation; the non-detailed tree
     * view and the flat table view use it as is, and the detailed tree view appends "Detailed".
     */
    public static final String CONF_MODEL_NAME = "DataForwarders";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponse(description = "get all data forwarders", content = {
            @Content(array = @ArraySchema(schema = @Schema(implementation = DataForwardingModel.class)))})
    public Response getDataForwarders(@Context HttpServletRequest request,
                                      @QueryParam("viewType") String viewType,
                                      @QueryParam("filterType") String filterType,
                                      @QueryParam("selectorType") String selectorType,
                                      @QueryParam("detailed") boolean detailed) {
        // Declared as the common ViewBEExecuter base so the shared setup below works for either
        // view, which is why the branch-specific setters need casts.
        ViewBEExecuter executer = null;
        String viewConf = null;
        // a missing view type falls through to the table tree view
        if (viewType == null) {
            viewType = ViewType.TableTree.toString();
        }
        // The match is an exact, case-sensitive equals against ViewType.Table's string form; any
        // other value, including a different casing, takes the tree branch.
        if (viewType.equals(ViewType.Table.toString())) {
            // In the flat table view the detailed flag and selectorType are set on the executer,
            // but the configuration name stays the plain base name whatever detailed is.
            executer = new DataForwardersTableViewBEExecuter();
            ((DataForwardersTableViewBEExecuter) executer).setDetailed(detailed);
            ((DataForwardersTableViewBEExecuter) executer).setSelectorType(selectorType);
            viewConf = CONF_MODEL_NAME;

        } else {
            // Unknown view types are rewritten to TableTree here, so the view lookup and the
            // request description below never see the raw caller value.
            viewType = ViewType.TableTree.toString();
            executer = new DataForwardersTableTreeViewBEExecuter();
            ((DataForwardersTableTreeViewBEExecuter) executer).setDetailed(detailed);
            // Example: viewType "Grid" with detailed=true becomes TableTree with configuration
            // "DataForwardersDetailed"; with detailed=false it is just "DataForwarders".
            viewConf = CONF_MODEL_NAME + (detailed ? "Detailed" : "");
        }
        if (viewConf != null)
            executer.setViewBuilder(getViewRepresentation(viewType, viewConf));
        // Turns off the executer's audit-event flag for this listing; the other data-forwarder
        // handlers leave it untouched.
        executer.setAuditEvent(false);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        // The description embeds the normalised viewType, so it always reads as Table or
        // TableTree.
        BERequest req = createRequest(request, "get all data forwarders  by " + viewType + "view", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            description = "update/save one data forwarder",
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = DataForwardingModel.class)
                    )
            )
    )
    public Response saveDataForwarder(@Context HttpServletRequest request,
                                      DataForwardingModel dataForwardingModel) {
        SaveDataForwarderBEExecuter executer = new SaveDataForwarderBEExecuter();
        // The model comes straight from the JSON body; the name lookup on the next lines
        // dereferences it, so a missing body fails with a NullPointerException before the executer
        // runs.
        executer.setDataForwardingModel(dataForwardingModel);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "save data forwared  (name: " + dataForwardingModel.getName() + ")", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("select")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponse(description = "get one data forwarder", content = @Content(schema = @Schema(implementation = DataForwardingModel.class)))
    public Response selectDataForwarder(@Context HttpServletRequest request,
                                        @QueryParam("forwarderId") String id,
                                        @QueryParam("duplicate") boolean duplicate) {
        GetDataForwarderBEExecuter executer = new GetDataForwarderBEExecuter();
        executer.setDataForwarderId(id);
        // duplicate is a primitive boolean query parameter, so JAX-RS supplies false when it is
        // absent and the executer then loads the forwarder as a plain select.
        executer.setDuplicate(duplicate);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "GET select data forwarder id: " + id, permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponse(description = "get replay data forwarder form", content = @Content(schema = @Schema(implementation = DataForwarderFormInput.class)))
    public Response getDataForwarderReplayForm(@Context HttpServletRequest request,
                                               @QueryParam("forwarderId") String forwarderId) {
        // Both executers are built for the same forwarderId; the data executer is attached to the
        // form executer rather than processed itself, so only the form executer reaches
        // proccessRequest.
        GetDataForwarderReplayFormBEExecuter executer = new GetDataForwarderReplayFormBEExecuter(forwarderId);
        GetDataForwarderReplayBEExecuter dataExecuter = new GetDataForwarderReplayBEExecuter(forwarderId);
        executer.setDataExecuter(dataExecuter);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        // forwarderId is concatenated directly onto the text, so id "42" yields "GET replay data
        // forwarder form42".
        BERequest req = createRequest(request, "GET replay data forwarder form" + forwarderId, permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("save-replay-forwarder")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            description = "save replay data forwarder form",
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = DataForwardingModel.class)
                    )
            )
    )
    public Response replayDataForwarder(@Context HttpServletRequest request,
                                        @QueryParam("templateId") String templateId,
                                        MapValues values) {
        // The executer is keyed by the templateId query parameter, while the field values come
        // from the body's MapValues; values.getValues() throws a NullPointerException if no body
        // is sent.
        SaveReplayDataForwarderBEExecuter executer = new SaveReplayDataForwarderBEExecuter(templateId);
        executer.setValues(values.getValues());
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "save data forwarder ad-hoc", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            description = "delete data forwarders",
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = ModelMultiSelection.class)
                    )
            )
    )
    public Response deleteDataForwarders(@Context HttpServletRequest request,
                                         ModelMultiSelection ids) {
        DeleteDataForwarderBEExecuter executer = new DeleteDataForwarderBEExecuter();
        // The same id list is both handed to the executer and joined into the description, e.g.
        // ids ["a","b"] produce "remove Data forwarders with ids = a,b"; a null list makes
        // String.join throw before processing.
        executer.setIds(ids.getIds());
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "remove Data forwarders with ids = " + String.join(",", ids.getIds()), permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("set-state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            description = "set state for data forwarders",
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = ChangeStateInput.class)
                    )
            )
    )
    public Response setState(@Context HttpServletRequest request,
                             ChangeStateInput input) {
        // The whole ChangeStateInput body is passed through the constructor; nothing here reads or
        // checks its fields.
        ChangeStateDataForwarderBEExecuter executer = new ChangeStateDataForwarderBEExecuter(input);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "change state in forwaders", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("rebuild-status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            description = "force rebuild status from meta data",
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = ChangeStateInput.class)
                    )
            )
    )
    public Response rebuildStatus(@Context HttpServletRequest request,
                                  @QueryParam("forwarderId") String forwarderId) {
        // Only the forwarderId query parameter is read; the forwarder to rebuild is chosen from it
        // alone.
        RebuildDataForwarderStatusBEExecuter executer = new RebuildDataForwarderStatusBEExecuter(forwarderId);
        List<String> permissions = new ArrayList<>();
        permissions.add("dataForwarder");
        BERequest req = createRequest(request, "recalculate status", permissions);
        return proccessRequest(executer, req);
    }
}
