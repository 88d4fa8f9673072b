package zalmerio.eye.search;

import zalmerio.eye.site.UserContext;

/**
 * What to put in a user's autocomplete cache. Search history is read for the user; the other
 * lists are read for the owner when one is given (a search shown on behalf of another user), and
 * for the user otherwise. Nothing is included unless asked for.
 */
public class AutoCompleteCacheRequest
{
	protected UserContext userContext = null;

	protected UserContext ownerUserContext = null;

	protected boolean includeSearchHistory = false;

	protected boolean includeSavedSearches = false;

	protected boolean includeLogs = false;

	protected boolean includeFolders = false;

	protected boolean includeApplications = false;

	protected boolean includeServers = false;

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public UserContext getOwnerUserContext()
	{
		return ownerUserContext;
	}

	public void setOwnerUserContext(UserContext ownerUserContext)
	{
		this.ownerUserContext = ownerUserContext;
	}

	public boolean isIncludeSearchHistory()
	{
		return includeSearchHistory;
	}

	public void setIncludeSearchHistory(boolean includeSearchHistory)
	{
		this.includeSearchHistory = includeSearchHistory;
	}

	public boolean isIncludeSavedSearches()
	{
		return includeSavedSearches;
	}

	public void setIncludeSavedSearches(boolean includeSavedSearches)
	{
		this.includeSavedSearches = includeSavedSearches;
	}

	public boolean isIncludeLogs()
	{
		return includeLogs;
	}

	public void setIncludeLogs(boolean includeLogs)
	{
		this.includeLogs = includeLogs;
	}

	public boolean isIncludeFolders()
	{
		return includeFolders;
	}

	public void setIncludeFolders(boolean includeFolders)
	{
		this.includeFolders = includeFolders;
	}

	public boolean isIncludeApplications()
	{
		return includeApplications;
	}

	public void setIncludeApplications(boolean includeApplications)
	{
		this.includeApplications = includeApplications;
	}

	public boolean isIncludeServers()
	{
		return includeServers;
	}

	public void setIncludeServers(boolean includeServers)
	{
		this.includeServers = includeServers;
	}
}
