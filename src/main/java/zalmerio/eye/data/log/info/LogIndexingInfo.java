package zalmerio.eye.data.log.info;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;

/**
 * This is the log indexing information
 *
 */
public class LogIndexingInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 6934018624260170138L;

	// serialized file name
	public static final String LOG_INDEXING_INFO_SER_FILE_NAME = "logIndexingInfo.ser";


	/**
	 * This is the log indexer id
	 */
	protected String lbmId;

	/**
	 * Log is indexed
	 */
	protected boolean isIndexed;

	/**
	 * marked for deletion
	 */
	protected boolean markedForDeletion;

	/**
	 * This is the last index time
	 */
	protected long lastIndexTime;

	/**
	 * These are the ref key boundaries
	 */
	protected String indexMinRefKey;
	protected String indexMaxRefKey;

	/**
	 * These are the data time boundaries
	 */
	protected long minDataTime;
	protected long maxDataTime;

	/**
	 * This is the size of the index 
	 */
	protected long indexSize;

	/**
	 * This is the size of the indexed data
	 */
	protected long indexDataSize;

	/**
	 * This is the total number of events
	 */
	protected long totalNumberOfEvents;

	/**
	 * This is the total number of undeleted docs
	 */
	protected int numDocs;

	/**
	 * This is the total number of deleted Docs
	 */
	protected int numDeletedDocs;

	/**
	 * This is indexSegmentsInfo
	 */
	protected IndexSegmentsInfo indexSegmentsInfo;

	// logger
	protected static final org.apache.log4j.Logger log = Logger.getLogger(LogIndexingInfo.class);


	/**
	 * Constructor
	 *
	 * @param lbmId This is the log id
	 */
	public LogIndexingInfo(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * This methods initiates the object
	 */
	public synchronized void init() {
		// Every part of the query is disabled first and only the marked-for-deletion and
		// last-indexed parts are turned back on, without forcing search engine validation.
		IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
		indexInfoQuery.disableAll();
		indexInfoQuery.setIncludeMarkedForDeletion(true);
		indexInfoQuery.setIncludeLastIndexed(true);
		indexInfoQuery.setForceSearchEngineValidation(false);
		IndexInformation indexInfo = DefaultIndexingHelper.getIndexInformation(lbmId, indexInfoQuery);
		// With no index information the three flags keep their previous values instead of being
		// reset.
		if (indexInfo != null) {
			isIndexed = indexInfo.isIndexed();
			lastIndexTime = indexInfo.getLastIndexed();
			markedForDeletion = indexInfo.isMarkedForDeletion();
		}

		// read now the index segment info
		IndexSegmentsInfo indexSegmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbmId);
		this.indexSegmentsInfo = indexSegmentsInfo;
		
	}

	/**
	 * Clones this
	 *
	 * @return a shallow clone, or null if cloning failed
	 */
	public Object clone() {
		LogIndexingInfo result = null;

		try {
			// Shallow clone: indexSegmentsInfo is shared between the original and the copy.
			result = (LogIndexingInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone log indexing info of " + lbmId, e);
		}

		return result;
	}

	/**
	 * This is the segment min and max doc ids
	 *
	 */
	static class SegmentDocument {
		String segmentId;
		int minDocId;
		int maxDocId;
	}

	/**
	 * @return true if there are deleted segments
	 */
	public boolean hasDeletedSegments() {
		if (indexSegmentsInfo != null) {
			return indexSegmentsInfo.hasDeletedSegments();
		}
		return false;
	}

	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * @return the isIndexed
	 */
	public boolean isIndexed() {
		return isIndexed;
	}

	/**
	 * @param isIndexed the isIndexed to set
	 */
	public void setIndexed(boolean isIndexed) {
		this.isIndexed = isIndexed;
	}

	/**
	 * @return the markedForDeletion
	 */
	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	/**
	 * @param markedForDeletion the markedForDeletion to set
	 */
	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}

	/**
	 * @return the lastIndexTime
	 */
	public long getLastIndexTime() {
		return lastIndexTime;
	}

	/**
	 * @param lastIndexTime the lastIndexTime to set
	 */
	public void setLastIndexTime(long lastIndexTime) {
		this.lastIndexTime = lastIndexTime;
	}

	/**
	 * @return the indexMinRefKey
	 */
	public String getIndexMinRefKey() {
		return indexMinRefKey;
	}

	/**
	 * @param indexMinRefKey the indexMinRefKey to set
	 */
	public void setIndexMinRefKey(String indexMinRefKey) {
		this.indexMinRefKey = indexMinRefKey;
	}

	/**
	 * @return the indexMaxRefKey, falling back to the last segment's max ref key when not set
	 */
	public String getIndexMaxRefKey() {
		// An explicitly set key always wins; the last segment is consulted only while the field is
		// null, and the result stays null when there are no segments.
		if (indexMaxRefKey == null) {
			IndexSegmentsInfo indexSegmentsInfo = getIndexSegmentsInfo();
			if (indexSegmentsInfo != null && indexSegmentsInfo.hasSegments()) {
				IndexSegmentInfo lastSegmentInfo = indexSegmentsInfo.getLastSegmentInfo();
				if (lastSegmentInfo != null)
					return lastSegmentInfo.getSegmentMaxRefKey();
			}
		}
		return indexMaxRefKey;
	}

	/**
	 * @param indexMaxRefKey the indexMaxRefKey to set
	 */
	public void setIndexMaxRefKey(String indexMaxRefKey) {
		this.indexMaxRefKey = indexMaxRefKey;
	}

	/**
	 * @return the minDataTime
	 */
	public long getMinDataTime() {
		return minDataTime;
	}

	/**
	 * @param minDataTime the minDataTime to set
	 */
	public void setMinDataTime(long minDataTime) {
		this.minDataTime = minDataTime;
	}

	/**
	 * @return the maxDataTime
	 */
	public long getMaxDataTime() {
		return maxDataTime;
	}

	/**
	 * @param maxDataTime the maxDataTime to set
	 */
	public void setMaxDataTime(long maxDataTime) {
		this.maxDataTime = maxDataTime;
	}

	/**
	 * @return the indexSize
	 */
	public long getIndexSize() {
		return indexSize;
	}

	/**
	 * @param indexSize the indexSize to set
	 */
	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}

	/**
	 * @return the indexDataSize
	 */
	public long getIndexDataSize() {
		return indexDataSize;
	}

	/**
	 * @param indexDataSize the indexDataSize to set
	 */
	public void setIndexDataSize(long indexDataSize) {
		this.indexDataSize = indexDataSize;
	}

	/**
	 * @return the totalNumberOfEvents
	 */
	public long getTotalNumberOfEvents() {
		return totalNumberOfEvents;
	}

	/**
	 * @param totalNumberOfEvents the totalNumberOfEvents to set
	 */
	public void setTotalNumberOfEvents(long totalNumberOfEvents) {
		this.totalNumberOfEvents = totalNumberOfEvents;
	}

	/**
	 * @return the numDocs
	 */
	public int getNumDocs() {
		return numDocs;
	}

	/**
	 * @param numDocs the numDocs to set
	 */
	public void setNumDocs(int numDocs) {
		this.numDocs = numDocs;
	}

	/**
	 * @return the numDeletedDocs
	 */
	public int getNumDeletedDocs() {
		return numDeletedDocs;
	}

	/**
	 * @param numDeletedDocs the numDeletedDocs to set
	 */
	public void setNumDeletedDocs(int numDeletedDocs) {
		this.numDeletedDocs = numDeletedDocs;
	}

	/**
	 * @return the indexSegmentsInfo
	 */
	public IndexSegmentsInfo getIndexSegmentsInfo() {
		return indexSegmentsInfo;
	}

	/**
	 * @param indexSegmentsInfo the indexSegmentsInfo to set
	 */
	public void setIndexSegmentsInfo(IndexSegmentsInfo indexSegmentsInfo) {
		this.indexSegmentsInfo = indexSegmentsInfo;
	}

}
