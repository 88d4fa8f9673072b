/*
 * Tracks a linear query's progress as a count of records read against a target count, plus an
 * optional status object; being cloneable and serializable, a snapshot can be copied or sent.
 */
package zalmerio.eye.data.linear;

import java.io.Serializable;

import zalmerio.eye.common.Status;

public class LinearQueryStatus implements Cloneable,Serializable {

	private static final long serialVersionUID = -416181954215129603L;

	protected int recordsReaded;
	protected int recordsToRead;

	protected Status status = null;

	/**
	 * Zeroes both counters only; the status is left as it is.
	 */
	public void reset() {
		this.recordsReaded = 0;
		this.recordsToRead = 0;
	}

	public int getRecordsReaded() {
		return recordsReaded;
	}

	public void addRecordsReaded() {
		this.recordsReaded++;
	}

	public void setRecordsReaded(int recordsReaded) {
		this.recordsReaded = recordsReaded;
	}

	public int getRecordsToRead() {
		return recordsToRead;
	}

	public void setRecordsToRead(int recordsToRead) {
		this.recordsToRead = recordsToRead;
	}

	/**
	 * Object.clone copies field by field, so the clone shares the same Status instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

}
