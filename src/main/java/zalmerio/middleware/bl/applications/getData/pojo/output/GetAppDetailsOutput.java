/*
 * Holds the result of fetching one app's details: the app as a JSON object, a last update time as
 * a Long, and a parent cache time range string. Getters return the stored references, so no copies
 * are made.
 */
package zalmerio.middleware.bl.applications.getData.pojo.output;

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
