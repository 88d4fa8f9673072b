/*
 * Input holding an app id and whether to include search; includeSearch defaults to true while
 * appId starts as null.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input;

public class GetDashboardListForAppInput {
	private boolean includeSearch = true;
	private String appId = null;

	public boolean isIncludeSearch() {
		return includeSearch;
	}

	public void setIncludeSearch(boolean includeSearch) {
		this.includeSearch = includeSearch;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
