package zalmerio.eye.shredder.impl.handler.global;

import java.io.Serializable;

import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;

/**
 * Shredder data log model info
 * Stores information about last processed Ref, and flags of availible data 
 *
 */
public class ShredderDataLogModelInfo implements Serializable {

	/**
	 * The serialVersionUID is fixed so that stored instances still deserialize. Changing the
	 * fields without keeping it compatible breaks old data.
	 */
	private static final long serialVersionUID = -6598847454248347249L;
	protected String logId = null;
	protected LogShredderDataConsumerRef lastRef = null;
	/**
	 * Both flags start as false, so a new info reports that data exists and that no read went out
	 * of range.
	 */
	protected boolean noData = false;
	protected boolean outOfRangeRef = false;
	
	public ShredderDataLogModelInfo() {
	}
	
	public ShredderDataLogModelInfo( String logId ) {
		this.logId = logId;
	}
	
	/**
	 * lastRef is the starting point recorded for this log. It may be null, meaning no Ref has been
	 * processed yet.
	 */
	public ShredderDataLogModelInfo( String logId, LogShredderDataConsumerRef lastRef ) {
		this.logId = logId;
		this.lastRef = lastRef;
	}

	/**
	 * Get LogId
	 * @see ShredderDataLogModelInfo#logId
	 * @return LogId
	 */
	public String getLogId() {
		return logId;
	}

	/**
	 * Set LogId
	 *
	 * @param logId LogId
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}

	/**
	 * Get last processed Ref
	 * @see ShredderDataLogModelInfo#lastRef
	 * @return Last processed Ref
	 */
	public LogShredderDataConsumerRef getLastRef() {
		return lastRef;
	}

	/**
	 * Set last processed Ref
	 *
	 * @param lastRef Last processed Ref
	 */
	public void setLastRef(LogShredderDataConsumerRef lastRef) {
		this.lastRef = lastRef;
	}

	/**
	 * Get no data flag
	 * @see ShredderDataLogModelInfo#noData
	 * @return True if there is no data
	 */	
	public boolean isNoData() {
		return noData;
	}

	/**
	 * Set no data flag
	 *
	 * @see ShredderDataLogModelInfo#noData
	 * @param noData True if there is no data
	 */
	public void setNoData(boolean noData) {
		this.noData = noData;
	}

	/**
	 * Out of the data range 
	 * @see ShredderDataLogModelInfo#outOfRangeRef
	 * @return True if there was an attempt to get data from Ref out of data range
	 */
	public boolean isOutOfRangeRef() {
		return outOfRangeRef;
	}

	/**
	 * Set Outofdatarange flag
	 *
	 * @see ShredderDataLogModelInfo#outOfRangeRef
	 * @param outOfRangeRef Outofdatarange flag
	 */
	public void setOutOfRangeRef(boolean outOfRangeRef) {
		this.outOfRangeRef = outOfRangeRef;
	}
}
