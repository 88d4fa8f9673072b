/*
 * Reads dashboard cache settings from the shared Configuration properties on every call, so a
 * changed property is picked up without a new instance. The fallback values passed to the
 * properties manager are 40 days, 7 hours and 1 minute amount, and -1 for the cluster update
 * minimum time and the future load period.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.config.Configuration;

public class DashboardDataConfiguration
{
	public static final String DAILY_TYPE = "daily";
	public static final String HOURLY_TYPE = "hourly";
	
	public DashboardDataConfiguration() 
	{ 
	}
	
	public int getAmountOfDays()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.daysAmount", 40);
	}
	
	public int getAmountOfHours()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.hoursAmount", 7);
	}
	
	public int getAmountOfMinutes()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.minutesAmount", 1);
	}
	
	public int getClusterUpdateMinTime()
	{
		return Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("dashboard.cache.clusterUpdateMinTime", -1);
	}
	
	public long getLoadFutureTimePeriod()
	{
		return Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("dashboard.cache.loadFutureTimePeriod", -1);
	}
}
