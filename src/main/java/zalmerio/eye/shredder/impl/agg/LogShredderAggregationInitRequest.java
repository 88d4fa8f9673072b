package zalmerio.eye.shredder.impl.agg;

/**
 * Starts a shredder aggregation run for one log, given by its id.
 */
public class LogShredderAggregationInitRequest {

	protected String logId;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
