package com.zalmerio.graph.pojos;

import java.io.Serializable;
import java.util.Date;

/**
 * A time range in milliseconds, both ends included. Equal ranges are equal keys.
 */
public class TimeRange implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;

	public TimeRange(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public static TimeRange of(long startTime, long endTime) {
		return new TimeRange(startTime, endTime);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean contains(long time) {
		return time >= startTime && time <= endTime;
	}

	public boolean overlaps(TimeRange other) {
		return other != null && other.startTime <= endTime && other.endTime >= startTime;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(startTime) + Long.hashCode(endTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TimeRange)) {
			return false;
		}
		TimeRange other = (TimeRange) obj;
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public String toString() {
		return "TimeRange [" + new Date(startTime) + " - " + new Date(endTime) + "]";
	}
}
