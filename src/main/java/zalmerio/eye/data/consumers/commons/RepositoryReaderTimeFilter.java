/*
 * Describes a filter over a time range with a step, held as three longs that default to -1.
 * EMPTY_FILTER is a shared instance whose setters do nothing, so it keeps those defaults.
 * equalsInfo compares content, and clone copies the three primitives.
 */
package zalmerio.eye.data.consumers.commons;

import java.util.Date;

public class RepositoryReaderTimeFilter implements Cloneable {
	
	/**
	 * Shared by reference, so it must stay unchanged. Its overridden setters make it so.
	 */
	public static final RepositoryReaderTimeFilter EMPTY_FILTER = new RepositoryReaderEmptyTimeFilter();
	
	protected long minTime = -1L;
	protected long maxTime = -1L;
	protected long step = -1L;
	
	public RepositoryReaderTimeFilter() {
	}
	
	public RepositoryReaderTimeFilter(long minTime, long maxTime, long step) {
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.step = step;
	}
	
	public long getMinTime() {
		return minTime;
	}
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}
	public long getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}
	
	/**
	 * Returns true only when minTime, maxTime and step are all equal. For example, (0,100,10) and
	 * (0,100,5) differ.
	 */
	public boolean equalsInfo(RepositoryReaderTimeFilter filter) {
		if (this == filter)
			return true;
		if (filter == null)
			return false;
		if (this.minTime != filter.minTime)
			return false;
		if (this.maxTime != filter.maxTime)
			return false;
		if (this.step != filter.step)
			return false;
		return true;
	}

	public static class RepositoryReaderEmptyTimeFilter extends RepositoryReaderTimeFilter {
		@Override
		public void setMinTime(long minTime) {
			
		}
		

		@Override
		public void setMaxTime(long maxTime) {
			
		}

		@Override
		public void setStep(long step) {
			
		}
	}

	@Override
	public RepositoryReaderTimeFilter clone() throws CloneNotSupportedException {
		return (RepositoryReaderTimeFilter)super.clone();
	}
	
	@Override
	public String toString() {
		// Times of zero or less print as an empty quoted string. For example, the default -1 gives
		// "minTime":"". A positive value goes through Date.toString. Step always prints as its raw
		// number.
		return "{\"minTime\":\""+(minTime<=0?"":new Date(minTime)) +"\", \"maxTime\":\""+(maxTime<=0?"":new Date(maxTime)) +"\", \"step\":"+step+"}";
	}
}
