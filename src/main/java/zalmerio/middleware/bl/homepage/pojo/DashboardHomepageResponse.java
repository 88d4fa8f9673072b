/*
 * Plain holder pairing an app id and a dashboard id with a flag saying whether that dashboard is
 * the home page.
 */
package zalmerio.middleware.bl.homepage.pojo;

public class DashboardHomepageResponse {
    String appId;
    String dashboardId;
    boolean isHomePage;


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

    public boolean isHomePage() {
        return isHomePage;
    }

    /**
     * Writes the isHomePage field, pairing with isHomePage() as a boolean property.
     */
    public void setHomePage(boolean homePage) {
        isHomePage = homePage;
    }



}
