/*
 * Holds a list of app actions as a JSON array, along with a last update time and an
 * updatedAppsList flag. Each field is a boxed or object type, so any of them may be null when it
 * was never set.
 */
package zalmerio.middleware.bl.applications.getData.pojo.output;

import org.json.simple.JSONArray;

public class GetAppsActionsListOutput {
	Long lastUpdateTime;
	JSONArray appsActionsList;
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
