package zalmerio.eye.site;

/**
 * Request to update a user context on the background,
 * run by {@link UserContextUpdater}.
 */
public class UserContextUpdateRequest {

	/**
	 * The user context to update.
	 */
	protected UserContext userContext;

	/**
	 * Whether the saved searches cache of the user context should be updated.
	 */
	protected boolean updateSavedSearchesCache = false;

	/**
	 * Constructor.
	 * 
	 * @param userContext the user context to update.
	 */
	public UserContextUpdateRequest(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isUpdateSavedSearchesCache() {
		return updateSavedSearchesCache;
	}

	public void setUpdateSavedSearchesCache(boolean updateSavedSearchesCache) {
		this.updateSavedSearchesCache = updateSavedSearchesCache;
	}
}
