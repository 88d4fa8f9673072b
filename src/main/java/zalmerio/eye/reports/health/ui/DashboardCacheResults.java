/*
 * Bundles cached dashboard data at three granularities (daily, hourly and minute-level), each a
 * DashboardDataUnit. The time range, search term and uid they belong to are kept alongside. clone
 * copies each unit through DashboardDataUnit.clone, so the copy has its own unit objects and logs
 * maps. getExectionInfo looks a log id up from the finest granularity to the coarsest and returns
 * the first ExecutionInfo it finds.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionInfo;

public class DashboardCacheResults implements Cloneable
{
	protected DashboardDataUnit dailyComputationResults;
	protected DashboardDataUnit hourlyComputationResults;
	protected DashboardDataUnit minutesComputationResults;
	
	protected long startTime = -1;
	protected long endTime = -1;
	
	protected String searchTerm = null;
	
	protected String uid = null;
	
	public DashboardCacheResults()
	{
	}

	public DashboardDataUnit getDailyComputationResults()
	{
		return dailyComputationResults;
	}

	public void setDailyComputationResults(
			DashboardDataUnit dailyComputationResults)
	{
		this.dailyComputationResults = dailyComputationResults;
	}

	public DashboardDataUnit getHourlyComputationResults()
	{
		return hourlyComputationResults;
	}

	public void setHourlyComputationResults(
			DashboardDataUnit hourlyComputationResults)
	{
		this.hourlyComputationResults = hourlyComputationResults;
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

	
	/**
	 * super.clone copies the times, search term and uid as they are; each non-null unit is then
	 * cloned separately. If super.clone throws, the trace is printed and null is returned, so
	 * callers should check the result.
	 */
	public Object clone()
	{
		DashboardCacheResults result = null;
		try
		{
			result = (DashboardCacheResults)super.clone();
			result.dailyComputationResults = dailyComputationResults == null ? null : (DashboardDataUnit)dailyComputationResults.clone();
			result.hourlyComputationResults = hourlyComputationResults == null ? null : (DashboardDataUnit)hourlyComputationResults.clone();
			result.minutesComputationResults = minutesComputationResults == null ? null : (DashboardDataUnit)minutesComputationResults.clone();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public DashboardDataUnit getMinutesComputationResults()
	{
		return minutesComputationResults;
	}

	public void setMinutesComputationResults(
			DashboardDataUnit minutesComputationResults)
	{
		this.minutesComputationResults = minutesComputationResults;
	}
	
	/**
	 * Checks the minute, hourly and daily logs maps in that order. A unit that is null, lacks
	 * logId, or holds a result without ExecutionInfo falls through to the next unit. Null is
	 * returned when none has one. Each map value is cast to ComputationResults, so the maps must
	 * hold that type under log ids.
	 */
	public ExecutionInfo getExectionInfo(String logId)
	{
		ExecutionInfo info = null;
		ComputationResults result;
		
		if(minutesComputationResults != null)
		{
			result = (ComputationResults)minutesComputationResults.getLogsMap().get(logId);
			if(result != null)
			{
				info = result.getExecutionInfo();
			}
		}
		
		if(info == null)
		{
			if(hourlyComputationResults != null)
			{
				result = (ComputationResults)hourlyComputationResults.getLogsMap().get(logId);
				if(result != null)
				{
					info = result.getExecutionInfo();
				}
			}
		}
		
		if(info == null)
		{
			if(dailyComputationResults != null)
			{
				result = (ComputationResults)dailyComputationResults.getLogsMap().get(logId);
				if(result != null)
				{
					info = result.getExecutionInfo();
				}
			}
		}
		
		return info;
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}
	
	
}
