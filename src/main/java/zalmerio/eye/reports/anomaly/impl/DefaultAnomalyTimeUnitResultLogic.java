/*
 * Decides whether a time unit's mean differs from a baseline's mean by more than the baseline's
 * standard deviation times a factor. When it does, createResult records the signed difference, a
 * percent distance and the direction in an AnomalyTimeUnitResult. getAnomalyAlert asks the alert
 * definitions of a group in turn and returns the first alert any of them produces. computeAnomaly
 * returns an empty AnomalyResults.
 */
package zalmerio.eye.reports.anomaly.impl;

import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public class DefaultAnomalyTimeUnitResultLogic extends AnomalyComputationLogic {
	private static final long serialVersionUID = 5648202451784420570L;
	public static final double DEFAULT_MIN_TOTAL_DIFF = 1;
	public static final double DEFAULT_MIN_PERCENT = 0;
	public static final double DEFAULT_PERCENT_BY_ZERO = 0;
	public static final double DEFAULT_STANDARD_DEV_FACTOR = 1;

	protected double minTotalDiff = DEFAULT_MIN_TOTAL_DIFF;
	protected double minPercent = DEFAULT_MIN_PERCENT;
	protected double percentByZero = DEFAULT_PERCENT_BY_ZERO;
	/**
	 * Scales the baseline standard deviation in thresholdExceeded; with the default of 1, a
	 * difference must be larger than one standard deviation.
	 */
	protected double standartDevFactor = DEFAULT_STANDARD_DEV_FACTOR;
	public static final String DEFAULT_LOGIC = "default";

	protected String timeFrameType;
	protected long steps;

	public DefaultAnomalyTimeUnitResultLogic() {

	}

	public AnomalyTimeUnitResult createResult(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {
		if (base == null || tur == null)
			return null;

		// Goes through thresholdExceeded, so a subclass that overrides it changes which units get
		// a result.
		if (thresholdExceeded(tur, base)) {
			double tDiff = tur.getMean() - base.getMean();

			// If either mean is zero the ratio is replaced by percentByZero. With the default of 0
			// this reports 100 percent.
			double p = (base.getMean() != 0 && tur.getMean() != 0 ? tur
					.getMean()
					/ base.getMean() : percentByZero);

			// Over follows the sign of the mean difference, also when a zero mean replaced the ratio.
			boolean over = tDiff > 0;
			// Converts the ratio to percent distance from the base. Ratio 1.25 gives 25; ratio 0.8
			// gives 20.
			if (p > 1) {
				// For example, mean 150 against base 100 gives ratio 1.5 and a percent of 50.
				p = (p - 1) * 100;
			} else {
				p = (1 - p) * 100;
			}

			AnomalyTimeUnitResult result = new AnomalyTimeUnitResult(tur);
			result.setDelta(tDiff);
			result.setPercent(p);
			result.setOver(over);

			return result;
		}

		return null;
	}

	/**
	 * With base mean 100, deviation 10 and factor 1, a mean of 111 differs by 11 and exceeds the
	 * threshold, while 110 does not, because the comparison is strict. A zero difference is never
	 * exceeded, even when the deviation is 0.
	 */
	public boolean thresholdExceeded(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {

		if (base == null || tur == null)
			return false;

		double tDiff = tur.getMean() - base.getMean();
		if (tDiff == 0)
			return false;

		double fsd = base.getStandardDeviation() * standartDevFactor;
		return Math.abs(tDiff) > fsd;
	}

	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base, String alertGroup) {
		if (alertGroup == null || base == null || tur == null)
			return null;

		double tDiff = tur.getMean() - base.getMean();
		if (tDiff == 0)
			return null;

		AnomalyAlert alert = null;
		// The order of the definitions decides which alert wins, since the loop stops at the first
		// non-null one.
		AnomalyAlertDefinition[] alertsDefs = getAnomalyAlertDefinitionsList(alertGroup);

		if (alertsDefs == null)
			return null;

		for (int i = 0; i < alertsDefs.length; i++) {
			// Receives the raw means and the unscaled baseline deviation; standartDevFactor plays
			// no part in alerts.
			alert = alertsDefs[i].getAnomalyAlert(tur.getMean(),
					base.getMean(), base.getStandardDeviation());
			if (alert != null) {
				break;
			}
		}

		return alert;
	}

	protected void updateElementWithClassKey(Element elem) {
		// Uses the runtime class name, so a subclass without its own override records its own
		// name.
		elem.setAttribute("classKey", this.getClass().getName());
	}

	public AnomalyResults computeAnomaly(AnomalyQuery query) {
		return new AnomalyResults();
	}

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public String getKey() {
		return DEFAULT_LOGIC;
	}
}
