/*
 * Counts occurrences of one issue described by an info object; name, query filter, risk,
 * confidence, id, type and ordering are all read from that info, so it must be set before those
 * getters or compareTo are used.
 */
package zalmerio.eye.data.common.prepared.types;

import zalmerio.eye.data.common.prepared.PreparedDataResult;

public class AnalyticsIssuePreparedDataResult extends PreparedDataResult 
	implements Comparable<AnalyticsIssuePreparedDataResult> {
	private static final long serialVersionUID = -8651960321509279821L;

	protected AnalyticsIssueInfoDataResult info = null;
	protected long count = 0;

	public AnalyticsIssuePreparedDataResult() {
	}

	public AnalyticsIssuePreparedDataResult(AnalyticsIssueInfoDataResult info) {
		this.info = info;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
	
	public void increaseCount(long count) {
		this.count += count;
	}

	public String getName() {
		return info.getName();
	}

	public String getQueryFilter() {
		return info.getQueryFilter();
	}

	public int getRisk() {
		return info.getRisk();
	}

	public int getConfidence() {
		return info.getConfidence();
	}

	public String getId() {
		return info.getId();
	}

	public String getType() {
		return info.getType();
	}

	public AnalyticsIssueInfoDataResult getInfo() {
		return info;
	}
	
	public void setInfo(AnalyticsIssueInfoDataResult info) {
		this.info = info;
	}
	
	/**
	 * Adds the other count to this one and leaves info untouched, so callers pair issues by
	 * compareTo first; e.g. 2 merged with 3 gives 5.
	 */
	@Override
	public void merge(PreparedDataResult result) {
		super.merge(result);
		if (result instanceof AnalyticsIssuePreparedDataResult) {
			final AnalyticsIssuePreparedDataResult simpleResult = (AnalyticsIssuePreparedDataResult)result;
			this.count += simpleResult.getCount();
		}
	}

	@Override
	public String toString() {
		return "{\"info\":" + this.info
				+ ", \"count\":" + this.count + "}";
	}

	/**
	 * Ordering comes entirely from the info objects, and the analytics result relies on it to line
	 * up two issue lists.
	 */
	@Override
	public int compareTo(AnalyticsIssuePreparedDataResult o) {
		return info.compareTo(o.getInfo());
	}
	
	@Override
	public long getMemorySize() {
		// The inherited 4 plus 8 and 8 for info and 8 for count, 28 in total.
		return super.getMemorySize() + 8 + 8 /* info */ 
								+ 8 /* count */;
	}
}
