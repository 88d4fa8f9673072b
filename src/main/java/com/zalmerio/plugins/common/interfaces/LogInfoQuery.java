package com.zalmerio.plugins.common.interfaces;

/**
 * What a listener plug-in may know and set of the log it writes to.
 */
public interface LogInfoQuery {

	public Object getColumnValue(String columnName);

	public void setCharset(String charset);

	public void setPattern(String pattern);

	public void setTemplateId(String templateId);

	public void setTimezoneId(String timezoneId);

	public void setLogName(String logName);

	public String getLogName();
}
