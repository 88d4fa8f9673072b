package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

/**
 * Settings common to the header based SSO types (Siteminder, WebSeal): the request header and
 * cookie that carry the user, the protected URLs and how groups are read from the request.
 */
public class SSOConf implements Serializable {
	private static final long serialVersionUID = 3316049628187342470L;
	private String userHeaderKey;
	private String clientCookieName;
	private String protectedUrls;
	private String groupHeaderKey;
	private String groupIdPattern;
	private String userHttpRequestKey;

	public String getUserHeaderKey() {
		return userHeaderKey;
	}

	public void setUserHeaderKey(String userHeaderKey) {
		this.userHeaderKey = userHeaderKey;
	}

	public String getClientCookieName() {
		return clientCookieName;
	}

	public void setClientCookieName(String clientCookieName) {
		this.clientCookieName = clientCookieName;
	}

	public String getProtectedUrls() {
		return protectedUrls;
	}

	public void setProtectedUrls(String protectedUrls) {
		this.protectedUrls = protectedUrls;
	}

	public String getGroupHeaderKey() {
		return groupHeaderKey;
	}

	public void setGroupHeaderKey(String groupHeaderKey) {
		this.groupHeaderKey = groupHeaderKey;
	}

	public String getGroupIdPattern() {
		return groupIdPattern;
	}

	public void setGroupIdPattern(String groupIdPattern) {
		this.groupIdPattern = groupIdPattern;
	}

	public String getUserHttpRequestKey() {
		return userHttpRequestKey;
	}

	public void setUserHttpRequestKey(String userHttpRequestKey) {
		this.userHttpRequestKey = userHttpRequestKey;
	}
}
