/*
 * Secured GET endpoint that lists the web app listeners known to ListenersManager. After the
 * permission check, each listener of type webappListener is cast to its concrete classes and
 * copied into a LogLoudListenerData with its name, token and configuration. The list goes back
 * wrapped in WepAppListenersResponse.
 */
package zalmerio.middleware.rest.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.LogloudWebappListenerAccountInfo;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.messages.LogLoudListenerData;
import zalmerio.middleware.rest.messages.WepAppListenersResponse;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/administration/WebAppListeners")
public class WebAppListenersResource extends ZalmeRioRestResource {

    /**
     * Returns the configured web application listeners as JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ZalmeRioResponse get(@Context final HttpServletRequest request) throws Exception {

        // Denied callers get the shared unauthorized response, and no listener lookup happens.
        if (!verifyPermissions(request, "general")) return UNAUTHORIZED_XPLG_ACCESS_RESPONSE;

        response.setSuccess(true);

        ListenersManager mngr = ListenersManager.getInstance();

        List<ListenerAccountInfo> listeners = mngr.getListenersByType("webappListener");

        // Stays empty, with success still true, when no listener has this type.
        List<LogLoudListenerData> data = new ArrayList<LogLoudListenerData>();
        for (int i = 0; i < listeners.size(); i++) {
            // The casts require every entry of this type to be a LogloudWebappListenerAccountInfo
            // backed by an HttpListenerAccount; any other class throws ClassCastException out of
            // the method.
            LogloudWebappListenerAccountInfo webAppListener = (LogloudWebappListenerAccountInfo) listeners.get(i);
            ListenerAccount lisAcc = webAppListener.getListenerAccount();
            data.add(new LogLoudListenerData(webAppListener.getName(), ((HttpListenerAccount) lisAcc).getToken(),
                webAppListener.getWebAppConfiguration()));
            }

        response.setResponse(new WepAppListenersResponse(data));

        return response;
    }
}
