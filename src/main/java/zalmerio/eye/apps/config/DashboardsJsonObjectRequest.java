/*
 * Mutable holder of inputs for building JSON for a set of dashboards: the user apps manager, the
 * app config and two flags. It has only getters and setters and is passed along as one argument.
 */
package zalmerio.eye.apps.config;

import zalmerio.eye.apps.manager.UserAppsManager;

public class DashboardsJsonObjectRequest{
    private UserAppsManager userAppsManager;
    private AppConfig appConfig;
    /**
     * Both flags start false, so extra data is only requested when a caller sets them explicitly.
     */
    private boolean allInfo = false;
    private boolean appLevelDataOnly = false;


    public UserAppsManager getUserAppsManager() {
        return userAppsManager;
    }
    public void setUserAppsManager(UserAppsManager userAppsManager) {
        this.userAppsManager = userAppsManager;
    }
    public AppConfig getAppConfig() {
        return appConfig;
    }
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
    public boolean isAllInfo() {
        return allInfo;
    }
    public void setAllInfo(boolean allInfo) {
        this.allInfo = allInfo;
    }
    public boolean isAppLevelDataOnly() {
        return appLevelDataOnly;
    }
    public void setAppLevelDataOnly(boolean appLevelDataOnly) {
        this.appLevelDataOnly = appLevelDataOnly;
    }
}
