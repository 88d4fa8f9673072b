/*
 * Callback handler that adds web context to the username and password handling of its parent. The
 * HTTP request and an optional login-info holder are fixed at construction. Both are copied into
 * any RequestCallback it handles, and every other callback goes to the parent's handling.
 */
package zalmerio.eye.jaas.callback;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WebCallbackHandler extends SimpleCallbackHandler {

	protected HttpServletRequest request;
	protected LoginInfoRequest loginInfo = null;

	/**
	 * The login-info stays null here, so a RequestCallback handled by this instance receives a
	 * null login-info.
	 */
	public WebCallbackHandler(String username, String password, HttpServletRequest request) {
		super(username, password);
		this.request = request;

	}

	public WebCallbackHandler(String username, String password, HttpServletRequest request, LoginInfoRequest loginInfo) {
		super(username, password);
		this.request = request;
		this.loginInfo = loginInfo;
	}

	/**
	 * The instanceof test also matches subclasses of RequestCallback. Any other callback is passed
	 * to the parent, and its result or exception propagates unchanged.
	 */
	protected void handleCallback(Callback callback) throws IOException, UnsupportedCallbackException {
		if (callback instanceof RequestCallback) {
			RequestCallback rc = (RequestCallback) callback;
			rc.setRequest(request);
			rc.setLoginInfo(loginInfo);
		}else 
			super.handleCallback(callback);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public LoginInfoRequest getLoginInfo() {
		return loginInfo;
	}
}
