/*
 * Looks up one alert by id in a monitor model. The failure alerts are searched first, then the
 * positive alerts, and the first Alert whose id matches is returned, or null if none does.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MonitorAlertBEExecuter extends MonitorBEExecuter{

	private String monitorId;
	private String alertId;
	
	/**
	 * Sets the handler field inherited from MonitorBEExecuter.
	 */
	public MonitorAlertBEExecuter() 
	{
		this.handler = new MonitorsHandler();
	}
	
	@Override
	public Object executeProcess(MonitorModel model) throws Exception {
		// An empty or missing alert id fails before either list is searched.
		if (this.alertId == null || this.alertId.length() == 0) 
		{
			throw new MiddlewareException("no alert id was given");
		}
		
		// Because failure alerts are searched first, an id present in both lists returns the
		// failure alert.
		if (model.getFailureAlerts() != null) 
		{
			for (Object alertObj : model.getFailureAlerts()) 
			{
				// Entries that are not Alert instances are skipped.
				if (alertObj instanceof Alert) 
				{
					Alert alert = (Alert)alertObj;
					if (alert.getId().equals(this.alertId)) 
					{
						return alert;
					}
				}
			}
		}
		
		if (model.getPositiveAlerts() != null) 
		{
			for (Object alertObj : model.getPositiveAlerts()) 
			{
				if (alertObj instanceof Alert) 
				{
					Alert alert = (Alert)alertObj;
					if (alert.getId().equals(this.alertId)) 
					{
						return alert;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * These overrides keep the monitor id in this class's own field instead of whatever the base
	 * class holds.
	 */
	@Override
	public String getMonitorId() 
	{
		return monitorId;
	}

	@Override
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}
}
