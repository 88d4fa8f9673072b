/*
 * One progress report or work item addressed by app, dashboard and gadget id, with an optional
 * time interval. AppDeployStatus.updateStatus picks the dashboard by dashboardId, then
 * DashboardDeployStatus.updateStatus picks the gadget by gadgetId and passes the whole object on.
 */
package zalmerio.eye.apps.deploy.status;

public class AppDeployStatusUpdate
{
	protected String appId;
	protected String dashboardId;
	protected String gadgetId;
	/**
	 * Null for a gadget-level entry; getAllNonCompletedGadgetsForUpdate sets it to the predefined
	 * value for an interval entry.
	 */
	protected String timeInterval;
	protected AppDeployStatusType status;

	/**
	 * Defaults to -1; getAllNonCompletedGadgetsForUpdate also builds updates with -1 and a null
	 * status.
	 */
	protected double percent = -1;
	
	
	
	public AppDeployStatusUpdate()
	{
		super();
	}
	
	
	public AppDeployStatusUpdate(String appId, String dashboardId, String gadgetId, String timeInterval,
			AppDeployStatusType status, double percent)
	{
		super();
		this.appId = appId;
		this.dashboardId = dashboardId;
		this.gadgetId = gadgetId;
		this.timeInterval = timeInterval;
		this.status = status;
		this.percent = percent;
	}
	
	
	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getDashboardId()
	{
		return dashboardId;
	}

	public void setDashboardId(String dashboardId)
	{
		this.dashboardId = dashboardId;
	}

	public String getGadgetId()
	{
		return gadgetId;
	}

	public void setGadgetId(String gadgetId)
	{
		this.gadgetId = gadgetId;
	}

	public String getTimeInterval()
	{
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval)
	{
		this.timeInterval = timeInterval;
	}

	public AppDeployStatusType getStatus()
	{
		return status;
	}

	public void setStatus(AppDeployStatusType status)
	{
		this.status = status;
	}

	public double getPercent()
	{
		return percent;
	}

	public void setPercent(double percent)
	{
		this.percent = percent;
	}

	
	
	

	
}
