/*
 * Narrows the result held by StatisticsTimeUnitResultWrapper to StatisticsTrendsResult.
 */
package zalmerio.eye.site.statistics.impl.trends;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

/**
 * A wrapper around {@link StatisticsTrendsResult}.
 * 
 */
public class StatisticsTrendsResultWrapper extends StatisticsTimeUnitResultWrapper {
	
	public StatisticsTrendsResultWrapper() 
	{
	}
	
	public StatisticsTrendsResult getTrendsResult() 
	{
		StatisticsTimeUnitResult result = super.getResult();
		// Returns null both when there is no result and when the wrapped result is another type,
		// since instanceof is false for null.
		if (result instanceof StatisticsTrendsResult) {
			return (StatisticsTrendsResult) result;
		}
		return null;
	}
	
	public StatisticsTrendsResult getLastTrendsResult() 
	{
		StatisticsTimeUnitResult result = super.getLastResult();
		if (result instanceof StatisticsTrendsResult) {
			return (StatisticsTrendsResult) result;
		}
		return null;
	}
	
}
