/*
 * Adds typed access to a wrapper's results: both getters return the base class's result or last
 * result cast to StatisticsContinuousResult, or null when it is null or of another type.
 */
package zalmerio.eye.site.statistics.impl.continuous;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

public class StatisticsContinuousResultWrapper extends StatisticsTimeUnitResultWrapper
{

	public StatisticsContinuousResult getTrendsResult()
	{
		StatisticsTimeUnitResult result = super.getResult();
		if(result instanceof StatisticsContinuousResult)
		{
			return (StatisticsContinuousResult)result;
		}
		else
		{
			return null;
		}
	}
	public StatisticsContinuousResult getLastTrendsResult()
	{
		StatisticsTimeUnitResult result = super.getLastResult();
		if(result instanceof StatisticsContinuousResult)
		{
			return (StatisticsContinuousResult)result;
		}
		else
		{
			return null;
		}	
	}
}
