package com.zalmerio.plugins.common.interfaces.security.interfaces;

import javax.security.auth.callback.CallbackHandler;

/**
 * What a security plug-in gets to validate a login: the callback handler that gives the user's
 * name, password and web request.
 */
public class XPLGValidationRequest {
	private CallbackHandler callbackHandler;

	public XPLGValidationRequest() {
	}

	public XPLGValidationRequest(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	public CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	public void setCallbackHandler(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}
}
