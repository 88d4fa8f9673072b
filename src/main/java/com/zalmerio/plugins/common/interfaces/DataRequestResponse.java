package com.zalmerio.plugins.common.interfaces;

/**
 * The answer of a plug-in part to a data request: whether it succeeded, its result, and the error
 * message when it failed.
 */
public class DataRequestResponse {
	private boolean status;
	private Object result;
	private String errorMessage;

	public DataRequestResponse() {
	}

	public static DataRequestResponse ok(Object result) {
		DataRequestResponse response = new DataRequestResponse();
		response.setStatus(true);
		response.setResult(result);
		return response;
	}

	public static DataRequestResponse error(String errorMessage) {
		DataRequestResponse response = new DataRequestResponse();
		response.setStatus(false);
		response.setErrorMessage(errorMessage);
		return response;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * Whether the response carries a result.
	 */
	public boolean isContainBody() {
		return result != null;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
