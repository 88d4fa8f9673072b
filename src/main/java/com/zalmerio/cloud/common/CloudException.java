package com.zalmerio.cloud.common;

/**
 * A cloud provider could not be reached or refused a request.
 */
public class CloudException extends Exception {
	private static final long serialVersionUID = 1L;

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}
}
