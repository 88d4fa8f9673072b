/*
 * Holds the indexing state of one data source: a status code from the constants below, the amount
 * left to index, the source's total size, and index start and end times. Values are plain fields
 * read and written through accessors. clone gives an independent copy, since every field declared
 * here is a primitive.
 */
package zalmerio.eye.data.index;

import org.apache.log4j.Logger;

public class IndexStatus implements Cloneable {

	public static int NO_STATUS             = 0;
	public static int INDEX_OK              = 1;
	public static int NEED_TO_INDEX         = 2;
	public static int AUTO_INDEX            = 3;
	public static int INDEXING_NOT_ALLOWED  = 4;
	
	/**
	 * One of the codes above; the no-arg constructor leaves it at 0, which is NO_STATUS.
	 */
	private int status;
    private long sizeToIndex;
    protected long dataSourceTotalSize;
    protected long indexStartDate;
    protected long indexEndDate;

    protected static final Logger log = Logger.getLogger(IndexStatus.class);
    
	public IndexStatus() {
	}
	
	public IndexStatus(int status, long sizeToIndex) {
		this.status = status;
		this.sizeToIndex = sizeToIndex;
	}
	
	public long getSizeToIndex() {
		return sizeToIndex;
	}

	public void setSizeToIndex(long sizeToIndex) {
		this.sizeToIndex = sizeToIndex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public String toString() {
		return "IndexStatus. status:" + status + "; sizeToIndex:" + sizeToIndex;
	}

	/**
	 * Object.clone copies each field; if it throws, the error is logged and null is returned, so
	 * callers never see the exception.
	 */
	public Object clone() {
		IndexStatus result = null;
		try {
			result = (IndexStatus)super.clone();
		} catch(CloneNotSupportedException e) {
			log.error("Failed to clone index status " + this, e);
		}
		return result;
	}

	public long getDataSourceTotalSize() {
		return dataSourceTotalSize;
	}

	public void setDataSourceTotalSize(long dataSourceTotalSize) {
		this.dataSourceTotalSize = dataSourceTotalSize;
	}

	public long getIndexStartDate() {
		return indexStartDate;
	}

	public void setIndexStartDate(long indexStartDate) {
		this.indexStartDate = indexStartDate;
	}

	public long getIndexEndDate() {
		return indexEndDate;
	}

	public void setIndexEndDate(long indexEndDate) {
		this.indexEndDate = indexEndDate;
	}
}
