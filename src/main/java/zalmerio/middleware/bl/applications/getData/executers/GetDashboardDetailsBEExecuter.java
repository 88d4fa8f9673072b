/*
 * Builds the JSON model a client uses to show one dashboard of an app for the current user.
 * innerExecute looks up the app runtime, its config and the dashboard, and fails with a
 * MiddlewareException if any of them is absent. It audits the view for non-admins. It then builds
 * either a single-gadget view or the full dashboard with the user's saved view metadata applied.
 * The single-gadget view is a cloned dashboard whose container holds only that gadget and its
 * panel. addAdditionalParamsToDashboard then adds time frame, usage metadata, search context,
 * cache range and deploy progress, and the configured column limit is added last.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.DashboardDeployStatus;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerDataUpgrade;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.apps.metadata.DashboardMetaDataUpdateRequest;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.applications.getData.pojo.output.GetDashboardDetailsOutput;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class GetDashboardDetailsBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

    public GetDashboardDetailsBEExecuter(HttpServletRequest request) {
        super(request);
    }

    /**
     * Only the app id and dashboard id are required; the gadget id and the boolean flags may be
     * absent.
     */
    @Override
    protected Collection<Object> getMandatoryFields() {
        return Arrays.asList(input.getAppId(),input.getDashboardId());
    }

    @Override
    protected JSONObject innerExecute() throws Exception {
        String appId = input.getAppId();
        String dashboardId = input.getDashboardId();
        String gadgetId = input.getGadgetId();

        UserContext userContext = this.env.getUserContext();
        UserAppsManager userAppsManager = this.env.getUserAppsManager();

        // The home-page test needs home.jsp at an index above zero, so a referer such as
        // /site/home.jsp matches while one that starts with home.jsp does not; a missing header
        // leaves the flag false.
        String referrer = request.getHeader("referer");
        boolean inHomePage = false;
        if (referrer != null && referrer.indexOf("home.jsp") > 0){
            inHomePage = true;
        }

        // The mode is set on the user's apps manager before any of the lookups below run.
        userAppsManager.setInHomePageMode(inHomePage);
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a null or
        // any other value leaves each flag off.
        boolean isAdmin = Boolean.parseBoolean(input.getIsAdmin());
        boolean activate = Boolean.parseBoolean(input.getActivate());
        boolean allInfo = Boolean.parseBoolean(input.getIsAllInfo());

        AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
        if (appRuntime == null) {
            throw new MiddlewareException("appRuntime is null");
        }

        AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
        if (appConfig == null){
            throw new MiddlewareException("appConfig is null");
        }

        WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
        if (dashboard == null){
            throw new MiddlewareException("dashboard is null");
        }

        // Admin requests are not audited; other views record the dashboard name and id at the
        // basic audit level.
        if (isAdmin == false){
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  userContext,  "VIEW",  "open dashboard",  "APPS", "opened the dashboard " + dashboard.getName() + " [id:" + dashboard.getId() + "]");
        }


        JSONObject dashboardObj = null;
        // A non-empty gadget id selects the single-gadget view; otherwise the whole dashboard is
        // built.
        if (StringUtil.isNotEmpty(gadgetId)) {
            dashboardObj = getInitialDataWithGadgetId(appId, dashboardId, gadgetId, userContext, isAdmin, allInfo, dashboard);
        } else {
            dashboardObj = getInitialDataWithoutGadgetId( appId, dashboardId, userContext, userAppsManager, isAdmin, allInfo, appConfig, dashboard);
        }
        // The single-gadget path returns null when no structure container can be had for the
        // dashboard, and then no extra parameters are added.
        if (dashboardObj != null){
            addAdditionalParamsToDashboard( appId, dashboardId, gadgetId, userAppsManager, activate, appConfig, dashboardObj);
        }

        // The column limit comes from the ui.dashboards.maxColumnsNumber property, with 3 passed
        // as the default.
        dashboardObj.put("maxColumnsNumber", Configuration.getInstance().getPropertiesManager().getPropertyAsInt("ui.dashboards.maxColumnsNumber",3));
        return dashboardObj;
    }

    /**
     * Unless the ignoreUserMeta input is true, the user's saved view metadata is fetched and
     * merged in through updateDashboardWithMetaView, whose result replaces the local dashboard
     * reference. The same metadata, possibly null, also goes to toJsonObject in extData. In
     * extData, resolve is set to the opposite of isAdmin.
     */
    public JSONObject getInitialDataWithoutGadgetId(String appId, String dashboardId, UserContext userContext, UserAppsManager userAppsManager, boolean isAdmin, boolean allInfo, AppConfig appConfig, WidgetsView dashboard) {
        DashboardViewMetaData dashViewMetaData = Boolean.parseBoolean(input.getIgnoreUserMeta()) ? null : userAppsManager.getDashboardViewMetaData(dashboardId,false);
        if (dashViewMetaData != null){
            dashboard = UserAppsManagerHelper.updateDashboardWithMetaView(dashboard, dashViewMetaData);
        }


        HashMap<String, Object> extData = new HashMap<String, Object>();
        extData.put("userContext", userContext);
        extData.put("checkMaxEntriesToReturn", true);
        extData.put("appId", appId);
        extData.put("dashboardId", dashboardId);
        extData.put("resolve", !isAdmin);
        extData.put("isAdmin", isAdmin);
        extData.put("dashViewMetaData", dashViewMetaData);
        // Time selection options are added only when the app defines at least one predefined time
        // frame; a null or empty array leaves the key out.
        if (appConfig.getPredefinedTimeFrames() != null && appConfig.getPredefinedTimeFrames().length > 0){
            extData.put("timeSelectionOptions", AppsManager.getInstance().getTranslatedTimeSelectionOptions(appConfig,dashboard));
        }

        return dashboard.toJsonObject( extData, allInfo);
    }

    /**
     * Reduces the dashboard to one gadget. The gadget becomes the only layout of a fresh structure
     * container, and the stored panel structure is copied with every panel dropped except the one
     * whose widgetId equals the gadget id. Returns null when the dashboard or gadget id is null,
     * or when no structure container can be had.
     */
    private JSONObject getInitialDataWithGadgetId(String appId, String dashboardId, String gadgetId, UserContext userContext, boolean isAdmin, boolean allInfo, WidgetsView dashboard) throws CloneNotSupportedException {
        if (dashboard != null && gadgetId != null){
            PortalStructureWidgetsViewContainer containerOld = null;

            PortalStructureWidgetsViewContainer newStructureWidgetsViewContainer = new PortalStructureWidgetsViewContainer();
            // Dashboards still using a column container are converted to a structure container, so
            // the panel structure below can be read in both cases.
            if ( dashboard.getContainer() instanceof PortalStructureWidgetsViewContainer == false){
                containerOld =  AppsManagerDataUpgrade.convertColumnsToStructureContainer((PortalWidgetsViewContainer)dashboard.getContainer());
            }else{
                containerOld = (PortalStructureWidgetsViewContainer) dashboard.getContainer();
            }

            if (containerOld == null){
                return null;
            }

            PortalGadget[] gadgets = dashboard.getAllGadgets();
            if (gadgets != null){
                // Only the first gadget with a matching id is kept; if none matches, the new
                // container gets no layouts.
                for (PortalGadget gadget: gadgets){
                    if (gadget != null && gadgetId.equals(gadget.getId())){
                        PortalWidgetsLayout layout = new PortalWidgetsLayout();
                        layout.addGadget(gadget);
                        PortalWidgetsLayout[] layouts = new PortalWidgetsLayout[]{layout};

                        newStructureWidgetsViewContainer.setLayouts(layouts);
                        break;
                    }
                }

                // JSONObject is a HashMap, so clone is shallow. Replacing panels below changes
                // only the copy, and each panel is cloned again before its row and col change,
                // which leaves the original panels untouched.
                JSONObject structure = (JSONObject) containerOld.getStructure().clone();
                if (structure != null){
                    JSONArray  panelsArr = (JSONArray)structure.get("panels");
                    JSONArray  panelsArrNew = new JSONArray();
                    if (panelsArr != null){
                        for (Object o: panelsArr) {
                            JSONObject panel = (JSONObject) ((JSONObject)o).clone();
                            JSONObject content = (JSONObject)panel.get("content");
                            if (content != null){
                                String widgetId = (String)content.get("widgetId");
                                // Objects.equals tolerates a panel without a widgetId. For gadget
                                // g7 and panels for g3 and g7, only the g7 panel is kept and it
                                // moves to row 0, col 0; with no match the panel list ends up
                                // empty.
                                if (Objects.equals(widgetId, gadgetId)){
                                    panel.put("row", 0);
                                    panel.put("col", 0);
                                    panelsArrNew.add(panel);
                                    break;
                                }
                            }
                        }
                    }

                    structure.put("panels", panelsArrNew);

                    newStructureWidgetsViewContainer.setStructure(structure);
                }


            }


            // The new container is set on a clone, so the dashboard held by the app config keeps
            // its full container.
            dashboard = (WidgetsView) dashboard.clone();
            dashboard.setContainer(newStructureWidgetsViewContainer);


            // This is the same extData as the full view, except that view metadata and time
            // selection options are not passed.
            HashMap<String, Object> extData = new HashMap<String, Object>();
            extData.put("userContext", userContext);
            extData.put("checkMaxEntriesToReturn", true);
            extData.put("appId", appId);
            extData.put("dashboardId", dashboardId);
            extData.put("resolve", !isAdmin);
            extData.put("isAdmin", isAdmin);

            return dashboard.toJsonObject(extData,allInfo);
        }

        return null;

    }

    /**
     * Adds per-request extras to an already built dashboard JSON: the time frame inherited from
     * the app, usage metadata, search context, query prefix, data interval, cache range and deploy
     * progress.
     */
    public void addAdditionalParamsToDashboard(String appId, String dashboardId, String gadgetId, UserAppsManager userAppsManager, boolean activate, AppConfig appConfig, JSONObject dashboardObj) {
        UserAppsManagerHelper.updateJsonTimeFrameWithParent(appConfig, null,dashboardObj);

        // The view count and last-viewed updates are requested before the metadata is read below,
        // so that read comes after the update.
        if (activate){
            DashboardMetaDataUpdateRequest updateRequest = new DashboardMetaDataUpdateRequest(dashboardId);
            updateRequest.setUpdateNumberOfViews(true);
            updateRequest.setUpdateLastViewed(true);

            userAppsManager.updateDashboardMetaData(updateRequest);
        }

        DashboardMetaData dashboardMetaData = userAppsManager.getDashboardMetaData(dashboardId,false);
        if (dashboardMetaData != null){
            JSONObject dashboardMetaDataJsonObject = dashboardMetaData.toJsonObject();
            dashboardObj.put("metaData",dashboardMetaDataJsonObject);
        }


        // Search context, query prefix, interval and cache range are added only when the config
        // exists and has an id.
        String appDeployId = (appConfig != null ? appConfig.getId() : null);
        if (appDeployId != null){
            String searchContext = null;
            // The search context is looked up with a null second argument and the gadget id, which
            // is null or empty for full-dashboard requests.
            searchContext = WidgetsDataHelper.getGadgetSearchContext(appDeployId, null, gadgetId);
            JSONObject searchContextObject = new JSONObject();
            searchContextObject.put("value", searchContext);

            dashboardObj.put("searchContext", searchContextObject);


            JSONObject queryPrefixObject = new JSONObject();
            queryPrefixObject.put("value", "* in ");

            dashboardObj.put("queryPrefix", queryPrefixObject);

            String parentAppDataGenerationInterval = appConfig.getDataGenerationInterval();
            dashboardObj.put("parentAppDataGenerationInterval",parentAppDataGenerationInterval);


            String parentCacheInfoTimeRange = "";
            WidgetDataGlobalCacheInfo appCacheInfo = appConfig.getGlobalCacheInfo();
            // The app's own cache time range takes precedence; without global cache info the
            // system default is used. The stored value is the display text of the range, and a
            // null range leaves the key out.
            if (appCacheInfo == null){
                parentCacheInfoTimeRange = WidgetDataGlobalCacheInfo.getSystemDefaultCacheTimeRange();
            }else{
                parentCacheInfoTimeRange = appCacheInfo.getTimeRange();
            }

            if (parentCacheInfoTimeRange != null){
                parentCacheInfoTimeRange = WidgetDataGlobalCacheInfo.getCacheTimeRangeDisplayText(parentCacheInfoTimeRange);
                dashboardObj.put("parentCacheInfoTimeRange",parentCacheInfoTimeRange);
            }
        }

        // Progress keys appear only while something is unfinished. The dashboard-level
        // processStatus carries percent -1; the app-level appProcessStatus carries 0 for NOT_INIT
        // and otherwise the app's full progress percent, such as 42.5 during a partial deploy.
        AppDeployStatus appStatus = AppsManager.getInstance().getAppDeployStatus(appId);
        if (appStatus != null){
            DashboardDeployStatus dashStatus = appStatus.getDashboard(dashboardId);
            if (dashStatus != null){
                AppDeployStatusType status = dashStatus.getStatus();
                if (status != null && status != AppDeployStatusType.COMPLETED) {
                    JSONObject processStatus = new JSONObject();
                    processStatus.put("status", status.toString());
                    processStatus.put("percent", -1);
                    dashboardObj.put("processStatus", processStatus);
                }
            }

            AppDeployStatusType status = appStatus.getFullStatus();
            if (status != null && status != AppDeployStatusType.COMPLETED){
                double percent = (status == AppDeployStatusType.NOT_INIT) ? 0 : appStatus.getFullProgressPercent();
                JSONObject processStatus = new JSONObject();
                processStatus.put("status", status.toString());
                processStatus.put("percent", percent);
                dashboardObj.put("appProcessStatus", processStatus);
            }
        }
    }

    /**
     * Copies dashboard JSON keys into the output object by name. Absent keys give null, and a key
     * holding another type throws ClassCastException at its cast; parentAppDataGenerationInterval
     * is passed without a cast.
     */
    private void convertJsonToObject(JSONObject dashboardObj, GetDashboardDetailsOutput out) {
        out.setDefaultExportPath( (String) dashboardObj.get("defaultExportPath"));
        out.setScheduled( (Boolean) dashboardObj.get("scheduled"));
        out.setColumns( (JSONArray) dashboardObj.get("columns"));
        out.setGroupId( (String) dashboardObj.get("groupId"));
        out.setTimeSelectionOptions( (JSONObject) dashboardObj.get("timeSelectionOptions"));
        out.setSearchContext( (JSONObject) dashboardObj.get("searchContext"));
        out.setUiInputsDateIsGlobal( (Boolean) dashboardObj.get("uiInputsDateIsGlobal"));
        out.setParentCacheInfoTimeRange( (String) dashboardObj.get("parentCacheInfoTimeRange"));
        out.setScheduledWithApp( (Boolean) dashboardObj.get("scheduledWithApp"));
        out.setTitle( (String) dashboardObj.get("title"));
        out.setMetaData( (JSONObject) dashboardObj.get("metaData"));
        out.setParentAppDataGenerationInterval( dashboardObj.get("parentAppDataGenerationInterval"));
        out.setDataGenerationInterval( (String) dashboardObj.get("dataGenerationInterval"));
        out.setVisibleTo( (String) dashboardObj.get("visibleTo"));
        out.setId( (String) dashboardObj.get("id"));
        out.setActive( (Boolean) dashboardObj.get("active"));
        out.setAddNew( (Boolean) dashboardObj.get("addNew"));
        out.setCacheInfo( (JSONObject) dashboardObj.get("cacheInfo"));
        out.setTimeFrame( (JSONObject) dashboardObj.get("timeFrame"));
        out.setQueryPrefix( (JSONObject) dashboardObj.get("queryPrefix"));
        out.setExportInfo( (JSONObject) dashboardObj.get("exportInfo"));
        out.setUiInputs( (JSONObject) dashboardObj.get("uiInputs"));
    }
}
