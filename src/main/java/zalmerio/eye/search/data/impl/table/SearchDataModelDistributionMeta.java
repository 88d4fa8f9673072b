package zalmerio.eye.search.data.impl.table;

/**
 * Meta of a table that holds a distribution over time: the time range the distribution was
 * computed for (-1 when unset), so it can be shown over time.
 */
public class SearchDataModelDistributionMeta extends SearchDataModelTableMeta {

	private static final long serialVersionUID = -2736510985233741806L;

	protected long startTime = -1;
	protected long endTime = -1;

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
}
