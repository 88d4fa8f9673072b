/*
 * Holds the counters for one time frame of an aggregation: a total, a data volume and three event
 * totals, tagged with the frame's time unit; start and end times come from the superclass. A
 * shared comparator orders such frames by ascending start time and puts nulls last.
 */
package zalmerio.eye.data.aggregate;

import java.util.Comparator;

public class TimeFrameAggregatorResult extends FilterAggregationResult
{
	private static final long serialVersionUID = 6932497393285102963L;
	/**
	 * Expected to be one of the unit names in TimeFramesAggregatorResults; while it is null,
	 * drill-down from this frame yields an empty array.
	 */
	protected String timeUnit = null;
	protected long total = 0, dataVolume = 0, totalFilterEvents =0, totalKnowledgeEvents = 0, totalAnalyticsEvents = 0;

	public TimeFrameAggregatorResult() {
		super();
	}

	public TimeFrameAggregatorResult(String type) {
		super(type);
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}

	public long getTotalFilterEvents() {
		return totalFilterEvents;
	}

	public void setTotalFilterEvents(long totalFilterEvents) {
		this.totalFilterEvents = totalFilterEvents;
	}

	public long getTotalKnowledgeEvents() {
		return totalKnowledgeEvents;
	}

	public void setTotalKowledgeEvents(long totalKnowledgeEvents) {
		this.totalKnowledgeEvents = totalKnowledgeEvents;
	}

	public long getTotalAnalyticsEvents() {
		return totalAnalyticsEvents;
	}
	
	public void setTotalAnalyticsEvents(long totalAnalyticsEvents) {
		this.totalAnalyticsEvents = totalAnalyticsEvents;
	}

	
	/**
	 * Stateless, so one shared instance serves every sort of raw lists of frames.
	 */
	public static final AggTimeFrameComparator aggTimeFrameComp = new AggTimeFrameComparator();
	
	public static class AggTimeFrameComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2) {
			return compare((TimeFrameAggregatorResult)o1, (TimeFrameAggregatorResult)o2);
		}
		
		/**
		 * Reduces the start-time difference to -1, 0 or 1; for example, starts 1000 and 400 give
		 * diff 600 and return 1, so the 400 frame sorts first.
		 */
		public int compare(TimeFrameAggregatorResult t1, TimeFrameAggregatorResult t2) {
			if(t1 == t2) return 0;
			if(t1 == null) return 1;
			if(t2 == null) return -1;
			
			long diff = t1.getStartTime()- t2.getStartTime();
			return diff > 0 ? 1 : (diff < 0 ? -1: 0);
		}
	}
}
