package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

/**
 * The answer of a security plug-in: its state, who the user is (principal, user info, groups),
 * the HTTP response to send back to the browser where the plug-in has one, and an error message.
 */
public class XPLGValidationResponse {
	private XPLGValidatorState state;
	private XPLGPrincipal principal;
	private XPLGUserInfo userInfo;
	private XPLGUserContext userContext;
	private ZalmeRioHttpResponse clientResponse;
	private String errorMessage;

	public XPLGValidationResponse() {
	}

	public XPLGValidationResponse(XPLGValidatorState state) {
		this.state = state;
	}

	public XPLGValidatorState getState() {
		return state;
	}

	public void setState(XPLGValidatorState state) {
		this.state = state;
	}

	public XPLGPrincipal getPrincipal() {
		return principal;
	}

	public void setPrincipal(XPLGPrincipal principal) {
		this.principal = principal;
	}

	public XPLGUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(XPLGUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public XPLGUserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(XPLGUserContext userContext) {
		this.userContext = userContext;
	}

	public ZalmeRioHttpResponse getClientResponse() {
		return clientResponse;
	}

	public void setClientResponse(ZalmeRioHttpResponse clientResponse) {
		this.clientResponse = clientResponse;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
