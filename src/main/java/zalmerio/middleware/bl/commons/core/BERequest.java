package zalmerio.middleware.bl.commons.core;

import java.util.List;

import zalmerio.middleware.bl.commons.UserData;

/**
 * What a REST resource hands to a BEExecuter: the calling user's data, the name of the REST call
 * (used as the audit context), the action permissions the call needs (null when none are
 * checked) and the subscriber id sent in the "subscriberId" header, if any.
 */
public class BERequest {

	protected UserData userData = null;

	protected String restName = null;

	protected List<String> actionPermission = null;

	protected String subscriberId = null;

	public BERequest() {
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public String getRestName() {
		return restName;
	}

	public void setRestName(String restName) {
		this.restName = restName;
	}

	public List<String> getActionPermission() {
		return actionPermission;
	}

	public void setActionPermission(List<String> actionPermission) {
		this.actionPermission = actionPermission;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
}
