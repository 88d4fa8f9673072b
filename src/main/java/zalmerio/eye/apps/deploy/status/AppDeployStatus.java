/*
 * Tracks deploy progress of one app as a map of per-dashboard statuses, each holding per-gadget
 * statuses. Status and percent roll up from gadgets to dashboards to the app, optionally for one
 * time interval. A null interval is the default, and "Full" is the interval the Full variants
 * pass. Updates are routed down by dashboard id, and getAllNonCompletedGadgetsForUpdate walks the
 * same tree to list what still needs work. The computed getters carry @JsonIgnore, so Jackson
 * serializes only appId, dashboards and email.
 */
package zalmerio.eye.apps.deploy.status;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDeployStatus
{
	protected String appId = null;
	protected Map<String, DashboardDeployStatus> dashboards = null;
	protected String email;
	
	
	public AppDeployStatus()
	{
		super();
	}


	
	


	public AppDeployStatus(String appId)
	{
		super();
		this.appId = appId;
	}




	public String getAppId()
	{
		return appId;
	}


	public void setAppId(String appId)
	{
		this.appId = appId;
	}


	public Map<String, DashboardDeployStatus> getDashboards()
	{
		return dashboards;
	}


	public void setDashboards(Map<String, DashboardDeployStatus> dashboards)
	{
		this.dashboards = dashboards;
	}
	
	/**
	 * A null map or a null id gives null instead of a lookup.
	 */
	@JsonIgnore
	public DashboardDeployStatus getDashboard(String id)
	{
		if (dashboards == null)
			return null;

		if (id == null)
		{
			return null;
		}
		return dashboards.get(id);
	}
	
	
	

	
		
	@JsonIgnore
	public AppDeployStatusType getFullStatus()
	{
		return getStatus("Full");
	}

	
	
	@JsonIgnore
	public AppDeployStatusType getStatus()
	{
		return getStatus(null);
	}
	
	

		
	/**
	 * With no dashboards the app counts as COMPLETED. Rules per dashboard: PARTIAL makes the
	 * result PARTIAL; COMPLETED turns NOT_INIT into COMPLETED, or into PARTIAL if a null or NOT_INIT
	 * dashboard came before; null or NOT_INIT turns COMPLETED into PARTIAL. Example: NOT_INIT then
	 * COMPLETED and COMPLETED then NOT_INIT both give PARTIAL.
	 */
	@JsonIgnore
	public AppDeployStatusType getStatus(String timeInterval)
	{
		if (dashboards == null || dashboards.isEmpty())
		{
			return AppDeployStatusType.COMPLETED;
		}
		AppDeployStatusType gadgetStatus;
		AppDeployStatusType result = AppDeployStatusType.NOT_INIT;
		boolean hasNotInit = false;
		
		for (DashboardDeployStatus dashboard : dashboards.values())
		{
			gadgetStatus = dashboard.getStatus(timeInterval);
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

	@JsonIgnore
	public double getFullProgressPercent()
	{
		return getProgressPercent("Full");
	}

	
	
	/**
	 * Each dashboard is worth an equal share of 100. A COMPLETED dashboard adds its full share;
	 * any other adds its share scaled by its own percent, and zero or negative percents add
	 * nothing. Example: four dashboards, two COMPLETED, one at 50 and one at 0 give 25+25+12.5+0 =
	 * 62.5. When every dashboard is COMPLETED, the sum is replaced by exactly 100, hiding rounding
	 * in shares like 100/3. With no dashboards it returns -1, though getStatus reports COMPLETED
	 * for that case.
	 */
	@JsonIgnore
	public double getProgressPercent(String timeInterval)
	{
		if (dashboards != null && dashboards.size() > 0)
		{
			double result = 0;
			double percentPerLog = 100.0 / (double) dashboards.size();
			AppDeployStatusType gadgetStatus;
			boolean hasNoCompleted = false;
			
			for (DashboardDeployStatus dashboard : dashboards.values())
			{
				gadgetStatus = dashboard.getStatus(timeInterval);
				if (gadgetStatus == null || gadgetStatus != AppDeployStatusType.COMPLETED)
				{
					hasNoCompleted = true;
					double gadgetPercent = dashboard.getProgressPercent(timeInterval);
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
	 * Finds the dashboard by the update's dashboard id and lets it route further by gadget id; an
	 * unknown or null dashboard id drops the update silently.
	 */
	@JsonIgnore
	public void updateStatus(AppDeployStatusUpdate deployStatusUpdate)
	{
		DashboardDeployStatus  status = getDashboard(deployStatusUpdate.getDashboardId());
		if (status != null)
		{
			status.updateStatus(deployStatusUpdate);
		}
	}
	
	
	/**
	 * Builds one update for each gadget that is not completed, with a null interval, and one for
	 * each predefined interval that is not completed. Each update has a null status and percent
	 * -1. A completed gadget is still checked for open intervals. Dashboards with a null gadget
	 * map are skipped, and a null dashboard map yields an empty list.
	 */
	@JsonIgnore
	public List<AppDeployStatusUpdate> getAllNonCompletedGadgetsForUpdate()
	{
		List<AppDeployStatusUpdate> result = new ArrayList<AppDeployStatusUpdate>();
		if (dashboards == null)
		{
			return result;
		}
		for (DashboardDeployStatus dashboard : dashboards.values())
		{
			if (dashboard.getGadgets() == null)
				continue;
			
			for (GadgetDeployStatus gadget: dashboard.getGadgets().values())
			{
				if (!gadget.isCompleted())
				{
					result.add(new AppDeployStatusUpdate(getAppId(), dashboard.getDashboardId(), gadget.getGadgetId(), null, null, -1));
				}
				
				HashMap<String, PredefinedDeployStatus> predfineds = gadget.getPredfinedsTimeIntervals();
				if (predfineds != null)
				{
					for (PredefinedDeployStatus predfined:  predfineds.values())
					{
						if (!predfined.isCompleted())
						{
							result.add(new AppDeployStatusUpdate(getAppId(), dashboard.getDashboardId(), gadget.getGadgetId(), predfined.getPredefined(), null, -1));
						}
					}
				}
			}
		}
		return result;
	}
	
	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	
	
}
