/*
 * Result entry stamped with a time, which merging holds at the earliest positive value; the size
 * estimate adds 8 for it to the base 4.
 */
package zalmerio.eye.data.common.prepared;

import java.io.Serializable;

public class PreparedTimeDataResult extends PreparedDataResult implements Cloneable, Serializable {
	private static final long serialVersionUID = 3802542440461423212L;
	
	protected long time = 0;

	public PreparedTimeDataResult() {
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * A positive incoming time replaces this one only when it is smaller; e.g. 100 merged with 50
	 * gives 50, while 0 merged with 50 stays 0 and 50 merged with 0 stays 50.
	 */
	@Override
	public void merge(PreparedDataResult result) {
		super.merge(result);
		if (result instanceof PreparedTimeDataResult) {
			final PreparedTimeDataResult timeResult = (PreparedTimeDataResult)result;
			if (this.time != timeResult.time) {
				if (timeResult.getTime() > 0 && timeResult.getTime() < getTime()) {
					setTime(timeResult.getTime());
				}
			}
		}
	}
	
	@Override
	public PreparedTimeDataResult clone() throws CloneNotSupportedException {
		return (PreparedTimeDataResult)super.clone();
	}
	
	@Override
	public long getMemorySize() {
		return super.getMemorySize() + 8 /* time */;
	}
}
