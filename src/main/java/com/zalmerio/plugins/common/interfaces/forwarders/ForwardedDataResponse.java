package com.zalmerio.plugins.common.interfaces.forwarders;

/**
 * The answer of a forwarder to one message: whether it was sent, and why not.
 */
public class ForwardedDataResponse {
	protected boolean statusOk = false;
	protected String errorMessage = null;

	public static ForwardedDataResponse ok() {
		ForwardedDataResponse response = new ForwardedDataResponse();
		response.setStatusOk();
		return response;
	}

	public static ForwardedDataResponse error(String errorMessage) {
		ForwardedDataResponse response = new ForwardedDataResponse();
		response.setError(errorMessage);
		return response;
	}

	public boolean isStatusOk() {
		return statusOk;
	}

	public void setStatusOk() {
		this.statusOk = true;
		this.errorMessage = null;
	}

	public void setStatusOk(boolean statusOk) {
		this.statusOk = statusOk;
	}

	public void setError(String errorMessage) {
		this.statusOk = false;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
