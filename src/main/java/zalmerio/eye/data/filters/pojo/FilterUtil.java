/*
 * Turns a TimeFrameFilter into a DateFilter with min and max dates. Each bound is either an
 * absolute timestamp, or a relative number of units counted back or forward from the other bound's
 * absolute timestamp. A bound that cannot be resolved stays unset.
 */
package zalmerio.eye.data.filters.pojo;

import java.util.Date;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.DateUtil;

public class FilterUtil {

	public static DateFilter getDateFilter(TimeFrameFilter timeFrameFilter) {
		DateFilter dataDateFilter = new DateFilter();
		long startTimeFromTimeFrameFilter = computeTimeFromFilter(timeFrameFilter, true);
		long endTimeFromTimeFrameFilter = computeTimeFromFilter(timeFrameFilter, false);
		// Only positive results set a bound, so the -1 returned for a missing or unresolvable part
		// leaves that side open.
		if (startTimeFromTimeFrameFilter > 0) {
			dataDateFilter.setMinDate(new Date(startTimeFromTimeFrameFilter));
		}
		if (endTimeFromTimeFrameFilter > 0) {
			dataDateFilter.setMaxDate(new Date(endTimeFromTimeFrameFilter));
		}
		return dataDateFilter;
	}

	private static long computeTimeFromFilter(TimeFrameFilter timeFrameFilter, boolean isStartTime) {
		TimeFrameFilterPart timeFrame = isStartTime ? timeFrameFilter.getStart() : timeFrameFilter.getEnd();
		if (timeFrame == null) {
			return -1;
		}
		//getting absolute time is enough
		if (timeFrame.getType().equals("absolute")) {
			AbsoluteTimeFramePart absolute = timeFrame.getAbsolute();
			return absolute.getTimestamp();
		}
		RelativeTimeFramePart relative = timeFrame.getRelative();
		long unit = DateUtil.getTimeUnitByDesc(relative.getUnits());
		// A relative part is anchored on the opposite part's absolute timestamp. For example, with
		// end 1,000,000, unit 60,000 and amount 2, start is 1,000,000 - 120,000 = 880,000, and a
		// relative end would instead add to the start.
		TimeFrameFilterPart timeFrameFilterPart = isStartTime ? timeFrameFilter.getEnd() : timeFrameFilter.getStart();
		int index = isStartTime ? -1 : 1;
		if (timeFrameFilterPart != null && timeFrameFilterPart.getAbsolute() != null) {
			return timeFrameFilterPart.getAbsolute().getTimestamp() + index * unit * relative.getAmount();
		}
		return -1;
	}
}
