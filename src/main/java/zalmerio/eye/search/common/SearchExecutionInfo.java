package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * How a search result was produced: the time range it covers, when the result was last updated,
 * the type of the loader that produced it (for example the saved search model loader type) and how
 * many events it matched. Times and counts are -1 when unknown.
 */
public class SearchExecutionInfo implements Serializable {

	private static final long serialVersionUID = 3049781120365813925L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long resultUpdateTime = -1;
	protected String executionType;
	protected long eventsCount = -1;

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

	public long getResultUpdateTime() {
		return resultUpdateTime;
	}

	public void setResultUpdateTime(long resultUpdateTime) {
		this.resultUpdateTime = resultUpdateTime;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public long getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(long eventsCount) {
		this.eventsCount = eventsCount;
	}

	@Override
	public String toString() {
		return "SearchExecutionInfo [startTime=" + startTime + ", endTime=" + endTime + ", resultUpdateTime=" + resultUpdateTime
				+ ", executionType=" + executionType + ", eventsCount=" + eventsCount + "]";
	}
}
