/*
 * Group representative for a time frame, identified only by its key. The key serves as its string
 * form, while the SearchDataTimeFrame is carried alongside without taking part in equality or
 * hashing.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge;

import java.util.Objects;

import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.data.GroupRepresentative;

public class TimeFrameRepresentative implements GroupRepresentative {
	private static final long serialVersionUID = -5466939552461763433L;
	protected String timeFrameKey = null;
	protected SearchDataTimeFrame searchDataTimeFrame = null;
	
	
	
	public TimeFrameRepresentative() {
	}

	public TimeFrameRepresentative(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}

	public TimeFrameRepresentative(String timeFrameKey,SearchDataTimeFrame searchDataTimeFrame) {
		this.timeFrameKey = timeFrameKey;
		this.searchDataTimeFrame = searchDataTimeFrame;
	}

	public String getTimeFrameKey() {
		return timeFrameKey;
	}

	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}

	public SearchDataTimeFrame getSearchDataTimeFrame() {
		return searchDataTimeFrame;
	}

	public void setSearchDataTimeFrame(SearchDataTimeFrame searchDataTimeFrame) {
		this.searchDataTimeFrame = searchDataTimeFrame;
	}

	@Override
	public String getAsString() {
		// May return null when built with the no-argument constructor.
		return timeFrameKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses getClass, so a subclass instance never equals a TimeFrameRepresentative.
		if (o == null || getClass() != o.getClass())
			return false;

		TimeFrameRepresentative that = (TimeFrameRepresentative) o;

		// Two instances with null keys are equal, and their hash is 0, which matches hashCode.
		return Objects.equals(timeFrameKey, that.timeFrameKey);
	}

	@Override
	public int hashCode() {
		return timeFrameKey != null ? timeFrameKey.hashCode() : 0;
	}

	@Override
	public String toString() {
		return getAsString();
	}
}
