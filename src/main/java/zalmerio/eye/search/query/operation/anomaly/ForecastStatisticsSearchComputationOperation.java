/*
 * Forecast version of the anomaly statistics operation: it swaps in a
 * SearchDataForecastStatisticsFunction and puts fixed forecast settings ahead of the user's
 * operation data before the inherited parsing runs.
 */
package zalmerio.eye.search.query.operation.anomaly;

import zalmerio.eye.search.computation.function.anomaly.SearchDataAnomalyStatisticsFunction;
import zalmerio.eye.search.computation.function.anomaly.SearchDataForecastStatisticsFunction;
import zalmerio.eye.util.StringUtil;

public class ForecastStatisticsSearchComputationOperation extends AnomalyStatisticsSearchComputationOperation {

	private static final long serialVersionUID = 3891114625311400869L;

	@Override
	protected void updateAnomalyFunction(SearchDataAnomalyStatisticsFunction result) {
		super.updateAnomalyFunction(result);

	}

	@Override
	protected SearchDataAnomalyStatisticsFunction createAnomalyFunction() {
		return new SearchDataForecastStatisticsFunction();
	}

	@Override
	protected String updateDefaultAnomalyOperationData(String anomalyOperationData) {
		anomalyOperationData = super.updateDefaultAnomalyOperationData(anomalyOperationData);

		// The defaults are put first and joined with ';'; for example user data "k:5" becomes
		// "configurationKey:forecast;showMinMaxThresholds:true;defaults.futureWindows:10;k:5", and
		// empty user data becomes just the defaults.
		String forecastDefaultOperationData = "configurationKey:forecast;showMinMaxThresholds:true;defaults.futureWindows:10";
		if (StringUtil.isNotEmpty(forecastDefaultOperationData)) {
			if (StringUtil.isNotEmpty(anomalyOperationData)) {
				anomalyOperationData = forecastDefaultOperationData + ";" + anomalyOperationData;
			} else {
				anomalyOperationData = forecastDefaultOperationData;
			}
		}
		return anomalyOperationData;
	}
}
