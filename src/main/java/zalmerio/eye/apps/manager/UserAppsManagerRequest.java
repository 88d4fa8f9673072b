package zalmerio.eye.apps.manager;

import zalmerio.eye.site.UserContext;

/**
 * Request to create a UserAppsManager: the user context the manager is built for.
 */
public class UserAppsManagerRequest {

	protected UserContext userContext;

	public UserAppsManagerRequest() {
	}

	public UserAppsManagerRequest(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
}
