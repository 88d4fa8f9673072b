package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

/**
 * Where the components of a flow write their logs and statistics.
 */
public interface DataFlowLoggingContext {

	public void log(String message, LoggingLevel level, Throwable t);

	public void stat(DataFlowStat obj);

	public boolean isLogEnabled(LoggingLevel level);

	public boolean isStatLogEnabled(LoggingLevel level);

	public void close();
}
