/*
 * Returns the app and dashboard ids as a pair; the no-argument constructor leaves both null for
 * callers that fill them through the setters.
 */
package zalmerio.middleware.bl.search.pojo.forms;

public class SaveGadgetResp {
    private String appId;
    private String dashboardId;
    
    public SaveGadgetResp() {}
    
    public SaveGadgetResp(String appId, String dashboardId) {
        this.appId = appId;
        this.dashboardId = dashboardId;
    }
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public String getDashboardId() {
        return dashboardId;
    }
    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }
}
