/*
 * Gathers several context results into one, in the order they were added. Each added result's mean
 * is added to this object's own mean, and getUpdatedResult merges the members' updated results
 * into a single result on demand.
 */
package zalmerio.eye.site.statistics.result;

import java.util.LinkedList;
import java.util.List;

public class MultiStatisticsContextResult extends StatisticsContextResult
{
	public MultiStatisticsContextResult()
	{
	}

	protected List members = new LinkedList();
	
	public void addResult(StatisticsContextResult result)
	{
		// A null result is ignored: it is neither stored nor counted in the mean.
		if(result != null)
		{
			members.add(result);
			// The mean is a running sum on top of whatever mean was already set; starting from 0,
			// members with means 2 and 3 give 5.
			setMean(getMean() + result.getMean());
		}
	}
	
	
	public StatisticsContextResult[] getAllResults()
	{
		return (StatisticsContextResult[]) members.toArray(new StatisticsContextResult[members.size()]);
	}
	
	public StatisticsContextResult getFirstResult()
	{
		if(members.isEmpty())
		{
			return null;
		}
		return (StatisticsContextResult) members.get(0);
	}
	
	public StatisticsContextResult getLastResult()
	{
		if(members.isEmpty())
		{
			return null;
		}
		return (StatisticsContextResult) members.get(members.size()-1);
	}
	
	public StatisticsTimeUnitResult getUpdatedResult()
	{
		StatisticsTimeUnitResult[] turs = getAllResults();
		StatisticsTimeUnitResult tur = null;
		// The first member's updated result seeds the merge, and each later one is folded in
		// through addTimeUnitResult with no weight function; with no members the result is null.
		for(int i = 0; i < turs.length; i++)
		{
			if(tur == null)
			{
				tur = turs[i].getUpdatedResult();
			}
			else
			{
				tur = tur.addTimeUnitResult(turs[i].getUpdatedResult(), null);
			}
			
		}
		return tur;
	}
}
