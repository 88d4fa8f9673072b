package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.pojos.TimeRange;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the metas of the graphs of a common name that hold the given time ranges; with
 * createRangesIfAbsent, graphs are made for ranges that have none.
 */
public class GraphMetaRequest {
	private String commonGraphName;
	private Set<TimeRange> ranges = new HashSet<TimeRange>();
	private boolean createRangesIfAbsent = false;

	public String getCommonGraphName() {
		return commonGraphName;
	}

	public void setCommonGraphName(String commonGraphName) {
		this.commonGraphName = commonGraphName;
	}

	public Set<TimeRange> getRanges() {
		return ranges;
	}

	public void setRanges(Set<TimeRange> ranges) {
		this.ranges = ranges;
	}

	public void addRange(long startTime, long endTime) {
		if (ranges == null) {
			ranges = new HashSet<TimeRange>();
		}
		ranges.add(TimeRange.of(startTime, endTime));
	}

	public boolean isCreateRangesIfAbsent() {
		return createRangesIfAbsent;
	}

	public void setCreateRangesIfAbsent(boolean createRangesIfAbsent) {
		this.createRangesIfAbsent = createRangesIfAbsent;
	}
}
