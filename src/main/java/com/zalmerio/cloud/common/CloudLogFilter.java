package com.zalmerio.cloud.common;

/**
 * Which cloud log records to collect: a time frame (milliseconds, 0 for open) and the lowest
 * severity (-1 for all).
 */
public class CloudLogFilter {
	private long startTime = 0;
	private long endTime = 0;
	private int minSeverity = -1;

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

	public int getMinSeverity() {
		return minSeverity;
	}

	public void setMinSeverity(int minSeverity) {
		this.minSeverity = minSeverity;
	}

	/**
	 * Whether a record of this time and severity is to be collected.
	 */
	public boolean accept(long time, int severity) {
		if (startTime > 0 && time < startTime) {
			return false;
		}
		if (endTime > 0 && time > endTime) {
			return false;
		}
		return minSeverity < 0 || severity >= minSeverity;
	}
}
