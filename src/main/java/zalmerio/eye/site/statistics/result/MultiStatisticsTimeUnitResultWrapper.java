/*
 * Wraps a MultiStatisticsTimeUnitResult together with a start and end time, and keeps its own
 * ordered list of child wrappers. The last result comes from the last child wrapper rather than
 * from the wrapped result. Cloning gives the copy its own list of cloned child wrappers.
 */
package zalmerio.eye.site.statistics.result;

import java.util.LinkedList;
import java.util.List;

public class MultiStatisticsTimeUnitResultWrapper extends StatisticsTimeUnitResultWrapper
{
	/**
	 * Child wrappers in the order addWrapper received them.
	 */
	protected List wrappers = new LinkedList();
	
	public MultiStatisticsTimeUnitResultWrapper()
	{
		super();
	}
	
	public MultiStatisticsTimeUnitResultWrapper(MultiStatisticsTimeUnitResult result, long startTime, long endTime)
	{
		super(result, startTime, endTime);
	}

	public MultiStatisticsTimeUnitResult getMultiResult()
	{
		// Returns null when the wrapped result is not a multi result.
		StatisticsTimeUnitResult result = super.getResult();
		if(result instanceof MultiStatisticsTimeUnitResult)
		{
			return (MultiStatisticsTimeUnitResult) result;
		}
		else
		{
			return null;
		}
	}
	
	public StatisticsTimeUnitResult getLastResult()
	{
		// Uses the most recently added child wrapper; with none, the result is null.
		StatisticsTimeUnitResultWrapper wrapper = getLastWrapper();
		if(wrapper != null)
		{
			return wrapper.getLastResult();
		}
		else
		{
			return null;
		}
	}
	
	public void addWrapper(StatisticsTimeUnitResultWrapper wrapper)
	{
		wrappers.add(wrapper);
	}
	
	public StatisticsTimeUnitResultWrapper[] getAllWrappers()
	{
		return (StatisticsTimeUnitResultWrapper[]) wrappers.toArray(new StatisticsTimeUnitResultWrapper[wrappers.size()]);
	}
	
	public StatisticsTimeUnitResultWrapper getLastWrapper()
	{
		if(wrappers == null || wrappers.isEmpty())
		{
			return null;
		}
		else
		{
			return (StatisticsTimeUnitResultWrapper) wrappers.get(wrappers.size()-1);
		}
	}
	
	public Object clone()
	{
		MultiStatisticsTimeUnitResultWrapper wrapper = null;
		
		wrapper = ( MultiStatisticsTimeUnitResultWrapper) super.clone();
		// A fresh list of cloned child wrappers is built, so adding a wrapper to the copy or the
		// original never changes the other's list.
		List list = new LinkedList();
		StatisticsTimeUnitResultWrapper[] wrappers = getAllWrappers();
		for(int i = 0; i < wrappers.length; i++)
		{
			StatisticsTimeUnitResultWrapper w = wrappers[i];
			w = (StatisticsTimeUnitResultWrapper) w.clone();
			list.add(w);
		}
		wrapper.wrappers = list;
		
		return wrapper;
	}
}
