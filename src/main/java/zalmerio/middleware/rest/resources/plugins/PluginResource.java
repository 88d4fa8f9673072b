package zalmerio.middleware.rest.resources.plugins;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.XplgPluginRequest;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.plugins.GetPluginFormBEExectuer;
import zalmerio.middleware.bl.plugins.GetPluginLogBEExecuter;
import zalmerio.middleware.bl.plugins.GetShareablePluginsBEExecuter;
import zalmerio.middleware.bl.plugins.PluginsMessagesBEExecuter;
import zalmerio.middleware.bl.plugins.SavePluginLogFormBEExecuter;
import zalmerio.middleware.bl.plugins.ShareSearchViaPluginBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("plugins")
public class PluginResource extends ZalmeRioRestResource {

    /**
     * accountId is accepted but not forwarded; only the plugin key and data request reach the
     * executer.
     */
    @POST
    @Path("send-request")
    @Produces({"application/json"})
    public Response getPluginMessage(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, XplgPluginRequest xplgPluginRequest) {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("general");
        return sendRequest0(request, xplgPluginRequest, "Plugins message request", permissions);
    }

    /**
     * Same flow as send-request, but it requires "addVerify" instead of "general".
     */
    @POST
    @Path("send-request/notifiers")
    @Produces({"application/json"})
    public Response getNotifierPluginMessage(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, XplgPluginRequest xplgPluginRequest) {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("addVerify");
        return sendRequest0(request, xplgPluginRequest, "Notifier plugins message request", permissions);
    }

    /**
     * Shared body for both send-request routes; only the log label and the required permissions
     * differ.
     */
    private Response sendRequest0(HttpServletRequest request, XplgPluginRequest xplgPluginRequest, String restName, List<String> permissions) {
        PluginsMessagesBEExecuter executer = new PluginsMessagesBEExecuter();
        // Dereferences the request body, so a missing body throws before any permission is
        // checked.
        executer.setPluginKey(xplgPluginRequest.getPluginKey());
        executer.setDataRequest(xplgPluginRequest.getDataRequest());
        BERequest req = createRequest(request, restName, permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("shareable")
    @Produces({"application/json"})
    public Response getSearchShareableSenders(@Context HttpServletRequest request){
        GetShareablePluginsBEExecuter getShareablePluginsBEExecuter = new GetShareablePluginsBEExecuter();
        BERequest req = createRequest(request, "Get Shareable Plugins", null);
        return proccessRequest(getShareablePluginsBEExecuter, req);
    }

    @POST
    @Path("share-now")
    @Produces({"application/json"})
    public Response shareSearch(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, @QueryParam("type") String pluginKey, MapValues mapValues) {
        ShareSearchViaPluginBEExecuter executer = new ShareSearchViaPluginBEExecuter();
        executer.setPluginKeyStr(pluginKey);
        executer.setAccountId(accountId);
        // Dereferences the body, so share-now needs a MapValues payload.
        executer.setValues(mapValues.getValues());
        BERequest req = createRequest(request, "Share search via plugin", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("form/{module-type}")
    @Produces({"application/json"})
    public Response getForm(@Context HttpServletRequest request, @PathParam("module-type") String moduleTypeStr, PluginKey pluginKey, @QueryParam("logId") String logId) {
        GetPluginFormBEExectuer executer = new GetPluginFormBEExectuer(moduleTypeStr, pluginKey);
        BERequest req = createRequest(request, "Get plugin's " + moduleTypeStr + " form", null);
        // A log is loaded for the form only when logId is non-empty; otherwise the form is built
        // without existing data.
        if (logId != null && !logId.isEmpty()) {
            GetPluginLogBEExecuter getPluginLogBEExecuter = new GetPluginLogBEExecuter();
            getPluginLogBEExecuter.setLogId(logId);
            executer.setDataExecuter(getPluginLogBEExecuter);
        }
        return proccessRequest(executer, req);
    }

    /**
     * POST creates a log; the PUT overload with the same path updates the log named by logId.
     */
    @POST
    @Path("save-log")
    @Produces({ "application/json" })
    public Response saveLog(@Context HttpServletRequest request, MapValues values) {
        SavePluginLogFormBEExecuter executer = new SavePluginLogFormBEExecuter();
        executer.setValues(values.getValues());

        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");

        BERequest req = createRequest(request, "Create Plugin Log", permissions);
        return proccessRequest(executer, req);
    }

    @PUT
    @Path("save-log")
    @Produces({ "application/json" })
    public Response saveLog(@Context HttpServletRequest request, MapValues values, @QueryParam("logId") String logId) {
        SavePluginLogFormBEExecuter executer = new SavePluginLogFormBEExecuter();
        executer.setValues(values.getValues());
        // logId is passed on even when null; what the executer does with a missing id is decided
        // there.
        executer.setLogId(logId);

        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");

        BERequest req = createRequest(request, "Update Plugin Log", permissions);
        return proccessRequest(executer, req);
    }
}
