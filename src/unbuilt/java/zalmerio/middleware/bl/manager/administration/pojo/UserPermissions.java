/*
 * Holds six independent boolean permission flags, each with a plain getter and setter. Under
 * NON_DEFAULT, Jackson leaves out the flags still at false, so serialized JSON lists only the
 * permissions that were granted.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class UserPermissions {
	/**
	 * Getters drop the is prefix, e.g. isPermitAddLog() gives the bean property permitAddLog.
	 */
	private boolean isPermitAddLog;
	private boolean isPermitSystemStatus;
	/**
	 * Getters for the three has-prefixed flags put is in front, e.g.
	 * isHasEditDashboardPermission(), so their bean property names keep the has prefix, such as
	 * hasEditDashboardPermission.
	 */
	private boolean hasEditDashboardPermission;
	private boolean hasExportDashboardPermission;
	private boolean hasViewDashboardPermission;
	private boolean isPermitAddMonitor;

	public boolean isPermitAddMonitor() {
		return isPermitAddMonitor;
	}

	/**
	 * The parameter name differs from the field name, so the this qualifier is not needed here to
	 * tell them apart, unlike the other setters.
	 */
	public void setPermitAddMonitor(boolean permitAddMonitor) {
		this.isPermitAddMonitor = permitAddMonitor;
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
}
