package com.zalmerio.plugins.common.interfaces;

/**
 * The logger the program gives to plug-ins (through the ServiceManager).
 */
public interface ZalmeRioLogger {

	public void debug(String message);

	public void debug(String message, Throwable t);

	public void info(String message);

	public void info(String message, Throwable t);

	public void warn(String message);

	public void warn(String message, Throwable t);

	public void error(String message);

	public void error(String message, Throwable t);

	/**
	 * Logs at the level named ("debug", "info" or "error").
	 */
	public void log(String logLevel, String message);
}
