package com.zalmerio.plugins.common.interfaces.forwarders;

/**
 * The answer of a forwarder to postSend, after a message was sent.
 */
public class ForwardPostSendResponse {
	protected boolean OK = true;
	protected String errorMessage = null;

	public ForwardPostSendResponse() {
	}

	public ForwardPostSendResponse(boolean OK) {
		this.OK = OK;
	}

	public boolean isOK() {
		return OK;
	}

	public void setOK(boolean OK) {
		this.OK = OK;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.OK = false;
		this.errorMessage = errorMessage;
	}
}
