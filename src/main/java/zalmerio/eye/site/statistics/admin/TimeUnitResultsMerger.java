/*
 * Abstract hook whose subclasses decide whether two time unit results can be merged.
 */
package zalmerio.eye.site.statistics.admin;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public abstract class TimeUnitResultsMerger {

	public abstract boolean canMergeResults(StatisticsTimeUnitResult first,StatisticsTimeUnitResult second);
}
