package zalmerio.eye.site.statistics.impl;

import zalmerio.eye.site.statistics.admin.TimeUnitResultsMerger;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public class DefaultTimeUnitResultsMerger extends TimeUnitResultsMerger
{					
	public static final double DEFAULT_MAX_TOTAL_DIFF = 10;
	public static final double DEFAULT_MAX_PERCENT = 30;
	public static final double DEFAULT_PERCENT_BY_ZERO = 30;
	
	protected double maxTotalDiff = DEFAULT_MAX_TOTAL_DIFF;
	protected double maxPercent = DEFAULT_MAX_PERCENT;
	protected double percentByZero = DEFAULT_PERCENT_BY_ZERO;
	
	/**
	 * Two results merge when their means differ by less than maxTotalDiff, or their
	 * ratio differs from 1 by under maxPercent percent. Either one null means no merge.
	 */
	public boolean canMergeResults(StatisticsTimeUnitResult result1, StatisticsTimeUnitResult result2)
	{
		if(result1 != null && result2 != null)
		{
			double tDiff = Math.abs(result1.getMean() - result2.getMean());
			double p = 0;
			// A zero mean would give a zero or infinite ratio, so percentByZero is used as the
			// percent instead.
			if(result1.getMean() != 0 && result2.getMean() != 0)
			{
				p = result1.getMean() / result2.getMean();
			}
			else
			{
				p = percentByZero;
			}
			
			// The absolute difference is used, so the order of the results does not matter.
			if(tDiff < maxTotalDiff)
			{
				return true;
			}
			else
			{
				if(p > 1)
				{
					// Ratio to percent distance, e.g. 1.2 gives 20 and 0.8 gives 20.
					p = (p - 1) * 100;
				}
				else
				{
					p = (1 - p) * 100;
				}
				
				if(p < maxPercent)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
	}

	
}
