package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

/**
 * One piece of data read from a plug-in data source: the data, its length, when it was read, and
 * where it is.
 */
public class DataResult {
	private Object data;
	private long dataLength;
	private long readTimestamp;
	private DataSourceReference reference;

	public DataResult() {
	}

	public DataResult(Object data, long dataLength, long readTimestamp, DataSourceReference reference) {
		this.data = data;
		this.dataLength = dataLength;
		this.readTimestamp = readTimestamp;
		this.reference = reference;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public long getReadTimestamp() {
		return readTimestamp;
	}

	public void setReadTimestamp(long readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public DataSourceReference getReference() {
		return reference;
	}

	public void setReference(DataSourceReference reference) {
		this.reference = reference;
	}
}
