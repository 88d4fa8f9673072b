/*
 * Plain holder for log ids, log names, a DateFilter and a list of analyzer configuration queries,
 * with a getter and setter per field. The lists are raw and are stored and returned as given, so a
 * caller who changes a list it passed in also changes what this object returns.
 */
package zalmerio.eye.analytics.common;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;

public class AnalyticsRequest
{
	private List logIds;
	private List logNames;
	private DateFilter timeFilter;
	private List analyzerConfigurationQueries;
	
	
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
	public List getAnalyzerConfigurationQueries()
	{
		return analyzerConfigurationQueries;
	}
	public void setAnalyzerConfigurationQueries(List analyzerConfigurationQueries)
	{
		this.analyzerConfigurationQueries = analyzerConfigurationQueries;
	}
	
}
