/*
 * Holds a deployment id, a dashboard id and the dashboard itself, all as strings with plain
 * accessors.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

public class DashboardMetadataInput {
	protected String appDeployId;
	
	protected String dashboardId;

	/**
	 * The dashboard is kept as one unparsed string, unlike the ObjectNode trees in
	 * LayoutInputObject.
	 */
	protected String dashboardObj;
	
	
	
	public String getAppDeployId() {
		return appDeployId;
	}

	public void setAppDeployId(String appDeployId) {
		this.appDeployId = appDeployId;
	}

	public String getDashboardId() {
		return dashboardId;
	}
	
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	
	public String getDashboardObj() {
		return dashboardObj;
	}
	
	public void setDashboardObj(String dashboardObj) {
		this.dashboardObj = dashboardObj;
	}
	
	
}
