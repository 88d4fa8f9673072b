/*
 * Input for creating a portal gadget, held in package-private fields with getters and setters.
 * SaveGadgetBEExecuter requires appId, dashboardId and gadgetType and passes the whole object to
 * UserAppsManagerHelper.createPortalGadget. It then uses appId, dashboardId and gadgetId when
 * adding the built gadget to the dashboard. Every field starts as null, including
 * containerGadgetId, which has no initializer but gets Java's default.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input;

import zalmerio.eye.site.UserContext;

public class PortalGadgetAdminInput {
	
	String gadgetType = null;
	/**
	 * Passed as the last argument to addNewGadget; it is not in the mandatory list, so it may
	 * still be null there.
	 */
	String gadgetId = null;
	String containerGadgetId;
	String dashboardId = null;
	String appId = null;
	String userPrefs = null;
	String uiPrefs = null;
	String chartId = null;
	String titleImageName = null;
	String editTitleImagePath = null;
    UserContext userContext = null;
	String uiPrefsJSON = null;
	String sizeLimitations = null;

	


	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public String getContainerGadgetId() {
		return containerGadgetId;
	}

	public void setContainerGadgetId(String containerGadgetId) {
		this.containerGadgetId = containerGadgetId;
	}

	public String getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserPrefs() {
		return userPrefs;
	}

	public void setUserPrefs(String userPrefs) {
		this.userPrefs = userPrefs;
	}

	public String getUiPrefs() {
		return uiPrefs;
	}

	public void setUiPrefs(String uiPrefs) {
		this.uiPrefs = uiPrefs;
	}

	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	public String getTitleImageName() {
		return titleImageName;
	}

	public void setTitleImageName(String titleImageName) {
		this.titleImageName = titleImageName;
	}

	public String getEditTitleImagePath() {
		return editTitleImagePath;
	}

	public void setEditTitleImagePath(String editTitleImagePath) {
		this.editTitleImagePath = editTitleImagePath;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

    public String getUiPrefsJSON() {
        return uiPrefsJSON;
    }

    public void setUiPrefsJSON(String uiPrefsJSON) {
        this.uiPrefsJSON = uiPrefsJSON;
    }

	public String getSizeLimitations() {
		return sizeLimitations;
	}

	public void setSizeLimitations(String sizeLimitations) {
		this.sizeLimitations = sizeLimitations;
	}


}
