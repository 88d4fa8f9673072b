package com.zalmerio.plugins.common.exception;

/**
 * A plug-in was asked for a subpart id it does not have.
 */
public class UnmatchedPluginKeyException extends PluginException {
	private static final long serialVersionUID = 1L;

	public UnmatchedPluginKeyException(String subpartId) {
		super("No plugin subpart matches the key " + subpartId);
	}
}
