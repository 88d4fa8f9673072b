/*
 * Carries a dashboard id and two flags, isCurrentUser and isDefault, with plain accessors.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

public class SaveDashboardAsHomePageInput {

	protected String dashboardId;
	
	/**
	 * Boolean wrappers let each flag be null when not supplied; unboxing a null one into a boolean
	 * throws NullPointerException.
	 */
	protected Boolean isCurrentUser;
	
	protected Boolean isDefault;
	

	public String getDashboardId() {
		return dashboardId;
	}
	
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	
	public Boolean getIsCurrentUser() {
		return isCurrentUser;
	}
	
	public void setIsCurrentUser(Boolean isCurrentUser) {
		this.isCurrentUser = isCurrentUser;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}
	
	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	
}
