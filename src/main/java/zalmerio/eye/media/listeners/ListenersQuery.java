package zalmerio.eye.media.listeners;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

///an object used to carry data when fetching an available list of listeners
public class ListenersQuery {

	// listener type
	protected String type;
	
	// an instance of the account for the given type
	protected Account account;
	
	// other extra data, if any
	protected HashMap<String, Object> extraData = new HashMap<>();
	
	// site and http request where it's coming from
	protected UserContext userContext;
	/**
	 * Request the query came from, if any.
	 */
	protected HttpServletRequest httpRequest;
	
	//UI
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
	
	public HashMap<String, Object> getExtraData() {
		// Returns the live map, not a copy. After setExtraData(null), addExtraData and
		// getExtraData(key) throw NullPointerException.
		return extraData;
	}
	
	public Object getExtraData(String key){
		return extraData.get(key);
	}
	
	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}
	
	public void addExtraData(String key, Object value){
		extraData.put(key, value);
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
	
	
}
