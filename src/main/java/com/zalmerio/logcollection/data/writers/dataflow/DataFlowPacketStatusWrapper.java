package com.zalmerio.logcollection.data.writers.dataflow;

import java.io.Serializable;

/**
 * Holds the status of one sender for a packet, in the form kept in the packet writer's meta data;
 * the time it was set goes with it.
 */
public class DataFlowPacketStatusWrapper implements Serializable {
	private static final long serialVersionUID = -5312904811278436120L;

	protected DataFlowPacketStatus status;

	protected long timestamp;

	public DataFlowPacketStatusWrapper() {
	}

	public DataFlowPacketStatusWrapper(DataFlowPacketStatus status) {
		setStatus(status);
	}

	public DataFlowPacketStatus getStatus() {
		return status;
	}

	/**
	 * Also stamps the current time.
	 */
	public void setStatus(DataFlowPacketStatus status) {
		this.status = status;
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String toString() {
		return String.valueOf(status);
	}
}
