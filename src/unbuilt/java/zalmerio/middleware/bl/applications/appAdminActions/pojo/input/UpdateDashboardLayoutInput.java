/*
 * Carries a deployment id, a dashboard id and a LayoutInputObject holding the new layout as JSON
 * trees; the layout is stored by reference, so later edits to it show here.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

public class UpdateDashboardLayoutInput {

	protected String appDeployId;
	
	protected String dashboardId;

	protected LayoutInputObject layout;
	
	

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
	
	public LayoutInputObject getLayout() {
		return layout;
	}
	
	public void setLayout(LayoutInputObject layout) {
		this.layout = layout;
	}

	
}
