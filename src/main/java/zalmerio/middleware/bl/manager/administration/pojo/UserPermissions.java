/*
 * Holds a user's boolean permission flags for JSON output, each with an is-style getter and a
 * setter that touch only their own field. The class-level NON_DEFAULT rule compares against a
 * default instance, where every flag is false. So only granted (true) permissions are serialized,
 * and an object with none granted becomes an empty JSON object.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class UserPermissions {
	
	private boolean isPermitAddLog;
	private boolean isPermitSystemStatus;
	private boolean hasEditDashboardPermission;
	private boolean hasExportDashboardPermission;
	private boolean hasViewDashboardPermission;
	private boolean isPermitAddMonitor;
	private boolean isPermitSavedSearch;



	public boolean isPermitAddMonitor() {
		return isPermitAddMonitor;
	}

	public void setPermitAddMonitor(boolean isPermitAddMonitor) {
		this.isPermitAddMonitor = isPermitAddMonitor;
	}
	
	public boolean isPermitAddLog() {
		return isPermitAddLog;
	}

	public void setPermitAddLog(boolean isPermitAddLog) {
		this.isPermitAddLog = isPermitAddLog;
	}
	
	public boolean isPermitSystemStatus() {
		return isPermitSystemStatus;
	}

	public void setPermitSystemStatus(boolean isPermitSystemStatus) {
		this.isPermitSystemStatus = isPermitSystemStatus;
	}
	
	/**
	 * Jackson strips the is prefix, so this yields "hasEditDashboardPermission", and the permit
	 * getters yield names like "permitAddLog".
	 */
	public boolean isHasEditDashboardPermission() {
		return hasEditDashboardPermission;
	}

	public void setHasEditDashboardPermission(boolean hasEditDashboardPermission) {
		this.hasEditDashboardPermission = hasEditDashboardPermission;
	}
	
	public boolean isHasExportDashboardPermission() {
		return hasExportDashboardPermission;
	}

	public void setHasExportDashboardPermission(boolean hasExportDashboardPermission) {
		this.hasExportDashboardPermission = hasExportDashboardPermission;
	}
	
	public boolean isHasViewDashboardPermission() {
		return hasViewDashboardPermission;
	}

	public void setHasViewDashboardPermission(boolean hasViewDashboardPermission) {
		this.hasViewDashboardPermission = hasViewDashboardPermission;
	}

	public boolean isPermitSavedSearch() { return isPermitSavedSearch; }

	/**
	 * The parameter lacks the is prefix but assigns the same field, and the JSON name is
	 * "permitSavedSearch".
	 */
	public void setPermitSavedSearch(boolean permitSavedSearch) {
		isPermitSavedSearch = permitSavedSearch;
	}
}
