/*
 * Result envelope for REST calls: a success flag, an error message, a payload and an HTTP status.
 * A non-null error message always outweighs the flag.
 */
package zalmerio.middleware.common;

public class ZalmeRioResponse {
	private boolean success;
	private String errorMessage;
	private Object response;
	private int httpStatusCode;

	public ZalmeRioResponse() {

	}

	public boolean isSuccess() {
		// Any non-null error message makes this false, even after setSuccess(true), since
		// setSuccess never clears the message.
		return success && errorMessage == null;
	}

	public void setErrorMessage(String errorMessage) {
		success = false;
		this.errorMessage = updateErrorMessage(errorMessage);
	}

	/**
	 * Turns <br> tags in any letter case into newlines, so "a<BR>b" becomes "a\nb". A null message
	 * passes through unchanged.
	 */
	protected String updateErrorMessage(String errorMessage) {
		if(errorMessage != null)
			errorMessage = errorMessage.replaceAll("<[Bb][Rr]>", "\n");

		return errorMessage;
	}

	/**
	 * Unlike setErrorMessage, this stores the success flag as given instead of forcing it false.
	 */
	public void setParams(boolean success, int statusCode, String errorMessage) {
		this.success = success;
		this.httpStatusCode = statusCode;
		this.errorMessage = updateErrorMessage(errorMessage);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	public Object getResponse() {
		return response;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
