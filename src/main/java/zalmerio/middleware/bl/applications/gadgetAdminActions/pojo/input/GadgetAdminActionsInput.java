/*
 * Request input shared by the reorder and save-as-predefined gadget admin executers, held as plain
 * string fields with getters and setters. The reorder executer reads appId, dashboardId, gadgetId
 * and innerGadgetIds. The predefined executer requires appDeployId, dashboardId and gadgetId and
 * passes the whole object on to its helper.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input;

public class GadgetAdminActionsInput {
	
	protected String appDeployId;
	protected String appId;
	protected String dashboardId;
	protected String gadgetId;
	protected String predefinedName;
	protected String predefinedFilter;
	protected String overrideGadget;
	/**
	 * Comma-separated inner gadget ids in the desired order; each may carry a "gadget_" prefix,
	 * which the reorder executer strips.
	 */
	protected String innerGadgetIds;
	



	public String getAppDeployId() {
		return appDeployId;
	}
	public void setAppDeployId(String appDeployId) {
		this.appDeployId = appDeployId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getDashboardId() {
		return dashboardId;
	}
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	public String getGadgetId() {
		return gadgetId;
	}
	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}
	public String getPredefinedName() {
		return predefinedName;
	}
	public void setPredefinedName(String predefinedName) {
		this.predefinedName = predefinedName;
	}
	public String getPredefinedFilter() {
		return predefinedFilter;
	}
	public void setPredefinedFilter(String predefinedFilter) {
		this.predefinedFilter = predefinedFilter;
	}
	public String getOverrideGadget() {
		return overrideGadget;
	}
	public void setOverrideGadget(String overrideGadget) {
		this.overrideGadget = overrideGadget;
	}
	public String getInnerGadgetIds() {
		return innerGadgetIds;
	}
	public void setInnerGadgetIds(String innerGadgetIds) {
		this.innerGadgetIds = innerGadgetIds;
	}
}
