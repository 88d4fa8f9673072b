/*
 * Exposes dashboard-editing operations under applications/gadget-admin-actions. These save,
 * prepare, remove and reorder gadgets, parse a gadget search query and list an application's
 * dashboards. Every endpoint follows the same order: construct an executer bound to the servlet
 * request and set its input. It then builds a request labelled with the operation name that
 * requires editDashboard, and returns what the inherited proccessRequest produces. The POST
 * endpoints take their input from the request body, while the two GET endpoints build it from the
 * servlet request or from query parameters. No state is kept between calls, because each call
 * creates its own executer and input.
 */
package zalmerio.middleware.rest.resources.applications;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;

import zalmerio.eye.site.widgets.gadgets.GadgetsAdminHelper;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.GetDashboardListForAppBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.GetQueryParseResponseBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.PrepareWidgetsBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.RemoveGadgetBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.ReorderContainerGadgetBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.executers.SaveGadgetBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GadgetAdminActionsInput;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GetDashboardListForAppInput;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.PortalGadgetAdminInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications/gadget-admin-actions")
@Produces(MediaType.APPLICATION_JSON)
public class GadgetAdminActionResource extends ZalmeRioRestResource {

    @POST
    @Path("save-gadget")
    public Response saveGadget(@Context HttpServletRequest request, PortalGadgetAdminInput input) {
        // The executer is fully configured before it is passed to proccessRequest, which receives
        // it together with the permission-bearing request built next.
        SaveGadgetBEExecuter executer = new SaveGadgetBEExecuter(request);
        executer.setInput(input);
        // Arrays.asList gives a fixed-size list holding the single editDashboard permission, which
        // every endpoint in this class requires.
        BERequest req = createRequest(request, "saveGadget",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @POST
    @Path("prepare-widgets")
    public Response prepareWidgets(@Context HttpServletRequest request, PortalGadgetAdminInput input) {
        PrepareWidgetsBEExecuter executer = new PrepareWidgetsBEExecuter(request);
        executer.setInput(input);
        BERequest req = createRequest(request, "prepareWidgets",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @POST
    @Path("remove-gadget")
    public Response removeGadget(@Context HttpServletRequest request, GadgetAdminActionsInput input) {
        // Removal and reordering take GadgetAdminActionsInput, while saving and preparing take
        // PortalGadgetAdminInput, so the two pairs expect different body shapes.
        RemoveGadgetBEExecuter executer = new RemoveGadgetBEExecuter(request);
        executer.setInput(input);
        BERequest req = createRequest(request, "removeGadget",
                Arrays.asList("editDashboard"));

        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-query-parse-response")
    public Response getQueryParseResponse(@Context HttpServletRequest request) {
        GetQueryParseResponseBEExecuter executer = new GetQueryParseResponseBEExecuter(request);
        // This GET endpoint reads no body; its input is constructed directly from the servlet
        // request, so whatever that constructor reads from the request is the whole search input.
        GadgetsAdminHelper.GadgetSearchParseRequest input = new GadgetsAdminHelper.GadgetSearchParseRequest(request);
        executer.setInput(input);
        BERequest req = createRequest(request, "getQueryParseResponse",
                Arrays.asList("editDashboard"));
        return proccessRequest(executer, req);
    }

    @POST
    @Path("reorder-container-gadget")
    public Response reorderContainerGadget(@Context HttpServletRequest request, GadgetAdminActionsInput input) {
        ReorderContainerGadgetBEExecuter executer = new ReorderContainerGadgetBEExecuter(request);
        executer.setInput(input);
        BERequest req = createRequest(request, "reorderContainerGadget",
                Arrays.asList("editDashboard"));
        return proccessRequest(executer, req);
    }


    @GET
    @Path("get-dashboard-list-for-app")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardListForApp(@Context HttpServletRequest request, @QueryParam("appId") String appId, @QueryParam("includesSearch") Boolean includeSearch) {
        GetDashboardListForAppBEExecuter exe = new GetDashboardListForAppBEExecuter(request);
        // Unlike the POST endpoints, the input object here is assembled by hand from the two query
        // parameters before it is attached to the executer.
        GetDashboardListForAppInput input = new GetDashboardListForAppInput();
        input.setAppId(appId);
        input.setIncludeSearch(includeSearch);
        exe.setInput(input);
        BERequest req = createRequest(request, "getDashboardListForApp",
                Arrays.asList("editDashboard"));

        return proccessRequest(exe, req);

    }

}
