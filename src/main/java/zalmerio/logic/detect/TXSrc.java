package zalmerio.logic.detect;

/**
 * One source sampled by the TXDetector: a log, optionally narrowed by one of its filters, and the
 * indexes of the key columns that tie its records to records of other sources.
 */
public class TXSrc {

	protected String logId;
	protected String filterId;
	protected int[] keyIndex;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public int[] getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int[] keyIndex) {
		this.keyIndex = keyIndex;
	}
}
