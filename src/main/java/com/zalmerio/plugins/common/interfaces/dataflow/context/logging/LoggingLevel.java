package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

/**
 * Levels of the data flow logs and statistics.
 */
public enum LoggingLevel {
	DEBUG,
	INFO,
	WARN,
	ERROR
}
