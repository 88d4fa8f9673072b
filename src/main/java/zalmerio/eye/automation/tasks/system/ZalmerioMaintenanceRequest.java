/*
 * Holds three monitor retention periods in days, each read from configuration when an instance is
 * created (defaults 90, 60 and 30) and overridable through its setter.
 */
package zalmerio.eye.automation.tasks.system;

import zalmerio.config.Configuration;

public class ZalmerioMaintenanceRequest
{
	/**
	 * Read once per instance at construction, so later configuration changes affect only instances
	 * created afterwards.
	 */
	protected int		keepMonitorResultsInDays	= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.maintenance.keepMonitorResultsInDays", 90);
	protected int		keepMonitorLogsInDays		= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.maintenance.keepMonitorLogsInDays", 60);
	/**
	 * Read from the deleteMonitorLogsInDays key, which differs from this field's name.
	 */
	protected int		clearMonitorFileInDays		= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.maintenance.deleteMonitorLogsInDays", 30);

	public int getKeepMonitorResultsInDays()
	{
		return keepMonitorResultsInDays;
	}

	public void setKeepMonitorResultsInDays(int keepMonitorResultsInDays)
	{
		this.keepMonitorResultsInDays = keepMonitorResultsInDays;
	}

	public int getKeepMonitorLogsInDays()
	{
		return keepMonitorLogsInDays;
	}

	public void setKeepMonitorLogsInDays(int keepMonitorLogsInDays)
	{
		this.keepMonitorLogsInDays = keepMonitorLogsInDays;
	}

	public int getClearMonitorFileInDays()
	{
		return clearMonitorFileInDays;
	}

	public void setClearMonitorFileInDays(int clearMonitorFileInDays)
	{
		this.clearMonitorFileInDays = clearMonitorFileInDays;
	}
}
