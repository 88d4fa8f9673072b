package zalmerio.middleware.rest.resources.homepage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.homepage.executers.DashboardHomepageBEEexecuter;
import zalmerio.middleware.bl.homepage.executers.HomePageNotificationsBEExecuter;
import zalmerio.middleware.bl.homepage.executers.HomePageOobListenersBEExecuter;
import zalmerio.middleware.bl.homepage.executers.HomePageQuickLinksBEExecuter;
import zalmerio.middleware.bl.homepage.executers.HomePageSystemsBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("homepage")
public class HomePageResource extends ZalmeRioRestResource {
    /**
     * Needs the "general" permission; the executer is told whether the call comes from the home
     * page.
     */
    @GET
    @Path("notifications")
    @Produces({ "application/json" })
    public Response getNotifications(@Context HttpServletRequest request, @DefaultValue("true") @QueryParam("isHome") boolean isHome) {
        HomePageNotificationsBEExecuter executer = new HomePageNotificationsBEExecuter();
        executer.setHome(isHome);
        List<String> permissions = new ArrayList<String>();
        permissions.add("general");
        BERequest req = createRequest(request, "homepage-notifications", permissions);
        return proccessRequest(executer, req);
    }

    /**
     * Systems and quick links both require "addLog", so granting it exposes both lists.
     */
    @GET
    @Path("systems")
    @Produces({ "application/json" })
    public Response getSystems(@Context HttpServletRequest request) {
        HomePageSystemsBEExecuter executer = new HomePageSystemsBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request, "homepage-systems", permissions);
        return proccessRequest(executer, req);
    }

    /**
     * Same executer and the same "listeners" permission as the standalone /ooblisteners resource.
     */
    @GET
    @Path("ooblisteners")
    @Produces({ "application/json" })
    public Response getListenersInfo(@Context HttpServletRequest request) {
        HomePageOobListenersBEExecuter executer = new HomePageOobListenersBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("listeners");
        BERequest req = createRequest(request, "homepage-ooblisteners", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("quick-links")
    @Produces({ "application/json" })
    public Response getQuickLinks(@Context HttpServletRequest request) {
        HomePageQuickLinksBEExecuter executer = new HomePageQuickLinksBEExecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("addLog");
        BERequest req = createRequest(request, "homepage-quickLinks", permissions);
        return proccessRequest(executer, req);
    }
    /**
     * Requires "viewDashboards" before reporting whether the dashboard homepage is used.
     */
    @GET
    @Path("show-dashboard-homepage")
    @Produces({ "application/json" })
    public Response isShowDashboardHomepage(@Context HttpServletRequest request) {
        DashboardHomepageBEEexecuter executer = new DashboardHomepageBEEexecuter();
        List<String> permissions = new ArrayList<String>();
        permissions.add("viewDashboards");
        BERequest req = createRequest(request, "is use dashboard homepage", permissions);
        return proccessRequest(executer, req);
    }
}
