package com.zalmerio.plugins.common.exception;

/**
 * A plug-in failed to do what was asked of it.
 */
public class PluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginException(String message) {
		super(message);
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
