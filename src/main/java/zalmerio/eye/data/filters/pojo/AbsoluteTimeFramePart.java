package zalmerio.eye.data.filters.pojo;

/**
 * A fixed bound of a time frame, in epoch milliseconds.
 */
public class AbsoluteTimeFramePart {

	protected long timestamp;

	public AbsoluteTimeFramePart() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
