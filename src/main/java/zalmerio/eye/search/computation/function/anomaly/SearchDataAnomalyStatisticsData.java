/*
 * Statistics data for anomaly functions that also carries over-time info through a plain getter
 * and setter, and takes its inner-time-range check setting from configuration.
 */
package zalmerio.eye.search.computation.function.anomaly;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;

public class SearchDataAnomalyStatisticsData extends SearchDataStatisticsData {
	
	
	
	private static final long serialVersionUID = -2400431164318720374L;
	
	
	
	protected AnomalyOverTimeFunctionInfo overtimeInfo;

	
	
	
	public AnomalyOverTimeFunctionInfo getOvertimeInfo() {
		return overtimeInfo;
	}

	public void setOvertimeInfo(AnomalyOverTimeFunctionInfo overtimeInfo) {
		this.overtimeInfo = overtimeInfo;
	}

	
	
	@Override
	protected boolean getCheckInnerTimeRange() {
		// The property is looked up on every call, with true passed as the fallback value.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.anomaly.statistics.data.checkInnerTimeRange", true);
	}
}
