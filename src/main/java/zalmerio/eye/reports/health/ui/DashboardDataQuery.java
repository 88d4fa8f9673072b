/*
 * Carries the parameters of one dashboard data request: a time range and step count, the object in
 * focus, the grouping and hierarchy to view by, and an optional member filter. It also holds a
 * search term, user context, computation execution id and flags that steer loading and caching.
 * Apart from setMembers and isUseMember, each method is a plain accessor. Start time, end time and
 * steps hold -1 until set.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

import zalmerio.eye.site.UserContext;

public class DashboardDataQuery
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	
	protected String currentId = null;
	protected String currentType = null;
	
	protected String viewBy;
	protected String viewHierarchyType;
	/**
	 * Member filter holding plain ids or type-prefixed ids. Null means no filtering.
	 */
	protected HashSet members = null;
	
	protected String searchTerm = null;
	protected UserContext userContext;
	
	protected String computationExecutionId;
	
	protected boolean includeHosts = true;
	
	protected boolean loadExternalBegin = true;
	protected boolean loadExternalAfter = true;
	
	protected boolean totalSummaryOnly = false;
	
	protected boolean loadAllData = false;
	
	protected boolean ignoreCache = false;
	
	public DashboardDataQuery()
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

	public long getSteps()
	{
		return steps;
	}

	public void setSteps(long steps)
	{
		this.steps = steps;
	}

	public String getCurrentId()
	{
		return currentId;
	}

	public void setCurrentId(String currentId)
	{
		this.currentId = currentId;
	}

	public String getCurrentType()
	{
		return currentType;
	}

	public void setCurrentType(String currentType)
	{
		this.currentType = currentType;
	}

	public String getViewBy()
	{
		return viewBy;
	}

	public void setViewBy(String viewBy)
	{
		this.viewBy = viewBy;
	}

	public String getViewHierarchyType()
	{
		return viewHierarchyType;
	}

	public void setViewHierarchyType(String viewHierarchyType)
	{
		this.viewHierarchyType = viewHierarchyType;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}

	public HashSet getMembers()
	{
		return members;
	}

	public void setMembers(HashSet members)
	{
		this.members = members;
		// An empty set is stored as null, so isUseMember then accepts every id rather than none.
		if(this.members != null && this.members.size() == 0)
		{
			this.members = null;
		}
	}
	
	/**
	 * Matches either the bare id or the id prefixed with its type and a hyphen. With type "host"
	 * and id "42", a set containing either "42" or "host-42" lets the pair through. With no
	 * filter, every pair is accepted.
	 */
	public boolean isUseMember(String type, String id)
	{
		return members == null || members.contains(id) || members.contains(type + "-" + id);
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}

	public boolean isIncludeHosts()
	{
		return includeHosts;
	}

	public void setIncludeHosts(boolean includeHosts)
	{
		this.includeHosts = includeHosts;
	}

	public boolean isLoadExternalBegin()
	{
		return loadExternalBegin;
	}

	public void setLoadExternalBegin(boolean loadExternalBegin)
	{
		this.loadExternalBegin = loadExternalBegin;
	}

	public boolean isLoadExternalAfter()
	{
		return loadExternalAfter;
	}

	public void setLoadExternalAfter(boolean loadExternalAfter)
	{
		this.loadExternalAfter = loadExternalAfter;
	}

	public boolean isTotalSummaryOnly()
	{
		return totalSummaryOnly;
	}

	public void setTotalSummaryOnly(boolean totalSummaryOnly)
	{
		this.totalSummaryOnly = totalSummaryOnly;
	}

	public boolean isLoadAllData()
	{
		return loadAllData;
	}

	public void setLoadAllData(boolean loadAllData)
	{
		this.loadAllData = loadAllData;
	}

	public boolean isIgnoreCache()
	{
		return ignoreCache;
	}

	public void setIgnoreCache(boolean ignoreCache)
	{
		this.ignoreCache = ignoreCache;
	}
	
	
}
