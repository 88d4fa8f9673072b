/*
 * Exposes authenticated JSON endpoints for theme selection and dark mode. Two endpoints list the
 * available themes and a theme's resources through dedicated executers. The get and set endpoints
 * all go through two helpers, which run a user-property executer bound to the caller's user
 * properties. The property key names the setting and, on reads, a default value applies.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.general.GetUserPropBEExectuer;
import zalmerio.middleware.bl.general.SetUserPropBEExectuer;
import zalmerio.middleware.bl.general.theme.AvailableThemesBEExecuter;
import zalmerio.middleware.bl.general.theme.ListThemeResourcesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * The Secured filter binding applies to every endpoint in the class, and JSON is the declared
 * output type for all of them.
 */
@Secured
@Path("theme")
@Produces(MediaType.APPLICATION_JSON)
public class ThemeResource extends ZalmeRioRestResource {

    @GET
    @Path("available-themes")
    public Response getAllThemes(@Context HttpServletRequest request) {
        AvailableThemesBEExecuter executer = new AvailableThemesBEExecuter();
        BERequest req = createRequest(request, "get available themes", null);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("list-theme-resources/{type}/{id}")
    public Response listThemeResource(@Context HttpServletRequest request,
                                      @PathParam("type") String type ,@PathParam("id") String id) {
        ListThemeResourcesBEExecuter executer = new ListThemeResourcesBEExecuter(type, id);
        BERequest req = createRequest(request, "get available resources for a theme", null);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-dark-mode")
    public Response getDarkMode(@Context HttpServletRequest request) {
        return getProp(request, "get dark theme state", "apps.display.darkTheme", "false");
    }

    /**
     * Because dark is a primitive boolean, a missing query parameter binds as false. The value is
     * stored as the string "true" or "false" under the same key that get-dark-mode reads with a
     * "false" default.
     */
    @POST
    @Path("set-dark-mode")
    public Response setDarkMode(@Context HttpServletRequest request, @QueryParam("dark") boolean dark) {
        return setProp(request, "set dark theme state", "apps.display.darkTheme", String.valueOf(dark));
    }

    @GET
    @Path("get-theme")
    public Response getTheme(@Context HttpServletRequest request) {
        return getProp(request, "get selected theme", "display.selectedTheme", "default");
    }

    /**
     * If the theme query parameter is absent, theme is null and is passed to the executer
     * unchanged.
     */
    @POST
    @Path("set-theme")
    public Response setTheme(@Context HttpServletRequest request, @QueryParam("theme") String theme) {
        return setProp(request, "set selected theme", "display.selectedTheme", theme);
    }

    /**
     * Reads one user property and answers with the given default when it is not set. For example,
     * get-theme with nothing stored yields "default".
     */
    private Response getProp(HttpServletRequest request, String restName, String key, String defaultValue) {
        GetUserPropBEExectuer executer = new GetUserPropBEExectuer(UserEnvironment.getUserProp(request));
        executer.setKey(key);
        executer.setDefaultValue(defaultValue);
        BERequest req = createRequest(request, restName, null);
        return proccessRequest(executer, req);
    }

    /**
     * Writes one user property for the current user. The restName only labels the BERequest, and
     * the key and value go to the executer.
     */
    private Response setProp(HttpServletRequest request, String restName, String key, String value) {
        SetUserPropBEExectuer executer = new SetUserPropBEExectuer(UserEnvironment.getUserProp(request));
        executer.setKey(key);
        executer.setValue(value);
        BERequest req = createRequest(request, restName, null);
        return proccessRequest(executer, req);
    }
}
