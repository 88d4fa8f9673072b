/*
 * Holds the data returned when listing apps: a last-update time, the apps as a JSON array, an
 * apps-list-updated flag and a dark-theme state. Each field is set and read through plain
 * accessors, with no checks or defaults.
 */
package zalmerio.middleware.bl.applications.exportDashboard.pojo.output;

import org.json.simple.JSONArray;

public class GetAppsListOutput {
    Long lastUpdateTime;
    JSONArray appsList;
    /**
     * The two flags are Boolean wrappers, so either may be null as well as true or false, and
     * callers must allow for the null case.
     */
    Boolean updatedAppsList;
    Boolean darkThemeState;

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public JSONArray getAppsList() {
        return appsList;
    }

    public void setAppsList(JSONArray appsList) {
        this.appsList = appsList;
    }

    public Boolean getUpdatedAppsList() {
        return updatedAppsList;
    }
    public void setUpdatedAppsList(Boolean updatedAppsList) {
        this.updatedAppsList = updatedAppsList;
    }

    public Boolean getDarkThemeState() {
        return darkThemeState;
    }

    public void setDarkThemeState(Boolean darkThemeState) {
        this.darkThemeState = darkThemeState;
    }
}
