/*
 * Holds the dashboard results for one time range and step: a logs map and a hosts map, plus the
 * computation execution id and search term they were gathered with. Both maps start empty rather
 * than null. clone gives the copy its own logs map.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;

public class DashboardDataUnit implements Cloneable
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	
	protected HashMap logsMap = new HashMap();
	protected HashMap hostsMap = new HashMap();
	
	protected String computationExecutionId;
	protected String searchTerm = null;
	
	public DashboardDataUnit()
	{
		
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public HashMap getLogsMap()
	{
		return logsMap;
	}

	public void setLogsMap(HashMap logsMap)
	{
		this.logsMap = logsMap;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}
	
	public Object clone()
	{
		DashboardDataUnit result = null;
		try
		{
			result = (DashboardDataUnit)super.clone();
			// HashMap.clone is shallow. The copy can gain or lose entries on its own, but the
			// values stay the same objects as in the original. hostsMap is not recloned, so the
			// original and the copy share one hosts map. On failure the trace is printed and null
			// is returned.
			result.logsMap = (HashMap)logsMap.clone();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}

	public HashMap getHostsMap()
	{
		return hostsMap;
	}

	public void setHostsMap(HashMap hostsMap)
	{
		this.hostsMap = hostsMap;
	}
}
