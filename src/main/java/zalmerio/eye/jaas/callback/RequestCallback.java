/*
 * JAAS callback that a handler fills with the current HTTP servlet request and an optional
 * login-info holder, so the code reading it can use both during authentication.
 */
package zalmerio.eye.jaas.callback;

import jakarta.servlet.http.HttpServletRequest;

import javax.security.auth.callback.Callback;

public class RequestCallback implements Callback {
	protected HttpServletRequest request;
	protected LoginInfoRequest loginInfo = null;
	public HttpServletRequest getRequest() {
		return request;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	public LoginInfoRequest getLoginInfo() {
		return loginInfo;
	}
	public void setLoginInfo(LoginInfoRequest loginInfo) {
		this.loginInfo = loginInfo;
	}

	

}
