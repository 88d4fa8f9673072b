/*
 * Serializable description of one statistics data slice: its keys, fixed values, function index,
 * merge type and the time bounds of its result, optionally split into child slices. inTimeRange
 * decides whether a time or interval touches the slice. It checks the start bound first, then
 * either the overflow end or, when no overflow end is set, the plain end, and finally the child
 * slices. Non-positive bounds count as unset and are skipped.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.GroupRepresentative;

public class SearchDataStatisticsData implements Serializable, Cloneable {

	private static final long serialVersionUID = 8484466518633535354L;
	
	protected String statisticsKey;
	protected String timeFrameKey;
	
	protected long resultStartTime = -1;
	protected long resultEndTime = -1;
	protected long resultOverflowEndTime = -1;

	protected String fixedData[];
	protected int functionIndex = -1;
	protected String description;
	
	protected SearchDataStatisticsData multiData[];
	
	protected String mergeType = null;
	
	protected boolean continuousData = true;
	protected GroupRepresentative groupRepresentative = null;
	
	// not serializable
	transient protected Boolean checkInnerTimeRange = null;

	public String getStatisticsKey() {
		return statisticsKey;
	}

	public void setStatisticsKey(String statisticsKey) {
		this.statisticsKey = statisticsKey;
	}

	public String getTimeFrameKey() {
		return timeFrameKey;
	}

	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}

	public long getResultStartTime() {
		return resultStartTime;
	}

	public void setResultStartTime(long resultStartTime) {
		this.resultStartTime = resultStartTime;
	}

	public long getResultEndTime() {
		return resultEndTime;
	}

	public void setResultEndTime(long resultEndTime) {
		this.resultEndTime = resultEndTime;
	}

	public long getResultOverflowEndTime() {
		return resultOverflowEndTime;
	}

	public void setResultOverflowEndTime(long resultOverflowEndTime) {
		this.resultOverflowEndTime = resultOverflowEndTime;
	}

	public int getFunctionIndex() {
		return functionIndex;
	}

	public void setFunctionIndex(int functionIndex) {
		this.functionIndex = functionIndex;
	}

	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the arrays, the child slices and the group representative are shared with
		// the original.
		SearchDataStatisticsData result = (SearchDataStatisticsData)super.clone();
		return result;
	}
	
	public boolean inTimeRange(long time) {
		return inTimeRange(time, null);
	}
	
	public boolean inTimeRange(long startTime, long endTime) {
		return inTimeRange(startTime, endTime, null);
	}

	/**
	 * A single time is checked as a zero-length interval.
	 */
	public boolean inTimeRange(long time, GroupRepresentative groupRepresentative) {
		return inTimeRange(time, time, groupRepresentative);
	}

	public boolean inTimeRange(long startTime, long endTime, GroupRepresentative groupRepresentative) {
		// A non-positive start is never in range, even when no bounds are set.
		if(startTime <= 0) {
			return false;
		}
		if(this.resultStartTime > 0) {
			// This is an overlap test, not a containment test: with start bound 100 and end bound
			// 200, the interval 50–90 fails here, while 150–250 passes because its end reaches the
			// start bound and its start is not past 200.
			if(endTime < this.resultStartTime) {
				return false;
			}
		}

		// An overflow end, when set, replaces the plain end: with end 200 and overflow end 250, a
		// time of 220 is still accepted.
		if(this.resultOverflowEndTime > 0) {
			if(startTime > this.resultOverflowEndTime) {
				return false;
			}
		}

		if(this.resultOverflowEndTime <= 0 && this.resultEndTime > 0) {
			if(startTime > this.resultEndTime) {
				return false;
			}
		}
		if(multiData != null && multiData.length > 1) {
			// The configuration flag is read once and cached in a transient field, so it is read
			// again after deserialization.
			if(checkInnerTimeRange == null) {
				checkInnerTimeRange = new Boolean(getCheckInnerTimeRange());
			}
			// With the check on, the interval must also touch at least one child slice; a single
			// child is never consulted. The group representative is only forwarded to these child
			// checks.
			if(checkInnerTimeRange) {
				for(SearchDataStatisticsData multiDatum : multiData) {
					if(multiDatum.inTimeRange(startTime, endTime, groupRepresentative)) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	protected boolean getCheckInnerTimeRange() {
		// The configuration lookup passes true as the default value.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.statistics.data.checkInnerTimeRange", true);
	}

	public String[] getFixedData() {
		return fixedData;
	}

	public void setFixedData(String[] fixedData) {
		this.fixedData = fixedData;
	}

	public SearchDataStatisticsData[] getMultiData() {
		return multiData;
	}

	public void setMultiData(SearchDataStatisticsData[] multiData) {
		this.multiData = multiData;
	}

	public String getMergeType() {
		return mergeType;
	}
	
	public void setMergeType(String mergeType) {
		this.mergeType = mergeType;
	}

	public boolean isContinuousData() {
		return continuousData;
	}

	public void setContinuousData(boolean continuousData) {
		this.continuousData = continuousData;
	}

	public GroupRepresentative getGroupRepresentative() {
		return groupRepresentative;
	}

	public void setGroupRepresentative(GroupRepresentative groupRepresentative) {
		this.groupRepresentative = groupRepresentative;
	}
	

	
	
	
}
