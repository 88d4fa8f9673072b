/*
 * Exposes the read side of the applications area under applications/get-data. It covers
 * application and dashboard details, lists of apps and app actions, gadget details, types and
 * layouts, loading and timing status, dashboard filtering and dashboard state. Every endpoint
 * creates an executer bound to the servlet request and gives it an input taken from the JSON body,
 * from a query parameter or from the request itself. It then builds a labelled request and returns
 * the result of the inherited proccessRequest. All endpoints require viewDashboards except
 * getGadgetTypes, which requires editDashboard.
 */
package zalmerio.middleware.rest.resources.applications;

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

import zalmerio.middleware.bl.applications.getData.executers.DashboardStateBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.FilterDashboardBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetAppDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetAppsActionListBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetAppsListBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetDashboardDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetDashboardTimesStatusBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetDashboardUiInputDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetGadgetDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetGadgetTypeLayoutBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.GetGadgetTypesBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.LoadingGadgetsStatusBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.LoadingUiInputsStatusBEExecuter;
import zalmerio.middleware.bl.applications.getData.executers.UpdateActiveAppsModalByTimestampBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.DashboardStateInput;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications/get-data")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Tag(name = "applications")
public class GetDataResource extends ZalmeRioRestResource {

    /**
     * Most POST endpoints here take the same GetDataGenericInput body and differ only in the
     * executer they build, so the executer class alone decides which fields of the shared input it
     * uses.
     */
    @POST
    @Path("get-app-details")
    public Response getAppDetails(@Context HttpServletRequest request, GetDataGenericInput input) {
        GetAppDetailsBEExecuter executer = new GetAppDetailsBEExecuter(request);
        executer.setInput(input);

        // A new mutable list is built on each call, and its single viewDashboards entry is the
        // whole permission requirement passed to createRequest.
        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getAppDetails", permissions);

        return proccessRequest(executer, req);
    }

    @POST
    @Path("get-dashboard-details")
    public Response getDashboardDetails(@Context HttpServletRequest request, GetDataGenericInput input) {
        GetDashboardDetailsBEExecuter executer = new GetDashboardDetailsBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getDashboardDetails", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-apps-list")
    public Response getAppsList(@Context HttpServletRequest request,
                                @QueryParam("lastUpdateTime") Long lastUpdateTime) {
        GetAppsListBEExecuter executer = new GetAppsListBEExecuter(request);
        executer.setInput(lastUpdateTime);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getAppsList", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-apps-actions-list")
    public Response getAppsActionsList(@Context HttpServletRequest request,
                                       @QueryParam("lastUpdateTime") Long lastUpdateTime) {
        // Mirrors getAppsList: same optional Long parameter and same permission, with a different
        // executer.
        GetAppsActionListBEExecuter executer = new GetAppsActionListBEExecuter(request);
        executer.setInput(lastUpdateTime);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getAppsActionsList", permissions);

        return proccessRequest(executer, req);
    }

    /**
     * Although its name says update, this endpoint requires only viewDashboards, the same
     * permission as the pure reads around it.
     */
    @POST
    @Path("update-active-apps-modal-by-timestamp")
    public Response updateActiveAppsModalByTimestamp(@Context HttpServletRequest request, GetDataGenericInput input) {
        UpdateActiveAppsModalByTimestampBEExecuter executer = new UpdateActiveAppsModalByTimestampBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "updateActiveAppsModalByTimestamp", permissions);

        return proccessRequest(executer, req);
    }

    @POST
    @Path("get-gadget-details")
    public Response getGadgetDetails(@Context HttpServletRequest request, GetDataGenericInput input) {
        GetGadgetDetailsBEExecuter executer = new GetGadgetDetailsBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getGadgetDetails", permissions);

        return proccessRequest(executer, req);
    }

    /**
     * Timing status comes from the same generic body as the detail endpoints, so a client can
     * reuse one input object across these calls.
     */
    @POST
    @Path("get-dashboard-times-status")
    public Response getDashboardTimesStatus(@Context HttpServletRequest request, GetDataGenericInput input) {
        GetDashboardTimesStatusBEExecuter executer = new GetDashboardTimesStatusBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getDashboardTimesStatus", permissions);

        return proccessRequest(executer, req);
    }

    @POST
    @Path("filter-dashboard")
    public Response filterDashboard(@Context HttpServletRequest request, GetDataGenericInput input) {
        FilterDashboardBEExecuter executer = new FilterDashboardBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, " filterDashboard", permissions);

        return proccessRequest(executer, req);
    }

    /**
     * Status polling goes through POST with the generic body rather than through query parameters.
     */
    @POST
    @Path("loading-gadgets-status")
    public Response loadingGadgetsStatus(@Context HttpServletRequest request, GetDataGenericInput input) {
        LoadingGadgetsStatusBEExecuter executer = new LoadingGadgetsStatusBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "loadingGadgetsStatus", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-gadget-type-layout")
    public Response getGadgetTypeLayout(@Context HttpServletRequest request) {

        // A GET carries no body, so the generic input is assembled from the servlet request by
        // buildGenericGetDataInputFromRequest, whereas the POST endpoints receive the same type
        // from JSON.
        GetGadgetTypeLayoutBEExecuter executer = new GetGadgetTypeLayoutBEExecuter(request);
        executer.setInput(GetDataGenericInput.buildGenericGetDataInputFromRequest(request));

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getGadgetTypeLayout", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-dashboard-ui-input-details")
    public Response getDashboardUiInputDetails(@Context HttpServletRequest request) {

        // Uses the same request-derived input builder as getGadgetTypeLayout, so both GET
        // endpoints are driven by the same request data.
        GetDashboardUiInputDetailsBEExecuter executer = new GetDashboardUiInputDetailsBEExecuter(request);
        executer.setInput(GetDataGenericInput.buildGenericGetDataInputFromRequest(request));

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "getDashboardUiInputDetails", permissions);

        return proccessRequest(executer, req);

    }

    @POST
    @Path("loading-ui-inputs-status")
    public Response loadingUiInputsStatus(@Context HttpServletRequest request, GetDataGenericInput input) {
        // The companion to loadingGadgetsStatus for UI inputs; it takes the same generic body and
        // the same viewDashboards permission.
        LoadingUiInputsStatusBEExecuter executer = new LoadingUiInputsStatusBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "loadingGadgetsStatus", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-gadget-types")
    public Response getGadgetTypes(@Context HttpServletRequest request) {
        // No input is set, so the executer depends only on the servlet request passed to its
        // constructor.
        GetGadgetTypesBEExecuter executer = new GetGadgetTypesBEExecuter(request);

        List<String> permissions = new ArrayList<String>();
        // This is the only endpoint in the class that requires editDashboard instead of
        // viewDashboards.
        permissions.add("editDashboard");
        BERequest req = createRequest(request, "getGadgetTypes", permissions);

        return proccessRequest(executer, req);
    }

    @POST
    @Path("dashboard-state")
    public Response dashboardState(@Context HttpServletRequest request, DashboardStateInput input) {
        // Dashboard state has its own body type, DashboardStateInput, rather than the generic
        // input shared by the other POST endpoints.
        DashboardStateBEExecuter executer = new DashboardStateBEExecuter(request);
        executer.setInput(input);

        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "dashboardState", permissions);

        return proccessRequest(executer, req);
    }

}
