/*
 * Specialises the computation logic for continuous results: new time-unit results are
 * StatisticsContinuousResult objects, and a wrapper update stamps the last wrapper's time window
 * onto its last result as either available or missing data, depending on whether that result's
 * mean is positive.
 */
package zalmerio.eye.site.statistics.impl.continuous;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

public class ContinuousComputationLogic extends StatisticsComputationLogic
{		
	protected StatisticsTimeUnitResult createStatisticsTimeUnitResult()
	{
		StatisticsContinuousResult result = new StatisticsContinuousResult();
		return result;
	}
	
	protected void updateStatisticsTimeUnitResultWrapper(StatisticsTimeUnitResultWrapper w)
	{
		if(w != null)
		{
			StatisticsTimeUnitResultWrapper wrapper = w.getLastWrapper();
			if(wrapper != null)
			{
				StatisticsTimeUnitResult lastResult = wrapper.getLastResult();
				if(lastResult != null && lastResult instanceof StatisticsContinuousResult)
				{
					StatisticsContinuousResult continuousResult = (StatisticsContinuousResult) lastResult;
					long startTime = wrapper.getStartTime();
					long endTime = wrapper.getEndTime();
					// A mean of zero or below counts as missing; for example a window from 1000 to
					// 4600 records 3600 units of available or missing data.
					if(continuousResult.getMean() > 0)
					{
						continuousResult.setDataAvailableFrom(startTime);
						continuousResult.setDataAvailableTo(endTime);
						continuousResult.setAvailableData(endTime - startTime);
					}
					else
					{
						continuousResult.setDataMissingFrom(startTime);
						continuousResult.setDataMissingTo(endTime);
						continuousResult.setMissingData(endTime - startTime);
					}
				}
			}	
		}
	}

	
}
