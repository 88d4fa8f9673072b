package com.zalmerio.plugins.common.interfaces;

/**
 * The answer of a plug-in: whether it succeeded (validation), a message, and the error when it
 * failed.
 */
public class XplgResponse {
	private boolean validation;
	private String message;
	private Throwable error;

	public XplgResponse() {
	}

	public XplgResponse(boolean validation, String message) {
		this.validation = validation;
		this.message = message;
	}

	public XplgResponse(boolean validation, String message, Throwable error) {
		this.validation = validation;
		this.message = message;
		this.error = error;
	}

	public boolean getValidation() {
		return validation;
	}

	public void setValidation(boolean validation) {
		this.validation = validation;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "XplgResponse [validation=" + validation + ", message=" + message + ", error=" + error + "]";
	}
}
