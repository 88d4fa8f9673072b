/*
 * Holds one log's accumulated size, timestamps, block ids and latest data commit, and derives
 * block counts, event counts, averages and first and last data references from that commit.
 * addDailyDataSizeToCurrentDate raises the size and updateSizeAfterDeletion lowers it, both under
 * the instance lock. The first also feeds a statistics object when the configuration flag allows.
 * Most queries walk lastDataCommit, then ZalmerioFilesInfo, then StoreFilesInfo, then the store
 * file infos. When a link is missing or the data info is not a files info, they fall back to 0,
 * -1, false or null. lastDataCommit is transient, so a deserialized instance has no commit until
 * setLastDataCommit is called, and that call also refreshes lastDataRef and the persistency data
 * version.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.file.FileDataPosition;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.data.store.log.issues.LogDataInfoIssues;

public class LogDataInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 2823614279722490744L;
	public static final String LOG_DATA_INFO_SER_FILE_NAME = "logDataInfo.ser";

	/**
	 * Read once at class load from configuration and defaulting to true; turning it off stops
	 * statistics collection but not size accounting.
	 */
	public static final boolean SAVE_STATISTICS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.statistics.enable", true);
	
	protected String lbmId;
	protected LbmPersistencyInfo lbmPersistencyInfo;
	protected long size;
	protected long lastUpdated;
	protected long storeLastModified;
	protected long onlineLastModified;
	protected long minBlockId;
	protected long maxBlockId;
	protected String lastDataRef;
	/**
	 * addDailyDataSizeToCurrentDate and reset set this to null, and updateFromLogDataInfo only
	 * copies it; while it is null, getSortedBucketDataSizes returns null.
	 */
	protected HashMap<Long, BucketDataSize> dailyDataSizes;
	protected LogDataInfoStatistics statistics = null;
	protected LogDataInfoIssues dataIntegrityIssues = null;

	/**
	 * Not serialized, so a deserialized instance reports no data, no files, 0 blocks and -1
	 * averages until setLastDataCommit is called.
	 */
	protected transient DataCommit lastDataCommit;
	
	protected static final int dailyDataSizesToKeep = 8;

	protected static final BucketDataSizeComparator bucketDataSizeSizeComp = new BucketDataSizeComparator();
	
	protected static final Logger log = Logger.getLogger(LogDataInfo.class);

	public LogDataInfo(String lbmId) {
		this.lbmId = lbmId;
	}
	
	/**
	 * Returns a new list in ascending bucket start time, or null (not an empty list) when no map
	 * is held; the list is separate from the map but the elements are shared.
	 */
	public List<BucketDataSize> getSortedBucketDataSizes(){
		List<BucketDataSize> list = null;
		if(dailyDataSizes != null){
			list = new ArrayList<BucketDataSize>(dailyDataSizes.values());
			Collections.sort(list, bucketDataSizeSizeComp);
		}
		return list;
	}

	/**
	 * size grows even when statistics are disabled; the flag only controls whether the statistics
	 * object is created and fed, with cal passed through alongside the current wall-clock time.
	 */
	public synchronized void addDailyDataSizeToCurrentDate(long dataSize, Calendar cal) {
		size += dataSize;

		if(SAVE_STATISTICS == false) return;
		
		long curr = System.currentTimeMillis();

		if (statistics == null) {
			statistics = new LogDataInfoStatistics();
		}

		statistics.addData(dataSize, curr, cal);
		
		// After statistics receive the data, the map is dropped, so getSortedBucketDataSizes
		// returns null from then on.
		if (dailyDataSizes != null) {
		  dailyDataSizes = null;	
		}
	}
	
	/**
	 * There is no floor at zero; removing more than was recorded makes size negative, which makes
	 * the final size check in hasData false.
	 */
	public synchronized void updateSizeAfterDeletion(long dataSize) {
		size -= dataSize;
	}


	/**
	 * Orders by bucketStartTime only, ascending, matching BucketDataSize.equals; explicit
	 * comparisons avoid the overflow that subtracting two longs could cause.
	 */
	static class BucketDataSizeComparator implements Comparator<BucketDataSize> 
	{
		@Override
		public int compare(BucketDataSize o1, BucketDataSize o2) {
			long bucketStartTime1 = o1.bucketStartTime;
			long bucketStartTime2 = o2.bucketStartTime;
			if(bucketStartTime1 > bucketStartTime2){
				return 1;
			}else if(bucketStartTime1 < bucketStartTime2){
				return -1;
			}else{
				return 0;
			}
		}
	}
	

	/**
	 * Copies every state field except lbmId and lbmPersistencyInfo, so this object keeps its own
	 * identity. The map, statistics, issues and commit are shared by reference, so later changes
	 * through either object show in both. A null source leaves this object unchanged.
	 */
	public void updateFromLogDataInfo(LogDataInfo logDataInfo) {
		if (logDataInfo != null) {
			size = logDataInfo.size;
			lastUpdated = logDataInfo.lastUpdated;
			storeLastModified = logDataInfo.storeLastModified;
			onlineLastModified = logDataInfo.onlineLastModified;
			minBlockId = logDataInfo.minBlockId;
			maxBlockId = logDataInfo.maxBlockId;
			dailyDataSizes = logDataInfo.dailyDataSizes;
			lastDataRef = logDataInfo.lastDataRef;
			lastDataCommit = logDataInfo.lastDataCommit;
			statistics = logDataInfo.statistics;
			if (statistics != null) {
				// Runs on the now shared statistics object, so it affects the source instance as
				// well.
				statistics.verifyDailyDataSizesToKeep();
			}
			dataIntegrityIssues = logDataInfo.dataIntegrityIssues;
		}

	}

	
	/**
	 * True if any store file of the last commit reports a positive size, otherwise falls back to
	 * size > 0. Without a commit the result is false whatever size holds, e.g. size 500 with no
	 * commit gives false.
	 */
	public boolean hasData() {
		if (lastDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
    		ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
    		StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
    		if (storeFilesInfo != null) {
    			StoreFileInfo storeFileInfos[] = storeFilesInfo.getAllStoreFileInfos();
    			if (storeFileInfos != null) {
    				for (int i = 0; i < storeFileInfos.length; i++) {
    					if (storeFileInfos[i].getSize() > 0)
    						return true;
    				}
    			}
    		}
      }
			return getSize() > 0;
		}
		return false;
	}
	
	/**
	 * No commit yields false rather than counting as an empty commit.
	 */
	public boolean hasEmptyCommit() {
		if (this.lastDataCommit != null) {
		  return lastDataCommit.isEmpty();
		}
		return false;
	}

	

	/**
	 * True when the commit lists at least one store file, even if every one of them has size 0.
	 */
	public boolean hasFiles() {
		if (lastDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
    		ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
    		StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
    		if (storeFilesInfo != null) {
    			StoreFileInfo storeFileInfos[] = storeFilesInfo.getAllStoreFileInfos();
    			if (storeFileInfos != null && storeFileInfos.length > 0) {
    				return true;
    			}
    		}
      }
		}
		return false;
	}

	/**
	 * Estimates bytes between two block ids from the average block size, e.g. blocks 10 to 14 span
	 * 4 blocks; 1000 bytes over 20 blocks averages 50.0, giving 200. Returns -1 for a null
	 * reference, a negative id, an end not after the start, or no known blocks. The parameter
	 * lastDataRef hides the String field of the same name.
	 */
	public long getSizeDiff(StoreFileDataReference fromRef, StoreFileDataReference lastDataRef) {
		if (fromRef != null && lastDataRef != null) {
		long startBlock = fromRef.getBlockId();
		long endBlock = lastDataRef.getBlockId();
		
		if (startBlock >= 0 && endBlock >= 0 && endBlock > startBlock) {
			long numBlocks = endBlock - startBlock;
			long totalNumOfBlocks = getNumberOfBlocks();
			if (totalNumOfBlocks > 0) {
				long size = getSize();
				double avgBlockSize = (double)size / (double)totalNumOfBlocks;
				return (long)(numBlocks * avgBlockSize);
			}
		}
		}
		return -1;
	}	

	
	/**
	 * Integer division truncates, so 1000 bytes over 3 blocks gives 333; -1 when no blocks are
	 * known.
	 */
	public long getAverageBlockSize() {
		long totalNumOfBlocks = getNumberOfBlocks();
		if (totalNumOfBlocks > 0) {
			long size = getSize();
			return size / totalNumOfBlocks;
		}
		return -1;
	}	

	/**
	 * Sums an inclusive block range per store file, e.g. files spanning 0..9 and 5..14 give 10 +
	 * 10 = 20; overlaps and gaps between files are not checked.
	 */
	protected long getNumberOfBlocks() {
		if (lastDataCommit != null) {
			long totalNumberOfBlocks = 0;
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
      	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
      	StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
    		if (storeFilesInfo != null) {
      		StoreFileInfo storeFileInfos[] = storeFilesInfo.getAllStoreFileInfos();
      		if (storeFileInfos != null) {
      			for (int i = 0; i < storeFileInfos.length; i++) {
      				long minBlock = storeFileInfos[i].getMinUsableBlock();
      				long maxBlock = storeFileInfos[i].getMaxBlock();
      				// The +1 counts both ends of the range.
      				totalNumberOfBlocks += (maxBlock - minBlock) + 1;
      			}
      		}
      	}
      }
      return totalNumberOfBlocks;
		}
		return 0;
	}
	

	/**
	 * Uses the first entry in the order getAllStoreFileInfos returns; -1 when that entry cannot be
	 * reached.
	 */
	public long getFirstBlockId() {
		if (lastDataCommit != null) {
		  ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
      	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
      	StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
      	if (storeFilesInfo != null) {
      		StoreFileInfo allStoreFileInfos[] = storeFilesInfo.getAllStoreFileInfos();
      		if (allStoreFileInfos != null && allStoreFileInfos.length > 0) {
      			return allStoreFileInfos[0].getMinUsableBlock();
      		}  			
      	}
      }
		}
		return -1;
	}
	
	/**
	 * Same estimate as getSizeDiff but over the uid count, e.g. uids 1..100 over 20 blocks average
	 * 5.0 events, so 4 blocks give 20.
	 */
	public long getEventsDiff(StoreFileDataReference fromRef, StoreFileDataReference lastDataRef) {
		if (fromRef != null && lastDataRef != null) {
			long startBlock = fromRef.getBlockId();
			long endBlock = lastDataRef.getBlockId();

			if (startBlock >= 0 && endBlock >= 0 && endBlock > startBlock) {
				long numBlocks = endBlock - startBlock;
				long totalNumOfBlocks = getNumberOfBlocks();
				if (totalNumOfBlocks > 0) {
					long numUids = getNumberOfUids();
					double avgBlockEvents = (double)numUids / (double)totalNumOfBlocks;
					return (long)(numBlocks * avgBlockEvents);
				}
			}
		}
		return -1;
	}

	public long getAverageBlockEvents() {
		long totalNumOfBlocks = getNumberOfBlocks();
		if (totalNumOfBlocks > 0) {
			long numUids = getNumberOfUids();
			return numUids / totalNumOfBlocks;
		}
		return -1;
	}	
	
	/**
	 * Counts the inclusive uid range, so min 1 and max 100 give 100; gaps inside the range are not
	 * subtracted. Returns 0 without a commit or files info.
	 */
	public long getNumberOfUids() {
		if (lastDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
			if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
				ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
				long minUid = zalmerioFilesInfo.getMinUid();
				long maxUid = zalmerioFilesInfo.getMaxUid();
				return (maxUid - minUid) + 1;
			}
		}
		return 0;
	}

	/**
	 * Shallow copy except statistics; the map, issues, persistency info and commit stay shared
	 * with the original. If cloning throws, the error is logged and null is returned.
	 */
	@Override
	public Object clone() {
		LogDataInfo result = null;
		try {
			result = (LogDataInfo) super.clone();
				if (statistics != null) {
					result.statistics = (LogDataInfoStatistics) statistics.clone();
				}
		}
		catch (CloneNotSupportedException e) {  
			log.error("Failed to clone LogDataInfo of " + lbmId, e);
		}

		return result;
	}

	/**
	 * Data size for one time bucket, whose identity is its start time alone.
	 */
	public static class BucketDataSize implements Serializable, Cloneable {
		private static final long serialVersionUID = 7198368635844000938L;
		long bucketStartTime;
		long dataSize;

		public BucketDataSize(long bucketStartTime, long dataSize) {
			this.bucketStartTime = bucketStartTime;
			this.dataSize = dataSize;
		}

		public long getBucketStartTime() {
			return bucketStartTime;
		}

		public void setBucketStartTime(long bucketStartTime) {
			this.bucketStartTime = bucketStartTime;
		}

		public long getDataSize() {
			return dataSize;
		}

		public void setDataSize(long dataSize) {
			this.dataSize = dataSize;
		}
		
		@Override
		public int hashCode() {
			// Hashes the decimal string of the start time so equal start times give equal hashes,
			// as equals requires.
			return String.valueOf(bucketStartTime).hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof BucketDataSize){
				return ((BucketDataSize)obj).bucketStartTime == this.bucketStartTime;
			}else{
				// For anything that is not a BucketDataSize, including null, this identity
				// comparison is false.
				return super.equals(obj);
			}
		}

		@Override
		public Object clone() {
			BucketDataSize result = null;
			try {
				result = (BucketDataSize) super.clone();
			}
			catch (CloneNotSupportedException e) {  
				log.error("Failed to clone BucketDataSize of " + bucketStartTime, e);
			}

			return result;
		}
	}

	
	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String logId) {
		this.lbmId = logId;
	}
	
	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo logPersistencyInfo) {
		this.lbmPersistencyInfo = logPersistencyInfo;
	}

	/**
	 * Read and written under the instance lock, like the add and deletion updates.
	 */
	public synchronized long getSize() {
		return size;
	}
	
	public synchronized void setSize(long size) {
		this.size = size;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public long getStoreLastModified() {
		return storeLastModified;
	}

	public void setStoreLastModified(long storeLastModified) {
		this.storeLastModified = storeLastModified;
	}
	
	public long getOnlineLastModified() {
		return onlineLastModified;
	}

	public void setOnlineLastModified(long onlineLastModified) {
		this.onlineLastModified = onlineLastModified;
	}

	public long getMinBlockId() {
		return minBlockId;
	}

	public void setMinBlockId(long minBlockId) {
		this.minBlockId = minBlockId;
	}

	public long getMaxBlockId() {
		return maxBlockId;
	}

	public void setMaxBlockId(long maxBlockId) {
		this.maxBlockId = maxBlockId;
	}

	public String getLastDataRef() {
		return lastDataRef;
	}

	public void setLastDataRef(String lastDataRef) {
		this.lastDataRef = lastDataRef;
	}

	

	public synchronized DataCommit getLastDataCommit() {
		return lastDataCommit;
	}

	/**
	 * Copies the commit into a local so the null check and the id read see the same object; -1
	 * when there is none.
	 */
	public int getLastDataCommitId(){
		DataCommit lastDataCommit = getLastDataCommit();
		if(lastDataCommit != null){
			return lastDataCommit.getCommitId();
		}else{
			return -1;
		}
	}
	
	/**
	 * Stores the commit, then derives lastDataRef from its last file data position. The reference
	 * points one past the last event (dataId + 1), while getFirstDataRef points at the first event
	 * itself. A data version below 1 is raised to 1 for both the reference and the persistency
	 * info. If any link is missing, lastDataRef keeps its old value, and passing null clears only
	 * the commit.
	 */
	public synchronized void setLastDataCommit(DataCommit lastDataCommit) {
		this.lastDataCommit = lastDataCommit;
		if (lastDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
      	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
      	StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
      	if (storeFilesInfo != null) {
            FileDataPosition maxPosition = storeFilesInfo.getLastFileDataPosition();
            if (maxPosition != null) {
            	int dataVersion = maxPosition.getDataVersion();
            	if (dataVersion < 1)
            		dataVersion = 1;
            	if (lbmPersistencyInfo != null) {
            		lbmPersistencyInfo.setDataVersion(dataVersion);
            	}
          		StoreFileDataReference dataRef = new StoreFileDataReference();
          		dataRef.setLbmDataVersion(dataVersion);
          		dataRef.setBlockId(maxPosition.getBlockId());
          		dataRef.setInternalBlockId(maxPosition.getInnerBlockId());
          		dataRef.setEventId(maxPosition.getDataId() + 1);
          		String refKey = dataRef.getKey();

          		setLastDataRef(refKey);
          	}
      	}
      }
		}
	}
	
	/**
	 * Builds a new reference on each call from the first file data position, with the same version
	 * floor of 1; null when it cannot be reached.
	 */
	public DataReference getFirstDataRef() {
		if (lastDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = lastDataCommit.getDataInfo();
      if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
      	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
      	StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
      	if (storeFilesInfo != null) {
            FileDataPosition maxPosition = storeFilesInfo.getFirstFileDataPosition();
            if (maxPosition != null) {
            	int dataVersion = maxPosition.getDataVersion();
            	if (dataVersion < 1) dataVersion = 1;
            	
          		StoreFileDataReference dataRef = new StoreFileDataReference();
          		dataRef.setLbmDataVersion(dataVersion);
          		dataRef.setBlockId(maxPosition.getBlockId());
          		dataRef.setInternalBlockId(maxPosition.getInnerBlockId());
          		dataRef.setEventId(maxPosition.getDataId());
          		
          		return dataRef;
            }
          }
      	}
      }
		return null;
	}

	public LogDataInfoStatistics getStatistics() {
		return statistics;
	}

	public void setStatistics(LogDataInfoStatistics statistics) {
		this.statistics = statistics;
	}

	public LogDataInfoIssues getDataIntegrityIssues() {
		return dataIntegrityIssues;
	}

	public void setDataIntegrityIssues(LogDataInfoIssues dataIntegrityIssues) {
		this.dataIntegrityIssues = dataIntegrityIssues;
	}

	/**
	 * Returns all state to that of a fresh instance except lbmId and lbmPersistencyInfo, without
	 * taking the lock that setSize uses.
	 */
	public void reset() {
		this.size = 0;
		this.lastUpdated = 0;
		this.storeLastModified = 0;
		this.onlineLastModified = 0;
		this.minBlockId = 0;
		this.maxBlockId = 0;
		this.dailyDataSizes = null;
		this.lastDataRef = null;
		this.lastDataCommit = null;
		this.statistics = null;
		this.dataIntegrityIssues = null;
	}
}
