/*
 * Exposes monitor administration as JSON REST endpoints under the monitors path. These cover
 * listing, selecting, saving, deleting, executing, importing, exporting and moving monitors, along
 * with their alerts and group variables. Each handler follows the same sequence: it builds one
 * BEExecuter subclass from the query, path or body values, and attaches a view representation
 * where the result is rendered as a view. It then collects a list of permission names and builds a
 * BERequest with createRequest from the servlet request, a description string and that list.
 * Finally it returns whatever Response proccessRequest produces for the executer and request.
 * Handlers hold no state of their own beyond the static configuration names.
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

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewSubType;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.DropState;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.AllMonitorsListBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.CreateMonitorByLogBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.DropMonitorBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.ExportMonitorBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.GroupMonitorVariablesBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.ImportMonitorBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.ImportMonitorsFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.ImportMonitorsSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorAlertBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorAlertDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorAlertSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorAlertsBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorAlertsByTypeBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorDataCollectionBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorExecuteBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorVerifyChildsExceededBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorViewResultsBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.MonitorsViewBEExeucter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.SelectAlertBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.SelectMonitorBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.executers.ToggleMonitorStateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorDetailed;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.MailAddressesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("monitors")
@Secured
public class MonitorsResource extends ZalmeRioRestResource {
    /**
     * Base view configuration name passed to getViewRepresentation; getMonitors appends Detailed
     * to it, and the alert endpoints append MONITOR_ALERT_CONF_MODEL_NAME to form MonitorsAlerts.
     */
    public static final String CONF_MODEL_NAME = "Monitors";
    public static final String MONITOR_ALERT_CONF_MODEL_NAME = "Alerts";
    /**
     * Used on its own, not concatenated, as the view configuration name for group monitor
     * variables.
     */
    public static final String GROUP_MONITOR_VARIABLES_CONF_MODEL_NAME = "GroupMonitorVariables";

    /**
     * GET on the root path returns the monitor list, and the kind of executer depends on the view
     * type that the view representation reports.
     */
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMonitors(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId,
            @QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType,
            @QueryParam("filterType") String selectorType, @QueryParam("detailed") boolean detailed,
            @QueryParam("idToIgnore") String idToIgnore, @QueryParam("filter") String filter) {
        // Both null and empty viewType fall back to the TableTree name, so a bare GET renders a
        // tree, unlike the alert endpoints, which replace only null.
        if (viewType == null || viewType.isEmpty())
            viewType = ViewType.TableTree.toString();
        BEExecuter executer = null;
        // The configuration name gains a suffix when detailed is set; for example detailed=true
        // asks for MonitorsDetailed and detailed=false for Monitors, both with the same viewType.
        ViewRepresentation viewRepresentation = getViewRepresentation(viewType, MonitorsResource.CONF_MODEL_NAME + (detailed ? "Detailed" : ""));
        // The branch tests the type of the returned representation rather than the viewType
        // string, so the executer matches whatever getViewRepresentation resolved.
        if (viewRepresentation.getViewType().equals(ViewType.TableTree)) {
            MonitorsViewBEExeucter detailedExecuter = new MonitorsViewBEExeucter();
            detailedExecuter.setDetailed(detailed);
            // monitorId here becomes the root of the tree that is returned, and filter is passed
            // through unchanged.
            detailedExecuter.setRootMonitorId(monitorId);
            detailedExecuter.setFilter(filter);
            executer = detailedExecuter;
            
        } else if (viewRepresentation.getViewType().equals(ViewType.Multitable)) {
            // The Multitable view gets a flat list executer instead, which is given idToIgnore.
            executer = new AllMonitorsListBEExecuter();
            ((AllMonitorsListBEExecuter) executer).setIdToIgnore(idToIgnore);
        }

        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        // The audit flag follows detailed, so only detailed listings are marked as audit events.
        executer.setAuditEvent(detailed);
        executer.setViewBuilder(viewRepresentation);
        // The description carries the viewType after defaulting, for example
        // monitorsByView-TableTree when no viewType was sent.
        BERequest req = createRequest(request, "monitorsByView-" + viewType, permissions);
        return proccessRequest(executer, req);
    }

    @GET()
    @Path("select")
    @Produces(MediaType.APPLICATION_JSON)
    public Response selectMonitor(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId, @QueryParam("type") String type,
                                  @QueryParam("duplicate") boolean duplicate, @QueryParam("parentId") String parentId) {
        // Loads one monitor by id and type, and passes duplicate and parentId along to the
        // executer.
        SelectMonitorBEExecuter executer = new SelectMonitorBEExecuter();
        executer.setType(type);
        executer.setMonitorId(monitorId);
        executer.setDuplicate(duplicate);
        executer.setParentId(parentId);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "select monitor (type: " + type + ", id: " + monitorId + ")", permissions);
        return proccessRequest(executer, req);
    }


    @GET()
    @Path("alerts/form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAlertForm(@Context HttpServletRequest request, @QueryParam("type") String type,
            @QueryParam("alertId") String alertId) {
        // The form executer always gets the alert type, while data for an existing alert is
        // attached only in the branch below.
        AlertFormBEExecuter executer = new AlertFormBEExecuter();
        executer.setType(type);
        // A data executer is attached only when alertId is non-null and non-empty, so a request
        // without an id returns the form without loading any alert.
        if (alertId != null && alertId.length() > 0) {
            MonitorAlertBEExecuter exe = new MonitorAlertBEExecuter();
            exe.setAlertId(alertId);
            executer.setDataExecuter(exe);
        }
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "get Monitor Alert (type: " + type + "form, id: " + alertId + ")", permissions);
        return proccessRequest(executer, req);

    }

    @POST()
    @Path("alerts/form")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveMonitorAlertForm(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId,
            @QueryParam("type") String type, @QueryParam("alertId") String alertId, @QueryParam("positive") boolean positive, MapValues mapValues) {
        // The alert type is given to both the constructor and setType.
        MonitorAlertSaveBEExecuter executer = new MonitorAlertSaveBEExecuter(type);
        // The JSON body is read right away, so this endpoint needs a MapValues body to be present.
        executer.setMapValues(mapValues.getValues());
        // positive is passed to the executer as given; the failure and positive listing endpoints
        // split alerts along this same flag.
        executer.setPositive(positive);
        executer.setType(type);
        executer.setAlertId(alertId);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "save monitor alert (monitorId: " + monitorId + ")", permissions);
        return proccessRequest(executer, req);

    }


    @GET()
    @Path("alerts/failure")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMonitorFailureAlerts(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId,
            @QueryParam("viewType") String viewType) {
        // Resolves to MonitorsAlerts, the same configuration the positive-alerts endpoint uses.
        String viewConf = CONF_MODEL_NAME + MONITOR_ALERT_CONF_MODEL_NAME;
        // Only null is replaced by the Table name, so an empty viewType string is passed to
        // getViewRepresentation unchanged.
        if (viewType == null)
            viewType = ViewType.Table.toString();
        MonitorAlertsBEExecuter executer = new MonitorAlertsBEExecuter();
        // false selects the failure list; the endpoint below is identical except that it sets
        // true.
        executer.setPositiveAlertsOnly(false);
        executer.setViewBuilder(getViewRepresentation(viewType, viewConf));
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "monitorAletrs", permissions);
        return proccessRequest(executer, req);
    }

    @GET()
    @Path("alerts/positive")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMonitorPositiveAlerts(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId,
            @QueryParam("viewType") String viewType) {
        String viewConf = CONF_MODEL_NAME + MONITOR_ALERT_CONF_MODEL_NAME;
        if (viewType == null)
            viewType = ViewType.Table.toString();
        MonitorAlertsBEExecuter executer = new MonitorAlertsBEExecuter();
        // true limits the result to positive alerts, using the same view configuration and the
        // same audit description as the failure endpoint.
        executer.setPositiveAlertsOnly(true);
        executer.setViewBuilder(getViewRepresentation(viewType, viewConf));
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "monitorAletrs", permissions);
        return proccessRequest(executer, req);

    }

    /**
     * POST on the root path saves the monitor sent as the JSON body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addMonitor(@Context HttpServletRequest request, MonitorDetailed monitor) {
        MonitorSaveBEExecuter executer = new MonitorSaveBEExecuter();
        executer.setMonitor(monitor);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        // A null body still builds a request; the description then ends in an empty id, as
        // monitorSave-.
        BERequest req = createRequest(request, "monitorSave-" + (monitor != null ? monitor.getId() : ""), permissions);
        return proccessRequest(executer, req);
    }

    /**
     * Deletes the alerts whose ids are listed in the ModelMultiSelection body.
     */
    @POST()
    @Path("alerts/delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeMonitorAlert(@Context HttpServletRequest request, ModelMultiSelection alertsIds) {
        MonitorAlertDeleteBEExecuter executer = new MonitorAlertDeleteBEExecuter();
        executer.setAlertsIds(alertsIds);

        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "remove monitor alerts", permissions);
        return proccessRequest(executer, req);
    }

    @POST()
    @Path("delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeMonitor(@Context HttpServletRequest request, @QueryParam("removeChildren") boolean removeChildren,
            ModelMultiSelection monitorsIds) {
        // Both the removeChildren flag and the selected ids go through the constructor rather than
        // through setters.
        MonitorDeleteBEExecuter executer = new MonitorDeleteBEExecuter(removeChildren, monitorsIds);
 
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        // This is the one endpoint that adds removeVerify on top of addVerify.
        permissions.add("removeVerify");
        BERequest req = createRequest(request, "monitor remove", permissions);
        return proccessRequest(executer, req);
    }

    @GET()
    @Path("execute")
    @Produces(MediaType.APPLICATION_JSON)
    public Response execute(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId) {
        MonitorExecuteBEExecuter executer = new MonitorExecuteBEExecuter();
        ModelMultiSelection monitors = new ModelMultiSelection();
        // A null or empty monitorId becomes a null ids array, while any other value becomes a
        // one-element array, so "42" yields {"42"}.
        monitors.setIds(monitorId == null || monitorId.length() == 0 ? null : new String[] { monitorId });
        executer.setMonitorId(monitors);

        List<String> permissions = new ArrayList<String>();
        // Both execute endpoints ask for executeVerifier instead of addVerify.
        permissions.add("executeVerifier");
        BERequest req = createRequest(request, "execute monitor (id: " + monitorId + ")", permissions);
        return proccessRequest(executer, req);
    }


    /**
     * Same executer as the GET form, but it takes the whole selection from the body, so several
     * monitors can be run in one call.
     */
    @POST()
    @Path("execute")
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeMulti(@Context HttpServletRequest request, ModelMultiSelection monitorIds) {
        MonitorExecuteBEExecuter executer = new MonitorExecuteBEExecuter();
        executer.setMonitorId(monitorIds);

        List<String> permissions = new ArrayList<String>();
        permissions.add("executeVerifier");
        BERequest req = createRequest(request, "execute monitor (id: " + monitorIds + ")", permissions);
        return proccessRequest(executer, req);
    }


    /**
     * alertId comes from the path segment after select-alert.
     */
    @GET()
    @Path("select-alert/{alertId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExistingAlert(@Context HttpServletRequest request, @PathParam("alertId") String alertId) {
        SelectAlertBEExecuter executer = new SelectAlertBEExecuter();
        executer.setAlertId(alertId);

        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "select existing alert " + alertId, permissions);
        return proccessRequest(executer, req);
    }

    /**
     * JAX-RS matches literal paths before templates, so alerts/form, alerts/failure and
     * alerts/positive reach their own handlers and are not taken as a type here.
     */
    @GET()
    @Path("alerts/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllAlertsByType(@Context HttpServletRequest request, @PathParam("type") String type) {
        MonitorAlertsByTypeBEExecuter executer = new MonitorAlertsByTypeBEExecuter();
        executer.setType(type);

        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "get existing monitor alerts by type", permissions);
        return proccessRequest(executer, req);
    }

    @GET()
    @Path("alerts-emails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEmails(@Context HttpServletRequest request) {
        MailAddressesBEExecuter executer = new MailAddressesBEExecuter();
        // The mail address list is rendered with the list view under the base Monitors
        // configuration.
        executer.setViewBuilder(getViewRepresentation("list", CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "allEmailAddresses", permissions);
        return proccessRequest(executer, req);

    }

    @GET()
    @Path("view-results")
    @Produces(MediaType.APPLICATION_JSON)
    public Response viewResults(@Context HttpServletRequest request, @QueryParam("monitorId") String monitorId,
            @QueryParam("searchId") String searchId) {
        // Besides monitorId and searchId, the executer receives the raw servlet request itself.
        MonitorViewResultsBEExecuter executer = new MonitorViewResultsBEExecuter();
        executer.setMonitorId(monitorId);
        executer.setSearchId(searchId);
        executer.setRequest(request);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "view results (id: " + monitorId + ")", permissions);
        return proccessRequest(executer, req);
    }


    @GET()
    @Path("log/{logId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createMonitorByLogId(@Context HttpServletRequest request, @PathParam("logId") String logId) {
        // The monitor type is fixed to searchMonitor, so the only caller input is the log id from
        // the path.
        CreateMonitorByLogBEExecuter executer = new CreateMonitorByLogBEExecuter();
        executer.setType("searchMonitor");
        executer.setLogId(logId);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "create monitor on log (" + logId + ")", permissions);
        return proccessRequest(executer, req);
 
    }

    @POST
    @Path("import")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importMonitors(@Context HttpServletRequest request, @QueryParam("filePath") String filePath) {
        // filePath and the servlet request go through the constructor; nothing is read from a body
        // here.
        ImportMonitorBEExecuter executer = new ImportMonitorBEExecuter(filePath, request);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "import monitors", permissions);
        return proccessRequest(executer, req);
 
    }

    /**
     * POST on import-form hands the submitted form values and the target parentId to the save
     * executer.
     */
    @POST()
    @Path("import-form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importMonitorsForm(@Context HttpServletRequest request, MapValues mapValues, @QueryParam("parentId") String parentId) {
        ImportMonitorsSaveFormBEExecuter executer = new ImportMonitorsSaveFormBEExecuter();
        executer.setValues(mapValues.getValues());
        executer.setParentId(parentId);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "save form import monitors", permissions);
        return proccessRequest(executer, req);

    }

    /**
     * GET on the same import-form path returns the empty import form, with no parameters.
     */
    @GET()
    @Path("import-form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importMonitorsSaveForm(@Context HttpServletRequest request) {
        ImportMonitorsFormBEExecuter executer = new ImportMonitorsFormBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "get form import monitors", permissions);
        return proccessRequest(executer, req);

    }

    @POST
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@Context HttpServletRequest request, ModelMultiSelection modelMultiSelection) {
        ExportMonitorBEExecuter executer = new ExportMonitorBEExecuter();
        // Only the ids of the selection are passed on, and the body is read at once, so a request
        // needs one.
        executer.setIds(modelMultiSelection.getIds());
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "export monitors", permissions);
        return proccessRequest(executer, req);

    }


    /**
     * Moves the selected monitors onto targetId, and dropState decides how they are placed there.
     */
    @POST()
    @Path("drop")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dropMonitor(@Context HttpServletRequest request, @QueryParam("targetId") String targetId,
            @QueryParam("dropState") DropState dropState, ModelMultiSelection ids) {
        DropMonitorBEExecuter executer = new DropMonitorBEExecuter();
        executer.setTargetId(targetId);
        executer.setSourceIds(ids.getIds());
        executer.setDropState(dropState);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "drop monitors on " + targetId, permissions);
        return proccessRequest(executer, req);

    }

    @POST()
    @Path("toggle-state")
    @Produces(MediaType.APPLICATION_JSON)
    public Response toggleMonitorState(@Context HttpServletRequest request, @QueryParam("schedulerShouldBeActive") boolean schedulerShouldBeActive,
            ModelMultiSelection monitorIds) {
        ToggleMonitorStateBEExecuter executer = new ToggleMonitorStateBEExecuter();
        executer.setMonitorIds(monitorIds.getIds());
        executer.setSchedulerShouldBeActive(schedulerShouldBeActive);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "toggle monitors states", permissions);
        return proccessRequest(executer, req);

    }

    @POST()
    @Path("start-collect-data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response monitorStartCollectData(@Context HttpServletRequest request, ModelMultiSelection monitorIds) {
        // Starting and stopping data collection share one executer type, and the enable flag is
        // the only difference between the two endpoints.
        MonitorDataCollectionBEExecuter executer = new MonitorDataCollectionBEExecuter();
        executer.setMonitorIds(monitorIds.getIds());
        executer.setEnable(true);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "monitor start collecting data", permissions);
        return proccessRequest(executer, req);

    }

    @POST()
    @Path("stop-collect-data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response monitorStopCollectData(@Context HttpServletRequest request, ModelMultiSelection monitorIds) {
        MonitorDataCollectionBEExecuter executer = new MonitorDataCollectionBEExecuter();
        executer.setMonitorIds(monitorIds.getIds());
        // false stops collection for the same selection that the start endpoint would enable.
        executer.setEnable(false);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "monitor stop collecting data", permissions);
        return proccessRequest(executer, req);

    }

    @GET()
    @Path("verify-max-childs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyMaxChilds(@Context HttpServletRequest request, @QueryParam("parentMonitorId") String parentMonitorId) {
        // Checks the children of parentMonitorId through the executer; the handler sets only the
        // parent id and the permission.
        MonitorVerifyChildsExceededBEExecuter executer = new MonitorVerifyChildsExceededBEExecuter();
        executer.setParentMonitorId(parentMonitorId);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "verify max childs with parent (id: " + parentMonitorId + ")", permissions);
        return proccessRequest(executer, req);

    }

    @GET
    @Path("group-monitor-variables")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroupMonitorVariables(@Context HttpServletRequest request,
        @QueryParam("groupMonitorId") String groupMonitorId, @QueryParam("viewType") String viewType, @QueryParam("subType") String subType) {
        // Missing viewType defaults to Table and missing subType defaults to editable.
        if (viewType == null)
            viewType = ViewType.Table.toString();
        if (subType == null)
            subType = ViewSubType.editable.toString();
        GroupMonitorVariablesBEExecuter executer = new GroupMonitorVariablesBEExecuter();
        executer.setGroupMonitorId(groupMonitorId);
        // The configuration name is used without the Monitors prefix.
        ViewRepresentation viewRepresentation = getViewRepresentation(viewType, MonitorsResource.GROUP_MONITOR_VARIABLES_CONF_MODEL_NAME);
        // subType is applied only when the representation is a TableViewRepresentation, so for
        // other view types the value is dropped.
        if (viewRepresentation instanceof TableViewRepresentation) {
            ((TableViewRepresentation) viewRepresentation).setSubType(subType);
        }
        executer.setViewBuilder(viewRepresentation);
        List<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        BERequest req = createRequest(request, "get group monitor variables", permissions);
        return proccessRequest(executer, req);
    }

}
