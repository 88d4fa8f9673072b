package zalmerio.eye.search.ui.model.result;

import java.io.Serializable;

/**
 * The time frame, in milliseconds, for opening a record's log analytics.
 */
public class AnalyticsLink implements Serializable {

	private static final long serialVersionUID = 8114700625394516820L;

	private long startTime;
	private long endTime;

	public AnalyticsLink() {
	}

	public AnalyticsLink(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
