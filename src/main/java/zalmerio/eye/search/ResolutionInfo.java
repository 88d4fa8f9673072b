/*
 * Holds one aggregation time frame as display text, a key and its length in milliseconds.
 * SavedSearch.getSelectedAggregationTimeFrames fills one for each well-formed configured entry
 * through the no-argument constructor and setters.
 */
package zalmerio.eye.search;

public class ResolutionInfo {
	private String timeFrameStr;
	private String timeFrameKey;
	/**
	 * Length of the frame: the parsed multiplier times the millisecond value DateUtil gives for
	 * the unit word. It stays 0 until set.
	 */
	private long timeFrameInMillis;
	
	
	
	public ResolutionInfo() {
		super();
	}
	public ResolutionInfo(String timeFrameStr, String timeFrameKey, long timeFrameInMillis) {
		super();
		this.timeFrameStr = timeFrameStr;
		this.timeFrameKey = timeFrameKey;
		this.timeFrameInMillis = timeFrameInMillis;
	}
	public void setTimeFrameStr(String timeFrameStr) {
		this.timeFrameStr = timeFrameStr;
	}
	public String getTimeFrameStr() {
		return timeFrameStr;
	}
	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}
	public String getTimeFrameKey() {
		return timeFrameKey;
	}
	public void setTimeFrameInMillis(long timeFrameInMillis) {
		this.timeFrameInMillis = timeFrameInMillis;
	}
	public long getTimeFrameInMillis() {
		return timeFrameInMillis;
	}
	
	
	
}
