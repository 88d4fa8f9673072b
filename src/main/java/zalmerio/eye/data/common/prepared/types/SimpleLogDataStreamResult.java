/*
 * One time bucket of a log stream carrying a count and a data volume, both summed when buckets
 * with matching times are merged.
 */
package zalmerio.eye.data.common.prepared.types;

import zalmerio.eye.data.common.prepared.PreparedDataResult;
import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.util.DateUtil;

public class SimpleLogDataStreamResult extends PreparedTimeDataResult {
	private static final long serialVersionUID = -5054943292313367407L;
	
	protected long count = 0;
	protected long dataVolume = 0;
	
	public SimpleLogDataStreamResult() {
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
	
	public void increaseCount(long count) {
		this.count += count;
	}

	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}
	
	public void increaseDataVolume(long dataVolume) {
		this.dataVolume += dataVolume;
	}
	
	/**
	 * The parent keeps the earliest positive time, then both totals add up; e.g. count 3 and
	 * volume 100 merged with count 2 and volume 50 give 5 and 150.
	 */
	@Override
	public void merge(PreparedDataResult result) {
		super.merge(result);
		if (result instanceof SimpleLogDataStreamResult) {
			final SimpleLogDataStreamResult simpleResult = (SimpleLogDataStreamResult)result;
			this.count += simpleResult.getCount();
			this.dataVolume += simpleResult.getDataVolume();
		}
	}

	@Override
	public String toString() {
		return "{\"count\":" + this.count + ", \"dataVolume\":" + this.dataVolume 
				+ ", \"time\":" + (this.time > 0 ? "\"" + DateUtil.formatDate(this.time) + "\"" : "") + "}";
	}

	@Override
	public long getMemorySize() {
		// The parent's 12 plus 8, so 20 in total.
		return super.getMemorySize() + 8;
	}
}
