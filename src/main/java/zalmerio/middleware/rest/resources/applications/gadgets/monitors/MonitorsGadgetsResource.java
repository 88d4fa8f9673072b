/*
 * Exposes two secured POST endpoints under /gadgets/monitors that return JSON details for a
 * dashboard monitor gadget and for one of its alerts. Each handler takes the JSON body as a link
 * object and hands it to a new business executer. It then builds a BERequest from the servlet
 * request, an action label and a permission list, and returns whatever proccessRequest produces
 * for that executer and request.
 */
package zalmerio.middleware.rest.resources.applications.gadgets.monitors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.applications.gadgets.monitors.GadgetMonitorAlertDetailedBEExecuter;
import zalmerio.middleware.bl.applications.gadgets.monitors.GadgetMonitorDetailedBEExecuter;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorAlertLink;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorSearchLink;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("/gadgets/monitors")
@Secured
public class MonitorsGadgetsResource extends ZalmeRioRestResource {
    @POST
    @Path("/monitor/detailed")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response monitorDetailed(@Context HttpServletRequest request, GadgetMonitorSearchLink searchLink) {
        // A fresh executer is created on every call, so the search link set on it belongs to this
        // request alone.
        GadgetMonitorDetailedBEExecuter executer = new GadgetMonitorDetailedBEExecuter();
        executer.setDataLink(searchLink);
        List<String> permissions = new ArrayList<>();
        // The permission list passed on holds only viewDashboards, the same single entry the alert
        // endpoint uses.
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "gadget-monitor-detailed", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("/alert/detailed")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response monitorAlertDetailed(@Context HttpServletRequest request, GadgetMonitorAlertLink alertLink) {
        GadgetMonitorAlertDetailedBEExecuter executer = new GadgetMonitorAlertDetailedBEExecuter();
        // The alert body goes in through setAlertLink rather than setDataLink, and the label given
        // to createRequest differs from the monitor endpoint's.
        executer.setAlertLink(alertLink);
        List<String> permissions = new ArrayList<>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "gadget-monitor-alert-detailed", permissions);
        return proccessRequest(executer, req);
    }
}
