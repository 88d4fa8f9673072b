/*
 * Holds the outcome and bookkeeping of one run of the default indexer: a status code, sizes,
 * document counts, accumulated error text and flags, plus maps, file-name sets and progress,
 * max-ref and segment objects shared between indexing steps. Callers fill it through setters and
 * the add* merge methods while indexing, read it back through getSummary or the getters
 * afterwards, and call clear before reuse so per-run counters start again from zero. Daily index
 * size goes to a LogIndexingStatistics only when one has been attached.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.index.adapters.AbstractIndexingInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class IndexingInfo extends AbstractIndexingInfo{
	/**
	 * Status code read through Constants.ExecutionStatus; 0 after construction and after clear.
	 */
	protected int status = 0;
	protected long dataSourceTotalSize;
	protected long metaDataTotalSize;
	protected String errorMessage;
	/**
	 * Separate from status: isCanceled is true if either this flag or the status says canceled,
	 * clear resets it, and setCanceled leaves it untouched.
	 */
	protected boolean canceled = false;
	protected boolean failed = false;
	protected int numberOfDocumentsBeforeIndexing;
	protected int numberOfDocumentsAfterIndexing;
	protected int numberOfDeletedDocuments;
	protected boolean optimized = false;
	protected boolean indexFixed = false;
	protected boolean indexDeleted = false;
	protected boolean failToIndex = false;
	/**
	 * Starts true and clear sets it back to true, unlike the other flags, which reset to false.
	 */
	protected boolean allDataConsumed = true;
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected IndexingProgressInfo indexingProgressInfo;
	protected VersionFileNamesMapper fileNamesMapper;
	protected DefaultIndexer.IndexMaxRefInfo indexMaxRefInfo;
	/**
	 * These three containers stay null until the first set or add call; the add methods adopt the
	 * first non-null argument itself and merge later ones into it.
	 */
	protected HashMap metaDataToDataSource;
	protected HashMap dataSourceKeysToMetaData;
	protected HashSet removedFileNames;
	/**
	 * Kept as text, apart from previousMaxRefLen, which is a long holding -1 until set.
	 */
	protected String previousMaxRefFile;
	protected String previousMaxRefLength;
	protected String previousMaxRefKey;
	protected long previousMaxRefLen = -1;
	protected LogIndexingStatistics logIndexingStatistics;
	protected long indexingTime;
	/**
	 * minDate and maxDate hold -1 and the ref keys hold null until set; clear does not touch them.
	 */
	protected long minDate = -1;
	protected long maxDate = -1;
	protected String minRefKey = null;
	protected String maxRefKey = null;
	protected IndexSegmentsInfo segmentsInfo;
	
	
	/**
	 * Joins messages with newlines, treating null and empty alike: adding "a" to null gives "a",
	 * then adding "b" gives "a\nb".
	 */
	public void addErrorMessage(String msg) {
		if (errorMessage == null || errorMessage.length() == 0) {
			errorMessage = msg;
		} else {
			errorMessage += "\n" + msg;
		}
	}
	
	/**
	 * Builds a multi-line report; the error section appears whenever errorMessage is non-null, and
	 * at most one status line follows.
	 */
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append("Data source total size: " + ZalmerioUtil.formatSize(dataSourceTotalSize));
		if (errorMessage != null) {
			sb.append("\nIndexing failed with error(s): " + errorMessage);
		}
		// Tested in this order and only the first match is written, so a status matching none of
		// the three gets no status line.
		if (Constants.ExecutionStatus.isCanceled(status)) {
			sb.append("\nIndexing was canceled");
		} else if (Constants.ExecutionStatus.isSuccess(status)) {
			sb.append("\nIndexing completed successfully");
		} else if (Constants.ExecutionStatus.isFailed(status)) {
			sb.append("\nIndexing failed");
		}
		sb.append("\nNumber of documents before indexing: " + numberOfDocumentsBeforeIndexing);
		sb.append("\nNumber of documents after indexing: " + numberOfDocumentsAfterIndexing);
		sb.append("\nNumber of deleted documents: " + numberOfDeletedDocuments);
		sb.append("\nRan optimizing: " + optimized);
		return sb.toString();
	}
	
	/**
	 * Only stores status code 2 through setStatus; the canceled flag is not changed.
	 */
	public void setCanceled() {
		setStatus(2);
	}
	
	public boolean isCanceled() {
		return canceled || Constants.ExecutionStatus.isCanceled(status);
	}
	
	/**
	 * Only stores status code 4; isFailed reads nothing but the status.
	 */
	public void setFailed() {
		setStatus(4);
	}
	
	public boolean isFailed() {
		return Constants.ExecutionStatus.isFailed(status);
	}

	/**
	 * Keeps indexingProgressInfo and indexMaxRefInfo, so progress survives into the next run.
	 */
	public void clear() {
		clear(false);
	}
	
	/**
	 * Resets the per-run counters and flags; maps, sets, dates, ref keys and segment info keep
	 * their values into the next run.
	 */
	public void clear(boolean clearIndexingProgressInfo) {
		status = 0;
		dataSourceTotalSize = 0L;
		errorMessage = null;
		canceled = false;
		numberOfDocumentsBeforeIndexing = 0;
		numberOfDocumentsAfterIndexing = 0;
		numberOfDeletedDocuments = 0;
		optimized = false;
		indexFixed = false;
		indexDeleted = false;
		failToIndex = false;
		allDataConsumed = true;
		
		// Passing true also drops the progress and max-ref objects, so the next run has to set
		// them again.
		if (clearIndexingProgressInfo) {
			indexingProgressInfo = null;
			indexMaxRefInfo = null;
		}
	}
	
	/**
	 * A null argument is ignored; the first non-null map is stored by reference, so later merges
	 * write into the caller's own map, and on duplicate keys the later map's value wins through
	 * putAll.
	 */
	public void addMetaDataToDataSource(HashMap metaDataToDataSource) {
		if (metaDataToDataSource != null) {			
			HashMap map = getMetaDataToDataSource();
			if (map == null) {
				setMetaDataToDataSource(metaDataToDataSource);
			} else {
				map.putAll(metaDataToDataSource);
			}
		}
	}
	
	/**
	 * Same merge as addMetaDataToDataSource, applied to the data-source-keys map.
	 */
	public void addDataSourceKeysMetaData(HashMap dataSourceKeysToMetaData) {
		if (dataSourceKeysToMetaData != null) {			
			HashMap map = getDataSourceKeysToMetaData();
			if (map == null) {
				setDataSourceKeysToMetaData(dataSourceKeysToMetaData);
			} else {
				map.putAll(dataSourceKeysToMetaData);
			}
		}
	}
	
	/**
	 * Same merge rule for the removed-names set; names already present collapse into one entry.
	 */
	public void addRemovedFileNames(HashSet removedFileNames) {
		if (removedFileNames != null) {			
			HashSet set = getRemovedFileNames();
			if (set == null) {
				setRemovedFileNames(removedFileNames);
			} else {
				set.addAll(removedFileNames);
			}
		}
	}
	
	/**
	 * Does nothing when no statistics object is attached.
	 */
	public void addDailyIndexSizeToCurrentDate(long data, Calendar cal) {
		if (logIndexingStatistics == null) {
			return;
		}
		// Uses the current time, not a time taken from the data, so every call within the same day
		// by cal's reckoning passes the same day-start key to addDailyIndexSize.
		long curr = System.currentTimeMillis();
		long currDayStart = DateUtil.getStartTimeByStep(curr, DateUtil.DAY, cal);
		logIndexingStatistics.addDailyIndexSize(currDayStart, data);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDataSourceTotalSize() {
		return dataSourceTotalSize;
	}

	public void setDataSourceTotalSize(long dataSourceTotalSize) {
		this.dataSourceTotalSize = dataSourceTotalSize;
	}

	public long getMetaDataTotalSize() {
		return metaDataTotalSize;
	}

	public void setMetaDataTotalSize(long metaDataTotalSize) {
		this.metaDataTotalSize = metaDataTotalSize;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getNumberOfDocumentsBeforeIndexing() {
		return numberOfDocumentsBeforeIndexing;
	}

	public void setNumberOfDocumentsBeforeIndexing(
			int numberOfDocumentsBeforeIndexing) {
		this.numberOfDocumentsBeforeIndexing = numberOfDocumentsBeforeIndexing;
	}

	public int getNumberOfDocumentsAfterIndexing() {
		return numberOfDocumentsAfterIndexing;
	}

	public void setNumberOfDocumentsAfterIndexing(
			int numberOfDocumentsAfterIndexing) {
		this.numberOfDocumentsAfterIndexing = numberOfDocumentsAfterIndexing;
	}

	public int getNumberOfDeletedDocuments() {
		return numberOfDeletedDocuments;
	}

	public void setNumberOfDeletedDocuments(int numberOfDeletedDocuments) {
		this.numberOfDeletedDocuments = numberOfDeletedDocuments;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	public boolean isIndexFixed() {
		return indexFixed;
	}

	public void setIndexFixed(boolean indexFixed) {
		this.indexFixed = indexFixed;
	}

	public boolean isIndexDeleted() {
		return indexDeleted;
	}

	public void setIndexDeleted(boolean indexDeleted) {
		this.indexDeleted = indexDeleted;
	}
	
	public boolean isFailToIndex() {
		return failToIndex;
	}

	public void setFailToIndex(boolean failToIndex) {
		this.failToIndex = failToIndex;
	}

	public boolean isAllDataConsumed() {
		return allDataConsumed;
	}

	public void setAllDataConsumed(boolean allDataConsumed) {
		this.allDataConsumed = allDataConsumed;
	}

	public MetaDataWrapper getLastFileDataSourceMetaWrapper() {
		return lastFileDataSourceMetaWrapper;
	}

	public void setLastFileDataSourceMetaWrapper(
			MetaDataWrapper lastFileDataSourceMetaWrapper) {
		this.lastFileDataSourceMetaWrapper = lastFileDataSourceMetaWrapper;
	}

	public IndexingProgressInfo getIndexingProgressInfo() {
		return indexingProgressInfo;
	}

	public void setIndexingProgressInfo(IndexingProgressInfo indexingProgressInfo) {
		this.indexingProgressInfo = indexingProgressInfo;
	}

	public VersionFileNamesMapper getFileNamesMapper() {
		return fileNamesMapper;
	}

	public void setFileNamesMapper(VersionFileNamesMapper fileNamesMapper) {
		this.fileNamesMapper = fileNamesMapper;
	}

	public DefaultIndexer.IndexMaxRefInfo getIndexMaxRefInfo() {
		return indexMaxRefInfo;
	}

	public void setIndexMaxRefInfo(DefaultIndexer.IndexMaxRefInfo indexMaxRefInfo) {
		this.indexMaxRefInfo = indexMaxRefInfo;
	}

	public HashMap getMetaDataToDataSource() {
		return metaDataToDataSource;
	}

	public void setMetaDataToDataSource(HashMap metaDataToDataSource) {
		this.metaDataToDataSource = metaDataToDataSource;
	}

	public HashMap getDataSourceKeysToMetaData() {
		return dataSourceKeysToMetaData;
	}

	public void setDataSourceKeysToMetaData(HashMap dataSourceKeysToMetaData) {
		this.dataSourceKeysToMetaData = dataSourceKeysToMetaData;
	}
	
	public HashSet getRemovedFileNames() {
		return removedFileNames;
	}

	public void setRemovedFileNames(HashSet removedFileNames) {
		this.removedFileNames = removedFileNames;
	}
	
	public String getPreviousMaxRefFile() {
		return previousMaxRefFile;
	}

	public void setPreviousMaxRefFile(String previousMaxRefFile) {
		this.previousMaxRefFile = previousMaxRefFile;
	}

	public String getPreviousMaxRefLength() {
		return previousMaxRefLength;
	}

	public void setPreviousMaxRefLength(String previousMaxRefLength) {
		this.previousMaxRefLength = previousMaxRefLength;
	}

	public String getPreviousMaxRefKey() {
		return previousMaxRefKey;
	}

	public void setPreviousMaxRefKey(String previousMaxRefKey) {
		this.previousMaxRefKey = previousMaxRefKey;
	}

	public long getPreviousMaxRefLen() {
		return previousMaxRefLen;
	}

	public void setPreviousMaxRefLen(long previousMaxRefLen) {
		this.previousMaxRefLen = previousMaxRefLen;
	}
	
	public LogIndexingStatistics getLogIndexingStatistics() {
		return logIndexingStatistics;
	}

	public void setLogIndexingStatistics(
			LogIndexingStatistics logIndexingStatistics) {
		this.logIndexingStatistics = logIndexingStatistics;
	}

	public long getIndexingTime() {
		return indexingTime;
	}

	public void setIndexingTime(long indexingTime) {
		this.indexingTime = indexingTime;
	}
	
	public long getMinDate() {
		return minDate;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	public long getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}
	
	public String getMinRefKey() {
		return minRefKey;
	}

	public void setMinRefKey(String minRefKey) {
		this.minRefKey = minRefKey;
	}

	public String getMaxRefKey() {
		return maxRefKey;
	}

	public void setMaxRefKey(String maxRefKey) {
		this.maxRefKey = maxRefKey;
	}
	

	public IndexSegmentsInfo getSegmentsInfo() {
		return segmentsInfo;
	}

	public void setSegmentsInfo(IndexSegmentsInfo segmentsInfo) {
		this.segmentsInfo = segmentsInfo;
	}

}
