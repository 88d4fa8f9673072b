package com.zalmerio.plugins.common.interfaces.dataflow.listener;

/**
 * Thrown by a listener that could not handle a trigger.
 */
public class DataFlowListenerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataFlowListenerException(String message) {
		super(message);
	}

	public DataFlowListenerException(String message, Throwable cause) {
		super(message, cause);
	}
}
