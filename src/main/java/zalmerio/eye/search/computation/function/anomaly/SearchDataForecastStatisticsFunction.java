/*
 * Forecast variant of the anomaly statistics function: before the parent computes the result time
 * frame, it stores a future interval on the data result, sized from the step.
 */
package zalmerio.eye.search.computation.function.anomaly;

import zalmerio.eye.search.common.SearchDataTimeFrame;

public class SearchDataForecastStatisticsFunction extends SearchDataAnomalyStatisticsFunction {

	private static final long serialVersionUID = -4309038988347204649L;

	@Override
	protected SearchDataTimeFrame getResultStartEndTime() {
		if (getDataResult() == null) {
			return null;
		} else {
			getDataResult().getResultStartTime();
			// A request step of -1 falls back to the step the result itself reports, and a
			// positive external step overrides both.
			long resultStep = getDataResult().getRequest().getStep();
			if (resultStep == -1) {
				resultStep = getDataResult().getResultStep();
			}
			long step = resultStep;
			long externalStep = getExternalStep();
			if (externalStep > 0) {
				step = externalStep;
			}
			// The future interval spans ten steps, e.g. a step of 60000 gives 600000.
			long FUTURE_PERIOD_TIME = 10 * step;
			getDataResult().setFutureTimeInterval(FUTURE_PERIOD_TIME);
		}
		return super.getResultStartEndTime();
	}

}
