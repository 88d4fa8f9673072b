/*
 * Carries the inputs of one cloud query: a type, the cloud application and account, the user
 * context and HTTP request, and a map of extra values keyed by name.
 */
package zalmerio.eye.media.cloud;

import com.zalmerio.cloud.common.CloudApplication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

public class CloudQuery {
	protected String type;
	protected CloudApplication application;
	protected Account account;
	protected HashMap<String, Object> extraData;
	protected UserContext userContext;
	protected HttpServletRequest httpRequest;

	public CloudQuery() {
		// Starts with an empty map so that addExtraData and getExtraData(key) work without any
		// setup.
		this.extraData = new HashMap<String, Object>();
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CloudApplication getApplication() {
		return this.application;
	}

	public void setApplication(CloudApplication application) {
		this.application = application;
	}

	public Account getAccount() {
		return this.account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Returns the live map, so changes made by the caller show up in the query.
	 */
	public HashMap<String, Object> getExtraData() {
		return this.extraData;
	}

	public Object getExtraData(String key) {
		return this.extraData.get(key);
	}

	/**
	 * Replaces the map itself; passing null makes the keyed accessors throw NullPointerException.
	 */
	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}

	public void addExtraData(String key, Object value) {
		this.extraData.put(key, value);
	}

	public UserContext getUserContext() {
		return this.userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public HttpServletRequest getHttpRequest() {
		return this.httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
}
