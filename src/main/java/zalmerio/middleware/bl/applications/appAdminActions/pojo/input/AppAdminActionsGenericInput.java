/*
 * Collects the string parameters of an admin action in one mutable bean: actionType sits beside
 * app, deployment, template, dashboard and data-source identifiers, plus name, search and
 * visibility values. Each field has a plain getter and setter that store and return the value as
 * given, with no checks, so any field not set stays null. The fields are protected, so subclasses
 * can read them without the accessors.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

public class AppAdminActionsGenericInput {

	protected String actionType;
	
	protected String appDeployId;

	protected String appId;

	protected String appTemplateId;
	
	protected String dashboardId;
	
	protected String dataSource;

	/**
	 * Kept apart from dashboardId; it is read and written only through getGetDashboardId and
	 * setGetDashboardId, and under bean naming its property name is getDashboardId.
	 */
	protected String getDashboardId;

	/**
	 * isCurrentUser and isDefault are text here, unlike the Boolean fields of
	 * SaveDashboardAsHomePageInput, so turning them into flags is left to the code that reads
	 * them; a null or unexpected string is stored unchanged.
	 */
	protected String isCurrentUser;

	protected String isDefault;
	
	protected String name;
	
	protected String refId;
	
	protected String searchQuery;
	
	protected String sourceId;
	
	protected String targetAppDeployId;
	
	protected String visibleTo;
	
	protected String overrideDataSources;
	
	protected String sourcesQuery;
	

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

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
	
	public String getAppTemplateId() {
		return appTemplateId;
	}
	
	public void setAppTemplateId(String appTemplateId) {
		this.appTemplateId = appTemplateId;
	}

	/**
	 * Returns the dashboardId field, not the getDashboardId field, despite the matching name.
	 */
	public String getDashboardId() {
		return dashboardId;
	}
	
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	
	public String getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * The doubled prefix comes from applying bean naming to the getDashboardId field.
	 */
	public String getGetDashboardId() {
		return getDashboardId;
	}

	public void setGetDashboardId(String getDashboardId) {
		this.getDashboardId = getDashboardId;
	}

	public String getIsCurrentUser() {
		return isCurrentUser;
	}
	
	public void setIsCurrentUser(String isCurrentUser) {
		this.isCurrentUser = isCurrentUser;
	}
	
	public String getIsDefault() {
		return isDefault;
	}
	
	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRefId() {
		return refId;
	}
	
	public void setRefId(String refId) {
		this.refId = refId;
	}
	
	public String getSearchQuery() {
		return searchQuery;
	}
	
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	public String getSourceId() {
		return sourceId;
	}
	
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetAppDeployId() {
		return targetAppDeployId;
	}
	
	public void setTargetAppDeployId(String targetAppDeployId) {
		this.targetAppDeployId = targetAppDeployId;
	}
	
	public String getVisibleTo() {
		return visibleTo;
	}
	
	public void setVisibleTo(String visibleTo) {
		this.visibleTo = visibleTo;
	}
	
	public String getOverrideDataSources() {
		return overrideDataSources;
	}

	public void setOverrideDataSources(String overrideDataSources) {
		this.overrideDataSources = overrideDataSources;
	}
	
	public String getSourcesQuery() {
		return sourcesQuery;
	}

	public void setSourcesQuery(String sourcesQuery) {
		this.sourcesQuery = sourcesQuery;
	}

}
