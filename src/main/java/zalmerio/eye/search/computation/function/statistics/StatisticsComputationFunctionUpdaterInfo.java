package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;

/**
 * What a statistics function reports for an update, and what it is updated with: the time frame
 * its periods cover, the largest step to read with, and the start time of the last statistics
 * computed. Times and step are -1 when unknown.
 */
public class StatisticsComputationFunctionUpdaterInfo implements Serializable {

	private static final long serialVersionUID = -8025117489360122147L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long maxStep = -1;
	protected long statisticsLastStartTime = -1;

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

	public long getMaxStep() {
		return maxStep;
	}

	public void setMaxStep(long maxStep) {
		this.maxStep = maxStep;
	}

	public long getStatisticsLastStartTime() {
		return statisticsLastStartTime;
	}

	public void setStatisticsLastStartTime(long statisticsLastStartTime) {
		this.statisticsLastStartTime = statisticsLastStartTime;
	}
}
