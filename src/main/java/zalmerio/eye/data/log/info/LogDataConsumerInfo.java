package zalmerio.eye.data.log.info;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This is the log data consumer information
 *
 */
public class LogDataConsumerInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = -9159811702947768159L;

	// logger
	protected static final org.apache.log4j.Logger log = Logger.getLogger(LogDataConsumerInfo.class);

	/**
	 * This is the log indexer id
	 */
	protected String lbmId;

	/**
	 * This is the last index time
	 */
	protected long lastIndexTime;

	/**
	 * This is the max ref key of the data consumer
	 */
	protected String dataConsumerMaxRefKey;

	/**
	 * Constructor
	 *
	 * @param lbmId This is the log id
	 */
	public LogDataConsumerInfo(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * This methods initiates the object
	 */
	public void init() {

	}

	/**
	 * Clones this
	 *
	 * @return a shallow clone, or null if cloning failed
	 */
	public Object clone() {
		LogDataConsumerInfo result = null;

		try {
			// Shallow clone; all fields are strings or primitives, so the copy can be changed
			// without affecting the original.
			result = (LogDataConsumerInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone log audity indexing info of " + lbmId, e);
		}

		return result;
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
	 * @return the dataConsumerMaxRefKey
	 */
	public String getDataConsumerMaxRefKey() {
		return dataConsumerMaxRefKey;
	}

	/**
	 * @param audityMaxRefKey the dataConsumerMaxRefKey to set
	 */
	public void setDataConsumerMaxRefKey(String audityMaxRefKey) {
		this.dataConsumerMaxRefKey = audityMaxRefKey;
	}

}
