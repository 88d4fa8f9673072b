/*
 * Holds one incremental snapshot of a search's progress: the completion flag, the results added
 * since the previous snapshot, and lastPoint, which IndexSearchResults.getDiffUpdateResults reads
 * and then advances.
 */
package zalmerio.eye.search.common;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;

public class IndexSearchResultsDiff
{
	protected boolean isComplete = false;
	protected LogSearchResult[] results = null;
	/**
	 * Length of the results array already handed out; 0 means nothing was delivered yet, so the
	 * next diff returns the whole array.
	 */
	protected int lastPoint = 0;

	public boolean isComplete()
	{
		return isComplete;
	}
	
	public void setComplete(boolean isComplete)
	{
		this.isComplete = isComplete;
	}
	
	public LogSearchResult[] getResults()
	{
		return results;
	}
	public void setResults(LogSearchResult[] results)
	{
		this.results = results;
	}
	
	public int getLastPoint()
	{
		return lastPoint;
	}
	
	public void setLastPoint(int lastPoint)
	{
		this.lastPoint = lastPoint;
	}
	
}
