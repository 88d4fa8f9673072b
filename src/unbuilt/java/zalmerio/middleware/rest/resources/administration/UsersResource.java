/*
 * Serves the user listing under the users path for callers that pass the @Secured filter,
 * configuring one view executer and handing it to proccessRequest together with a request that
 * carries the metadata and EditUsers permissions.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.Users.executers.UsersViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("users")
public class UsersResource extends ZalmeRioRestResource{
    /**
     * View configuration model name that getViewRepresentation receives together with the chosen
     * view type.
     */
    public static final String CONF_MODEL_NAME = "Users";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request,
                        @QueryParam("viewType") String viewType,
                        @QueryParam("filterType") String filterType,
                        @QueryParam("selectorType") String selectorType){
        // Unlike the other listings here, which default to "table", users default to the
        // lowercased string form of ViewType.Multitable.
        if (viewType==null){
            viewType= ViewType.Multitable.toString().toLowerCase();
        }
        UsersViewBEExecuter executer = new UsersViewBEExecuter();
        executer.setViewBuilder(getViewRepresentation(viewType,CONF_MODEL_NAME));
        executer.setFilterType(filterType);
        executer.setSelectorType(selectorType);
        // The user listing is not flagged as an audit event.
        executer.setAuditEvent(false);
        List<String> permissions = new ArrayList<>();
        permissions.add("metadata");
        permissions.add("EditUsers");
        // The resolved view type, whether defaulted or supplied, is appended to "usersByView-" in
        // the request description.
        BERequest req = createRequest(request,"usersByView-"+viewType,permissions);

        return proccessRequest(executer,req);
    }
}
