/*
 * Serves task listings, the task form and its save, plus the lookup lists that go with them (mail
 * addresses and SNMP trap variables), under the tasks path for callers that pass the @Secured
 * filter. Each method configures a single executer, mostly from the alerts executer package. It
 * then wraps the servlet request with a description and a permission list through createRequest,
 * and returns proccessRequest's result. The listings and the lookups share the taskAppTag view
 * model, and the app-tag endpoint reuses getAllTasks. Form reads and writes are keyed by a type
 * and an optional taskId.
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

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormSaveBEExeucter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.GetSNMPVarsBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.MailAddressesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("tasks")
public class TasksResource extends ZalmeRioRestResource {
    /**
     * View configuration model used by every view builder in this class, including the two list
     * lookups.
     */
    private static final String CONF_MODEL_NAME = "taskAppTag";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTasks(@Context HttpServletRequest request,
                              @QueryParam("viewType") String viewType,
                              @QueryParam("filterType") String filterType,
                              @QueryParam("selectorType") String selectorType) {
        // Only null falls back to "table" here; an empty viewType is passed through unchanged,
        // unlike in the form save.
        if (viewType==null){
            viewType = "table";
        }
        TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
        executer.setViewBuilder(getViewRepresentation(viewType,CONF_MODEL_NAME));
        executer.setFilterType(filterType);
        executer.setSelectorType(selectorType);
        // Listings served by this method are not flagged as audit events.
        executer.setAuditEvent(false);
        // The listing requires two permissions, tasks and metadata, whereas the save and the
        // lookups pair tasks with addVerify.
        List<String> permissions = new ArrayList<>();
        permissions.add("tasks");
        permissions.add("metadata");
        BERequest req = createRequest(request,"tasksByView-"+viewType,permissions);

        return proccessRequest(executer,req);
    }

    @GET
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTaskForm(@Context HttpServletRequest request,@QueryParam("type")String type,
                                @QueryParam("taskId") String taskId){
        AlertFormBEExecuter executer = new AlertFormBEExecuter();
        executer.setType(type);
        // A data executer is attached only for a non-empty taskId, so a null or "" taskId yields
        // the form of the given type with no data executer.
        if (taskId!=null && taskId.length() > 0){
            AlertBEExecuter exe = new AlertBEExecuter();
            exe.setTaskId(taskId);
            executer.setDataExecuter(exe);
        }
        // Only a description is passed, with no permission list; for type "mail" the description
        // reads "get Task (type: mailform".
        BERequest req = createRequest(request,"get Task (type: "+type+"form",null);
        return proccessRequest(executer,req);
    }
    @POST
    @Path("form")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTaskForm(@Context HttpServletRequest request,
                                @QueryParam("type")String type,
                                @QueryParam("taskId") String taskId,
                                @QueryParam("viewType")String viewType, MapValues mapValues){
        // The type reaches the executer twice, once through the constructor and once through
        // setType below.
        AlertFormSaveBEExeucter executer = new AlertFormSaveBEExeucter(type);
        // Both null and empty viewType fall back to "table" before the view builder is chosen.
        if(viewType ==null || viewType.length()==0){
            viewType = "table";
        }
        executer.setValues(mapValues.getValues());
        executer.setType(type);
        executer.setTaskId(taskId);
        // Like the listing, the save gets a view builder for the taskAppTag model in the chosen
        // view type.
        executer.setViewBuilder(getViewRepresentation(viewType,CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<>();
        // Saving requires addVerify together with tasks; the two lookup endpoints below ask for
        // the same pair in the other order.
        permissions.add("addVerify");
        permissions.add("tasks");
        BERequest req = createRequest(request,"saveTaskform-"+type,permissions);
        return proccessRequest(executer,req);
    }



    @GET
    @Path("emails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEmails(@Context HttpServletRequest request){
        MailAddressesBEExecuter executer = new MailAddressesBEExecuter();
        // Lookups always use the list view of the task model, since no viewType is taken from the
        // caller.
        executer.setViewBuilder(getViewRepresentation("list",CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<>();
        permissions.add("tasks");
        permissions.add("addVerify");
        BERequest req = createRequest(request,"allEmailAddresses",permissions);
        return proccessRequest(executer,req);
    }

    @GET
    @Path("snmp-variables")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllSNMPTrapVariables(@Context HttpServletRequest request){
        GetSNMPVarsBEExecuter executer = new GetSNMPVarsBEExecuter();
        executer.setViewBuilder(getViewRepresentation("list",CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<>();
        permissions.add("tasks");
        permissions.add("addVerify");
        BERequest req = createRequest(request,"Get all snmp variables",permissions);
        return proccessRequest(executer,req);
    }

    @GET
    @Path("/apptag/{apptagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTasksByApptag(@Context HttpServletRequest request,
                                          @QueryParam("viewType") String viewType,
                                          @QueryParam("filterType") String filterType,
                                          @QueryParam("filterType") String selectorType,
                                         @PathParam("apptagId")String apptagId){
        // The tag becomes the selector, e.g. apptagId 12 gives "apptag-12", while viewType and
        // filterType are passed on to the listing as received.
        return getAllTasks(request,viewType,filterType,"apptag-" + apptagId);
    }


}
