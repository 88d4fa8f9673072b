/*
 * Reports whether a dashboard name exists, together with a dashboard id; both start null and are
 * filled only through the setters.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.output;

public class IsDashboardNameExistsOutput {
	
    private Boolean exists;
    
    private String dashboardId;
    
	public Boolean getExists() {
		return exists;
	}
	
	public void setExists(Boolean exists) {
		this.exists = exists;
	}
	
	public String getDashboardId() {
		return dashboardId;
	}
	
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	

}
