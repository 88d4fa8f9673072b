/*
 * Flags any nonzero difference between the means as an anomaly, ignoring the baseline deviation,
 * while createResult and alerts come unchanged from the default logic.
 */
package zalmerio.eye.reports.anomaly.impl;

import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public class MinAnomalyTimeUnitResultLogic extends DefaultAnomalyTimeUnitResultLogic {
	
	private static final long serialVersionUID = -1444703954922482683L;
	
	public boolean thresholdExceeded(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {

		if (base == null || tur == null)
			return false;

		double tDiff = tur.getMean() - base.getMean();
			// For example, means of 100.5 and 100 count as exceeded, however large the deviation.
			return tDiff != 0;

	}
	
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",
				"zalmerio.eye.reports.anomaly.impl.MinAnomalyTimeUnitResultLogic");
	}
	
}
