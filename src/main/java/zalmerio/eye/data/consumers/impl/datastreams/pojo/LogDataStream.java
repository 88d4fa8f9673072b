/*
 * A single time-stamped entry of a log data stream. Subclasses add counters and extend merge to
 * combine them.
 */
package zalmerio.eye.data.consumers.impl.datastreams.pojo;

import java.io.Serializable;

public class LogDataStream implements Cloneable, Serializable {

	private static final long serialVersionUID = 4713375603272375971L;

	protected long time = 0;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Keeps the earlier of two positive times. For example, 200 merged with 100 becomes 100. The
	 * incoming time must be above zero, so merging a 0 leaves the time unchanged, and a stream at
	 * 0 stays at 0.
	 */
	public void merge(LogDataStream stream) {
		if (time != stream.time) {
			if (stream.getTime() > 0 && stream.getTime() < getTime()) {
				setTime(stream.getTime());
			}
		}
	}
	
	@Override
	public LogDataStream clone() throws CloneNotSupportedException {
		return (LogDataStream)super.clone();
	}
}
