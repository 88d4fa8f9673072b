/*
 * Holds one dashboard's deploy progress as a map of gadget statuses keyed by gadget id, and rolls
 * them up into a status and a percent, optionally for one time interval. AppDeployStatus calls
 * these methods for each of its dashboards and forwards updates here, and updateStatus passes them
 * on to the matching gadget. The dashboard id is fixed by the constructor, since there is no
 * setter.
 */
package zalmerio.eye.apps.deploy.status;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class DashboardDeployStatus
{
	protected String dashboardId = null;
	protected Map<String, GadgetDeployStatus> gadgets = null;


	
	
	public DashboardDeployStatus()
	{
		super();
	}


	public DashboardDeployStatus(String dashboardId)
	{
		super();
		this.dashboardId = dashboardId;
	}



	public String getDashboardId()
	{
		return dashboardId;
	}



	public Map<String, GadgetDeployStatus> getGadgets()
	{
		return gadgets;
	}



	public void setGadgets(Map<String, GadgetDeployStatus> gadgets)
	{
		this.gadgets = gadgets;
	}
	
	
	
	/**
	 * A null map or a null id returns null, which makes updateStatus ignore the update.
	 */
	public GadgetDeployStatus getGadget(String id)
	{
		if (gadgets == null)
			return null;

		if (id == null)
		{
			return null;
		}
		return gadgets.get(id);
	}


		
	@JsonIgnore
	public AppDeployStatusType getStatus()
	{
		return getStatus(null);
	}

	/**
	 * No gadgets counts as COMPLETED. PARTIAL wins; COMPLETED lifts NOT_INIT; null or NOT_INIT
	 * together with COMPLETED gives PARTIAL, whatever the order of the map.
	 */
	@JsonIgnore
	public AppDeployStatusType getStatus(String timeInterval)
	{
		if (gadgets == null || gadgets.size() <= 0)
		{
			return AppDeployStatusType.COMPLETED;
		}
		AppDeployStatusType gadgetStatus;
		AppDeployStatusType result = AppDeployStatusType.NOT_INIT;
		boolean hasNotInit = false;
		
		for (GadgetDeployStatus gadget : gadgets.values())
		{
			gadgetStatus = gadget.getStatus(timeInterval);
			if (gadgetStatus == null || gadgetStatus == AppDeployStatusType.NOT_INIT)
			{
				hasNotInit = true;
				if (result == AppDeployStatusType.COMPLETED)
				{
					result = AppDeployStatusType.PARTIAL;
				}
			}
			else if (gadgetStatus == AppDeployStatusType.PARTIAL)
			{
				result = AppDeployStatusType.PARTIAL;
				continue;
			}
			else if (gadgetStatus == AppDeployStatusType.COMPLETED && result == AppDeployStatusType.NOT_INIT)
			{
				result = hasNotInit ? AppDeployStatusType.PARTIAL : AppDeployStatusType.COMPLETED;
			}
			continue;
			
			
		}
		
		return result;

	}

	
	
	@JsonIgnore
	public double getProgressPercent()
	{
		return getProgressPercent(null);
		
	}

	/**
	 * Uses the same weighting as the app level: each gadget is worth 100 divided by the gadget
	 * count. COMPLETED gadgets add a full share, and others add their share times their percent
	 * over 100 when that percent is positive. Example: three gadgets, one COMPLETED, one at 60 and
	 * one at 0 give 33.33+20+0 = 53.33. All COMPLETED forces exactly 100, and no gadgets gives -1,
	 * while getStatus calls that case COMPLETED.
	 */
	@JsonIgnore
	public double getProgressPercent(String timeInterval)
	{
		if (gadgets != null && gadgets.size() > 0)
		{
			double result = 0;
			double percentPerLog = 100.0 / (double) gadgets.size();
			AppDeployStatusType gadgetStatus;
			boolean hasNoCompleted = false;
			
			for (GadgetDeployStatus gadget : gadgets.values())
			{
				gadgetStatus = gadget.getStatus(timeInterval);
				if (gadgetStatus == null || gadgetStatus != AppDeployStatusType.COMPLETED)
				{
					hasNoCompleted = true;
					double gadgetPercent = gadget.getProgressPercent(timeInterval);
					if (gadgetPercent > 0)
					{
						gadgetPercent /= 100.0;
						result += (percentPerLog * gadgetPercent);
					}
				}
				else
				{
					result += percentPerLog;
				}
			}
			
			if (!hasNoCompleted)
			{
				result = 100.0;
			}
			
			return result;

		}

		return -1;
	}
	
	/**
	 * A gadget id missing from the map, or a null one, leaves the update unapplied without error.
	 */
	public void updateStatus(AppDeployStatusUpdate deployStatusUpdate)
	{
		GadgetDeployStatus status = getGadget(deployStatusUpdate.getGadgetId());
		if (status != null)
		{
			status.updateStatus(deployStatusUpdate);
		}
	}

}
