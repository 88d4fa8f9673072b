/*
 * Web variant of the credential handler that also holds the servlet request alongside the username
 * and password. A login module reaches the request only through RequestCallback, and unknown
 * callback types are still rejected by the superclass.
 */
package zalmerio.eye.jaas.callback;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WebCallbackHandler extends SimpleCallbackHandler  {
	
	protected HttpServletRequest request;
	
	public WebCallbackHandler(String username, String password, HttpServletRequest request) {
		super(username, password);
		
		this.request = request;
	}
	
	/**
	 * Supplies the HTTP request to a request callback; other
	 * callbacks are handled by the superclass.
	 */
	@Override
	protected void handleCallback(Callback callback) throws IOException, UnsupportedCallbackException {
		if (callback instanceof RequestCallback) {
			RequestCallback rc = (RequestCallback) callback;
			rc.setRequest(request);
		} else {
			super.handleCallback(callback);
		}
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
}
