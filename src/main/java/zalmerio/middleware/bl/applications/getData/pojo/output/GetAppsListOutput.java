/*
 * Holds a list of apps as a JSON array, together with a last update time, an updatedAppsList flag
 * and a dark theme state. All fields are boxed or object types and start out null, so a caller
 * that unboxes the Boolean flags must check for null first.
 */
package zalmerio.middleware.bl.applications.getData.pojo.output;

import org.json.simple.JSONArray;

public class GetAppsListOutput {
	Long lastUpdateTime;
	JSONArray appsList;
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
