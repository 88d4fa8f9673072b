/*
 * Holds the data returned when one app's details are fetched: a last-update time as a Long, the
 * app as a JSON object and a parent cache time-range string. Its accessors store and return the
 * fields unchanged, with no validation.
 */
package zalmerio.middleware.bl.applications.exportDashboard.pojo.output;

import org.json.simple.JSONObject;

public class GetAppDetailsOutput {

    Long lastUpdateTime;
    JSONObject app;
    String parentCacheInfoTimeRange;


    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Returns the stored JSONObject itself rather than a copy, so a caller's edits to it are seen
     * by every later reader of this output.
     */
    public JSONObject getApp() {
        return app;
    }

    public void setApp(JSONObject app) {
        this.app = app;
    }

    public String getParentCacheInfoTimeRange() {
        return parentCacheInfoTimeRange;
    }

    public void setParentCacheInfoTimeRange(String parentCacheInfoTimeRange) {
        this.parentCacheInfoTimeRange = parentCacheInfoTimeRange;
    }
}
