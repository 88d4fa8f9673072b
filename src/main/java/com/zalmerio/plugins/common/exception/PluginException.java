package com.zalmerio.plugins.common.exception;

/**
 * A plug-in failed to do what was asked of it.
 */
public class PluginException extends Exception {
	private static final long serialVersionUID = 1L;

	protected String detailedMsg;

	public PluginException(String message) {
		super(message);
		this.detailedMsg = message;
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
		this.detailedMsg = message;
	}

	public PluginException(String message, String detailedMsg) {
		super(message);
		this.detailedMsg = detailedMsg;
	}

	/**
	 * The message for the log, with details not shown to the user; the message itself when there
	 * are none.
	 */
	public String getDetailedMsg() {
		return detailedMsg;
	}
}
