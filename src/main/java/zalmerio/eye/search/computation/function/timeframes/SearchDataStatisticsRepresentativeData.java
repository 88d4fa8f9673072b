/*
 * Statistics data that matches a time slot by its group representative rather than by time, unless
 * a missing representative is explicitly allowed.
 */
package zalmerio.eye.search.computation.function.timeframes;

import java.util.Objects;

import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;
import zalmerio.eye.search.data.GroupRepresentative;

/*
 * just add representative information to statistic data
 */
public class SearchDataStatisticsRepresentativeData extends SearchDataStatisticsData {

	private static final long serialVersionUID = 8831993649784582247L;

	/**
	 * A null representative defers to the parent's time check only when allowNoGroupRepresentative
	 * is set. Otherwise time is ignored and the representatives must be equal, with two nulls
	 * counting as equal.
	 */
	@Override
	public boolean inTimeRange(long startTime, long endTime, GroupRepresentative groupRepresentative) {
		if (groupRepresentative == null && allowNoGroupRepresentative) {
			return super.inTimeRange(startTime, endTime, null);
		}
		return Objects.equals(this.groupRepresentative, groupRepresentative);
	}

	protected boolean allowNoGroupRepresentative = false;

	public boolean isAllowNoGroupRepresentative() {
		return allowNoGroupRepresentative;
	}

	public void setAllowNoGroupRepresentative(boolean allowNoGroupRepresentative) {
		this.allowNoGroupRepresentative = allowNoGroupRepresentative;
	}

}
