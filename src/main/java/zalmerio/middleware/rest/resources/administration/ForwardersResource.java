/*
 * Serves the forwarders API: a view of all forwarders, a form for one source type that can be
 * filled from an existing forwarder, saving that form, and deleting several forwarders at once.
 * Each endpoint creates the matching executer and configures it from query parameters or the JSON
 * body. It then sends the executer through createRequest and proccessRequest with the single
 * permission "logCollectionSettings". The view endpoint resolves its builder against the
 * "forwarders" configuration model.
 */
package zalmerio.middleware.rest.resources.administration;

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
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwarderFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwardersDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwardersFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwardersViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("forwarders")
public class ForwardersResource extends ZalmeRioRestResource {

    private static final String CONF_MODEL_NAME = "forwarders";

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getForwardersView(@Context HttpServletRequest request, @QueryParam("viewType")String viewType) {
        // Only null is replaced by Table. An empty "?viewType=" is passed to getViewRepresentation
        // unchanged, unlike the hosts and file-browse endpoints, which also treat an empty value
        // as missing.
        if(viewType==null)
            viewType=ViewType.Table.toString();
        ForwardersViewBEExecuter exe = new ForwardersViewBEExecuter();
        exe.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
        List<String> permissions = new ArrayList<String>();
        permissions.add("logCollectionSettings");
        BERequest req = createRequest(request,"get forwarders", permissions);
        return proccessRequest(exe,req);
    }

    @GET
    @Path("form")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getForm(@Context HttpServletRequest request,
                            @QueryParam("sourceType")String sourceType,
                            @QueryParam("id")String id) {
        // The form executer is built for the given sourceType, and the label appends it by string
        // concatenation, so a request without sourceType gets the label "get forwarder form null".
        ForwarderFormBEExecuter exe = new ForwarderFormBEExecuter(sourceType);
        // A data executer for that forwarder is attached only when the id is non-empty. With a
        // null or empty id the form executer runs with no data executer at all.
        if(id!=null&&!id.isEmpty()) {
            ForwarderBEExecuter dataExecuter = new ForwarderBEExecuter();
            dataExecuter.setForwarderId(id);
            exe.setDataExecuter(dataExecuter);
        }
        List<String> permissions = new ArrayList<String>();
        permissions.add("logCollectionSettings");
        BERequest req = createRequest(request,"get forwarder form "+sourceType,permissions);
        return proccessRequest(exe,req);
    }

    @POST
    @Path("form")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveForm(@Context HttpServletRequest request,
                             @QueryParam("sourceType")String sourceType,
                             @QueryParam("id")String id, MapValues mapValues) {
        // The value map from the JSON body and the id query parameter are handed over as received.
        // setId is called even when id is null or empty, so this one path serves new and existing
        // forwarders alike.
        ForwardersFormSaveBEExecuter exe = new ForwardersFormSaveBEExecuter(sourceType);
        exe.setValues(mapValues.getValues());
        exe.setId(id);
        List<String> permissions = new ArrayList<String>();
        permissions.add("logCollectionSettings");
        BERequest req = createRequest(request,"save forwarder form "+sourceType,permissions);
        return proccessRequest(exe,req);
    }

    @POST
    @Path("delete")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteForwarders(@Context HttpServletRequest request,
                                     ModelMultiSelection multiSelection) {
        // The ids to delete come from the JSON body's ModelMultiSelection and are fixed when the
        // executer is constructed.
        ForwardersDeleteBEExecuter exe = new ForwardersDeleteBEExecuter(multiSelection.getIds());
        List<String> permissions = new ArrayList<String>();
        permissions.add("logCollectionSettings");
        BERequest req = createRequest(request,"delete forwarders",permissions);
        return proccessRequest(exe,req);
    }
}
