/*
 * Holds one system health unit row in the status card: key, display name, last update time and
 * severity. Colour and severity text are derived from the numeric severity when read.
 * SystemStatusOverviewResponse.updateElements creates these rows and overwrites their fields in
 * place when a more severe unit replaces one.
 */
package zalmerio.middleware.bl.manager.overview.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import zalmerio.eye.system.health.SystemHealthStatus;

public class SystemStatusElement
{

	private String name;
	private long lastExecution;
	private int severity;
	private String key;

	public SystemStatusElement(String key, String name, long lastExecution, int severity)
	{
		this.name = name;
		this.lastExecution = lastExecution;
		this.severity = severity;
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getColor()
	{
		return SystemStatusOverviewResponse.severityColor(severity);
	}

	
	public void setLastExecution(long lastExecution)
	{
		this.lastExecution = lastExecution;
	}

	/**
	 * The raw number is hidden from JSON; clients get it as text via getSeverityDisplayName and as
	 * a colour via getColor.
	 */
	@JsonIgnore
	public int getseverity()
	{
		return severity;
	}
	public String getSeverityDisplayName()
	{
		return SystemHealthStatus.getSeverityAsString(severity);
	}

	public void setseverity(int status)
	{
		this.severity = status;
	}

	/**
	 * A time of -1 is not skipped here, so the current time is formatted instead of returning an
	 * empty string.
	 */
	public String getLut()
	{
		Calendar cal = Calendar.getInstance();
		if (lastExecution != -1)
			cal.setTimeInMillis(lastExecution);
		SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm:ss");
		return format.format(cal.getTime());
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

}
