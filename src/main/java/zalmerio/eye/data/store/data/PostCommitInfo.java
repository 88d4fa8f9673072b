/*
 * Accumulates statistics across commits: a total size, two counters, the earliest and latest time
 * and a running average time. updateFromCommitInfo folds another instance into this one, treating
 * -1 as an unset time, and reset restores every field to its empty value.
 */
package zalmerio.eye.data.store.data;

import java.util.Calendar;

import zalmerio.eye.util.ZalmerioUtil;

public class PostCommitInfo {

	protected Calendar cal = null;

	protected long dataSize = 0;

	protected long dataCount = 0;

	protected long dataCount2 = 0;

	protected long minTime = -1;

	protected long maxTime = -1;

	protected long averageTime = -1;


	public void reset() {
		this.cal = null;
		this.dataSize = 0;
		this.dataCount = 0;
		this.dataCount2 = 0;
		this.minTime = -1;
		this.maxTime = -1;
		this.averageTime = -1;
	}

	public void updateFromCommitInfo(PostCommitInfo info) {

		long dataSize2 = info.getDataSize();
		long dataCount2 = info.getDataCount();
		long dataCount_2 = info.getDataCount2();
		long averageTime2 = info.getAverageTime();

		// When no average is set yet (-1), the incoming one is taken as is. Otherwise
		// computeAverage is given each side's average with its count, so the counts must be added
		// only after this step.
		if (this.averageTime == -1) {
			setAverageTime(averageTime2);
		} else {
			setAverageTime(ZalmerioUtil.computeAverage(this.averageTime, this.dataCount, averageTime2, dataCount2));
		}

		setDataSize(this.dataSize + dataSize2);
		setDataCount(this.dataCount + dataCount2);
		setDataCount2(this.dataCount2 + dataCount_2);

		long minTime2 = info.getMinTime();
		// Replaced when this side is unset, or when the incoming value is set and smaller. For
		// example, with this side at 500, an incoming -1 keeps 500 and an incoming 300 gives 300.
		if (this.minTime == -1 || minTime2 != -1 && minTime2 < this.minTime) {

			setMinTime(minTime2);
		}

		// A plain comparison is enough because unset is -1: an incoming -1 never replaces a set
		// maximum, and any non-negative value replaces -1.
		if (info.getMaxTime() > this.maxTime) {

			setMaxTime(info.getMaxTime());
		}

	}

	public Calendar getCal() {

		return cal;
	}

	public void setCal(Calendar cal) {

		this.cal = cal;
	}

	public long getDataSize() {

		return dataSize;
	}

	public void setDataSize(long dataSize) {

		this.dataSize = dataSize;
	}

	public long getDataCount() {

		return dataCount;
	}

	public void setDataCount(long dataCount) {

		this.dataCount = dataCount;
	}

	public long getDataCount2() {

		return dataCount2;
	}

	public void setDataCount2(long dataCount2) {

		this.dataCount2 = dataCount2;
	}

	public long getMinTime() {

		return minTime;
	}

	public void setMinTime(long minTime) {

		this.minTime = minTime;
	}

	public long getMaxTime() {

		return maxTime;
	}

	public void setMaxTime(long maxTime) {

		this.maxTime = maxTime;
	}

	public long getAverageTime() {

		return averageTime;
	}

	public void setAverageTime(long averageTime) {

		this.averageTime = averageTime;
	}

}
