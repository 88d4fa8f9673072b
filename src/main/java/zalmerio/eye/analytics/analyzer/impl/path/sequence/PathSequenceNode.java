/*
 * One step of a path: a key, a timestamp and a DataReference. Equality compares keys only, and the
 * string forms give the key alone, a caret-separated write form, or a readable form with the
 * timestamp shown as a Date.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.Date;

import zalmerio.eye.data.source.DataReference;

public class PathSequenceNode {

	private String key;
	private long timestamp;

	private DataReference dataReference;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public DataReference getDataReference() {
		return dataReference;
	}

	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}

	/**
	 * Two distinct nodes are equal when their keys are equal, whatever their timestamps or data
	 * references. The comparison calls equals on this node's key, so that key must be non-null.
	 */
	public boolean equals(Object other) {
		boolean equals = false;

		if (other == null) {
			equals = false;
		} else if (!(other instanceof PathSequenceNode)) {
			equals = false;
		} else if (this == other) {
			equals = true;
		} else {
			PathSequenceNode otherNode = (PathSequenceNode) other;

			equals = getKey().equals(otherNode.getKey());
		}

		return equals;
	}

	public String toShortString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(key);

		return buffer.toString();
	}

	/**
	 * Example: key A, timestamp 50 and no data reference give "A^50^null".
	 */
	public String toWriteString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(key);
		buffer.append("^");
		buffer.append(timestamp);
		buffer.append("^");
		buffer.append(dataReference);

		return buffer.toString();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("PathSequenceNode: key = ");
		buffer.append(key);

		buffer.append(", timestamp = ");
		buffer.append(new Date(timestamp));

		buffer.append(", dataReference = ");
		buffer.append(dataReference);

		return buffer.toString();
	}

}
