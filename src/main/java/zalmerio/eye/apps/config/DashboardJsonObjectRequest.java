/*
 * Mutable bundle of inputs for building a dashboard's JSON: the user apps manager, the dashboard
 * view, its metadata, the app config and three flags. It holds no logic; a caller fills it through
 * the setters and hands it on as a single argument.
 */
package zalmerio.eye.apps.config;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class DashboardJsonObjectRequest{
    private UserAppsManager userAppsManager;
    private WidgetsView dashboard;
    private DashboardMetaData dashboardMetaData;
    /**
     * active, adminAction and appLevelDataOnly all start false, so a flag the caller never sets
     * reads as off.
     */
    private boolean active = false;
    /**
     * Starts null like the other references, so a consumer must cope with a request that never had
     * an app config set.
     */
    private AppConfig appConfig = null;
    private boolean adminAction = false;
    private boolean appLevelDataOnly = false;

    /**
     * @return the userAppsManager
     */
    public UserAppsManager getUserAppsManager() {
        return userAppsManager;
    }
    /**
     * @param userAppsManager the userAppsManager to set
     */
    public void setUserAppsManager(UserAppsManager userAppsManager) {
        this.userAppsManager = userAppsManager;
    }
    /**
     * @return the dashboard
     */
    public WidgetsView getDashboard() {
        return dashboard;
    }
    /**
     * @param dashboard the dashboard to set
     */
    public void setDashboard(WidgetsView dashboard) {
        this.dashboard = dashboard;
    }
    public DashboardMetaData getDashboardMetaData() {
        return dashboardMetaData;
    }
    public void setDashboardMetaData(DashboardMetaData dashboardMetaData) {
        this.dashboardMetaData = dashboardMetaData;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public AppConfig getAppConfig() {
        return appConfig;
    }
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
    public boolean isAdminAction() {
        return adminAction;
    }
    public void setAdminAction(boolean adminAction) {
        this.adminAction = adminAction;
    }
    public boolean isAppLevelDataOnly() {
        return appLevelDataOnly;
    }
    public void setAppLevelDataOnly(boolean appLevelDataOnly) {
        this.appLevelDataOnly = appLevelDataOnly;
    }
}
