package zalmerio.eye.reports.health.ui;

import zalmerio.eye.site.UserContext;

/**
 * Query for HealthViewModelHelper.getObjectModel: the object (type and id) whose
 * health view model is built, the time range and the display options.
 */
public class HealthViewModelHelperQuery 
{
	protected String objectType;
	protected String objectId;
	protected long startTime;
	protected long endTime;
	protected UserContext userContext;
	protected boolean showMetrics = false;
	protected boolean checkMissingExecutions = true;
	/**
	 * whether the model is filtered by the object (activateFilterBy)
	 */
	protected boolean filterBy = true;

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isShowMetrics() {
		return showMetrics;
	}

	public void setShowMetrics(boolean showMetrics) {
		this.showMetrics = showMetrics;
	}

	public boolean isCheckMissingExecutions() {
		return checkMissingExecutions;
	}

	public void setCheckMissingExecutions(boolean checkMissingExecutions) {
		this.checkMissingExecutions = checkMissingExecutions;
	}

	public boolean isFilterBy() {
		return filterBy;
	}

	public void setFilterBy(boolean filterBy) {
		this.filterBy = filterBy;
	}
}
