/*
 * Serializable set of boolean flags describing how a transaction repository is used: global cache,
 * reading the global cache, monitor, read-only and saved search. Each flag defaults to false and
 * has a plain getter and setter with no checks.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

public class TransactionRepositoryInfo implements Serializable
{
	/**
	 * A fixed serial version lets serialized instances still be read after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -7698182111575698039L;

	//////////////////////////// data
	protected boolean isGlobalCache = false;
	
	protected boolean readingGlobalCache = false;
	
	protected boolean isMonitor = false;
	
	protected boolean isReadOnly = false;
	
	protected boolean isSavedSearch = false;
	
	////////////////////////////////// methods
	public boolean isGlobalCache()
	{
		return isGlobalCache;
	}

	public void setGlobalCache(boolean globalCache)
	{
		isGlobalCache = globalCache;
	}

	public boolean isReadingGlobalCache()
	{
		return readingGlobalCache;
	}

	public void setReadingGlobalCache(boolean readingGlobalCache)
	{
		this.readingGlobalCache = readingGlobalCache;
	}
	
	public boolean isMonitor()
	{
		return isMonitor;
	}

	public void setMonitor(boolean monitor)
	{
		isMonitor = monitor;
	}

	public boolean isReadOnly()
	{
		return isReadOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		isReadOnly = readOnly;
	}

	public boolean isSavedSearch()
	{
		return isSavedSearch;
	}

	public void setSavedSearch(boolean savedSearch)
	{
		isSavedSearch = savedSearch;
	}
}
