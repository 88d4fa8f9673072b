/*
 * Runs one aggregation synchronously from a LogAggregationConf and returns its time-frame results,
 * or null when aggregate throws. init runs outside the try, so a failure there propagates to the
 * caller instead of giving null.
 */
package zalmerio.eye.data.aggregate.admin;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;

public class AggregationHelper {
	protected static Logger log = Logger.getLogger(AggregationHelper.class);
	
	public static TimeFramesAggregatorResults compute(LogAggregationConf conf)
	{
		LogBrowsingManager lbm = null;
		
		AggregationManager mgr = new AggregationManager(conf);
		mgr.init();
		
		try
		{
			mgr.aggregate(false, false);
		}catch(Exception e)
		{
			log.error("Failed to aggregate "+lbm, e);
			return null;
		}
		
		return mgr.getTaresult();
	}
}
