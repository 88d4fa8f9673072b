/*
 * Holds the data returned when listing app actions: a last-update time, the actions as a JSON
 * array and a flag for whether the apps list was updated. Plain accessors set and read each field
 * unchanged.
 */
package zalmerio.middleware.bl.applications.exportDashboard.pojo.output;

import org.json.simple.JSONArray;

public class GetAppsActionsListOutput {

    Long lastUpdateTime;
    JSONArray appsActionsList;
    /**
     * A Boolean wrapper, so it stays null until set, and a caller that unboxes it unchecked gets a
     * NullPointerException.
     */
    Boolean updatedAppsList;

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public JSONArray getAppsActionsList() {
        return appsActionsList;
    }

    public void setAppsActionsList(JSONArray appsActionsList) {
        this.appsActionsList = appsActionsList;
    }

    public Boolean getUpdatedAppsList() {
        return updatedAppsList;
    }

    public void setUpdatedAppsList(Boolean updatedAppsList) {
        this.updatedAppsList = updatedAppsList;
    }
}
