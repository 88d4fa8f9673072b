/*
 * Plain holder for a set of log ids, log names and a DateFilter, with a getter and setter per
 * field and no checks. The lists are raw, so their element types are not checked at compile time,
 * and every field stays null until it is set.
 */
package zalmerio.eye.analytics.common;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;

public class AnalyticsManagerRequest
{
	private List logIds;
	private List logNames;
	private DateFilter timeFilter;
	
	public List getLogIds()
	{
		return logIds;
	}
	public void setLogIds(List logIds)
	{
		this.logIds = logIds;
	}
	public List getLogNames()
	{
		return logNames;
	}
	public void setLogNames(List logNames)
	{
		this.logNames = logNames;
	}
	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}
	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}	
	
}
