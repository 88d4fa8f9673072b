/*
 * Trend-specific subtype of AnomalyTimeUnitResult that adds no members of its own.
 */
package zalmerio.eye.reports.anomaly.impl.trends;

import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;

public class TrendsAnomalyResult extends AnomalyTimeUnitResult{

}
