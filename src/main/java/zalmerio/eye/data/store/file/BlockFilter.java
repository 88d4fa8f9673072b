/*
 * Decides whether a block or other Persistable passes two optional date filters, one on the time
 * range its data covers and one on its read time. When the persistable's time zone differs from
 * the filter's, every compared time is shifted by one difference, computed at the data start time.
 * With neither filter set everything is accepted, null included. With a filter set, null is
 * rejected. clone gives the copy its own clones of both date filters.
 */
package zalmerio.eye.data.store.file;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.util.DateUtil;

public class BlockFilter implements Cloneable {
	
	protected String timeZone;

	protected DateFilter dataDateFilter;
	
	protected DateFilter blockDateFilter;

	protected static final Logger log = Logger.getLogger(BlockFilter.class);

	public boolean isBlockAccepted(Block block) {
		
		// A null block maps to a null header, which is rejected only when some filter is set.
		BlockHeader blockHeader = block != null ? block.getHeader() : null;
		
		return isPersistableAccepted(blockHeader);
	}

	public boolean isPersistableAccepted(Persistable persistable) {
		
		if(dataDateFilter == null && blockDateFilter == null) {
			
			return true;
		}
		
		if(persistable == null) {
			
			return false;
		}
		
		boolean result = true;
		
        String persistableTimeZone = persistable.getTimeZone();
		
		long persistableTime = persistable.getDataStartTime();
		
		long timeDiff = 0;
		
		if(!DateUtil.timeZoneMatches(persistableTimeZone, timeZone)) {
			
			// Computed once at the data start time and applied alike to the start, end and read
			// times.
			timeDiff = DateUtil.getTimeDiff(persistableTimeZone, timeZone, persistableTime);
		}

		if(dataDateFilter != null) {
		
			long minTime = dataDateFilter.getMinDate().getTime();
			
			long maxTime = dataDateFilter.getMaxDate().getTime();
			
			long dataStartTime = persistable.getDataStartTime() - timeDiff;
			
			long dataEndTime = persistable.getDataEndTime() - timeDiff;

			// Overlap test against an open interval where a bound of -1 means no limit. With min
			// 100 and max 200, data spanning 150 to 250 passes, and data spanning 200 to 300 fails
			// because its start is not below 200.
			result = ((maxTime == -1 || dataStartTime < maxTime) && (minTime == -1 || dataEndTime > minTime));
		}
		
		if(result && blockDateFilter != null) {
			
			long minReadTime = blockDateFilter.getMinDate().getTime();
			
			long maxReadTime = blockDateFilter.getMaxDate().getTime();
			
			long readTime = persistable.getReadTime() - timeDiff;
			
			// Read-time bounds are inclusive, and any bound of 0 or less means no limit, unlike
			// the -1 check on data times.
			result = (minReadTime <= 0 || readTime >= minReadTime) && (maxReadTime <= 0 || readTime <= maxReadTime);
		}

		return result;
	}

	public boolean isBlockInfoAccepted(BlockInfo blockInfo) {
		
		// Accepts every BlockInfo at this level.
		return true;
	}	
	
	public Object clone() {
		
		BlockFilter result = null;
		
		try {
			result = (BlockFilter)super.clone();
			
			if(blockDateFilter != null) {
				
				result.blockDateFilter = (DateFilter)blockDateFilter.clone();
			}
			
			if(dataDateFilter != null) {
				
				result.dataDateFilter = (DateFilter)dataDateFilter.clone();
			}
		} catch(CloneNotSupportedException e) {
			
			// On failure the error is logged and null is returned.
			log.error("Failed to clone BlockFilter " + this, e);
		}
		
		return result;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
	
		return timeZone;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
	
		this.timeZone = timeZone;
	}

	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}

	public DateFilter getBlockDateFilter() {
		return blockDateFilter;
	}

	public void setBlockDateFilter(DateFilter blockDateFilter) {
		this.blockDateFilter = blockDateFilter;
	}
	
}
