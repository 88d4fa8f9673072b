package zalmerio.eye.shredder.impl.handler;

import java.io.File;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.shredder.impl.repository.LogShredderReadInfo;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;

/**
 * Query info hendler initialize request object
 */
public class ShredderQueryInfoHandlerInitRequest implements Cloneable{
	/**
	 * Handled log id
	 */
	protected String logId;
	/**
	 * LBM instance
	 */
	protected LogBrowsingManager lbm;
	/**
	 * Query info repository directory path
	 */
	protected File repositoryPath = null;
	/**
	 * Global data repository
	 */
	protected DataConsumerRepository globalRepository = null;
	
	/**
	 * Min query time period
	 */
	protected long minTime = -1;
	/**
	 * Max query time period
	 */
	protected long maxTime = -1;
	/**
	 * Min query step interval
	 */
	protected long step = -1;
	/**
	 * Allow to query in multithreaded mode, using various threads for different time intervals 
	 * ({@link ShredderQueryInfoHandler#setMultiResults(boolean)} property, 
	 * see {@link ShredderQueryInfoReader#splitToMulti(long, long)} )
	 */
	protected boolean splitToMultiResults = false;
	/**
	 * Return true if any models will be written down to the disk
	 */
	protected boolean write = false;
	/**
	 * If query supports time intervals splitting
	 */
	protected boolean allowTimeLimit = false;
	/**
	 * Reading source data limitation 
	 * @see ShredderQueryInfoReader#getReadLimitation()
	 */
	protected LogShredderReadLimitation readLimitation = null;
	/**
	 * Reading source data info
	 */
	protected LogShredderReadInfo readInfo = null;
	/**
	 * Return true, if aggregation is supported (min, max, count, avg, etc ...)
	 */
	protected boolean aggregation = false;
	
	/**
	 * Every time field starts at -1 and every flag starts at false, so an empty request has no
	 * time range and no features enabled.
	 */
	public ShredderQueryInfoHandlerInitRequest() {
	}
	
	/**
	 * Only the log id and the global repository are set. The time fields keep their -1 defaults
	 * and the LBM stays null.
	 */
	public ShredderQueryInfoHandlerInitRequest( String logId, DataConsumerRepository globalRepository ) {
		this.logId = logId;
		this.globalRepository = globalRepository;
	}

	/**
	 * Get LogId
	 * @see ShredderQueryInfoHandlerInitRequest#logId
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
	 * Get LBM (Log Browsing Manager)
	 * @see ShredderQueryInfoHandlerInitRequest#lbm
	 * @return LBM instance
	 */
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * Set LBM (Log Browsing Manager)
	 *
	 * @see ShredderQueryInfoHandlerInitRequest#lbm
	 * @param lbm LBM instance
	 */
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	/**
	 * Get global data repository. Could be used  {@link DataConsumerRepository#getOrCreateReader(String, zalmerio.eye.data.consumers.commons.DataConsumerReaderParams)} to create instances of reader 
	 * @see QueryInfoRepository#open()
	 * @return Data repository
	 */
	public DataConsumerRepository getGlobalRepository() {
		return globalRepository;
	}

	/**
	 * Set global data repository
	 *
	 * @see QueryInfoRepository#open()
	 * @param globalRepository Global data repository
	 */
	public void setGlobalRepository(DataConsumerRepository globalRepository) {
		this.globalRepository = globalRepository;
	}

	/**
	 * Get query info repository directory path 
	 * @see ShredderQueryInfoHandlerInitRequest#repositoryPath
	 * @return Query info repository directory path 
	 */
	public File getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Set query info repository directory path 
	 *
	 * @param repositoryPath Query info repository directory path 
	 */
	public void setRepositoryPath(File repositoryPath) {
		this.repositoryPath = repositoryPath;
	}
	
	/**
	 * This is a shallow copy from Object.clone. The clone shares the LBM, the repository, the
	 * File, the read limitation and the read info with the original, so changing one of those
	 * objects affects both requests. Only the primitive fields are independent.
	 */
	public ShredderQueryInfoHandlerInitRequest clone() throws CloneNotSupportedException{
		return (ShredderQueryInfoHandlerInitRequest )super.clone();
	}

	/**
	 * Get query min time period 
	 * @see ShredderQueryInfo#minTime
	 * @return min time period 
	 */
	public long getMinTime() {
		// A value of -1 means the minimum time was never set.
		return minTime;
	}

	/**
	 * Set query min time period
	 *
	 * @param minTime Min time period
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * Get query max time period 
	 * @see ShredderQueryInfo#maxTime
	 * @return max time period 
	 */
	public long getMaxTime() {
		// A value of -1 means the maximum time was never set.
		return maxTime;
	}

	/**
	 * Set query max time period
	 *
	 * @param maxTime Max time period
	 */
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	/**
	 * Get query step interval 
	 * @see ShredderQueryInfo#step
	 * @return step interval 
	 */
	public long getStep() {
		// A value of -1 means no step was given.
		return step;
	}

	/**
	 * Set query step interval 
	 *
	 * @param step Step interval
	 */
	public void setStep(long step) {
		this.step = step;
	}

	/**
	 * Get flag of multithreaded queries mode
	 * @see ShredderQueryInfo#multiResults
	 * @return True  - use multithreaded mode 
	 */
	public boolean isSplitToMultiResults() {
		return splitToMultiResults;
	}

	/**
	 * Set flag of multithreaded queries mode 
	 *
	 * @param multiResults True - use multithreaded mode 
	 */
	public void setSplitToMultiResults(boolean multiResults) {
		this.splitToMultiResults = multiResults;
	}

	/**
	 * Get flag - return true if any models will be written down to the disk 
	 * @see ShredderQueryInfoHandlerInitRequest#write
	 * @return write flag
	 */
	public boolean isWrite() {
		return write;
	}

	/**
	 * Set flag - return true if any models will be written down to the disk 
	 *
	 * @param write Write flag
	 */
	public void setWrite(boolean write) {
		this.write = write;
	}

	/**
	 * Get flag - allow to split queries to min/max/step intervals
	 * @see ShredderQueryInfoHandlerInitRequest#allowTimeLimit
	 * @return time split flag
	 */
	public boolean isAllowTimeLimit() {
		return allowTimeLimit;
	}

	/**
	 * Set flag of time splitting
	 *
	 * @param allowTimeLimit Time split flag
	 */
	public void setAllowTimeLimit(boolean allowTimeLimit) {
		this.allowTimeLimit = allowTimeLimit;
	}

	/**
	 * Get reading source data limitation 
	 * @see ShredderQueryInfoHandlerInitRequest#readLimitation
	 * @return Reading source data limitation 
	 */
	public LogShredderReadLimitation getReadLimitation() {
		return readLimitation;
	}

	/**
	 * Set reading source data limitation 
	 *
	 * @param readLimitation Reading source data limitation 
	 */
	public void setReadLimitation(LogShredderReadLimitation readLimitation) {
		this.readLimitation = readLimitation;
	}

	/**
	 * Get reading source data info
	 * @see ShredderQueryInfoHandlerInitRequest#readInfo
	 * @return  Reading source data info
	 */
	public LogShredderReadInfo getReadInfo() {
		return readInfo;
	}

	/**
	 * Set reading source data info
	 *
	 * @param readInfo  Reading source data info
	 */
	public void setReadInfo(LogShredderReadInfo readInfo) {
		this.readInfo = readInfo;
	}

	/**
	 * Get flag - return if aggregation is supported
	 * @see ShredderQueryInfoHandlerInitRequest#aggregation
	 * @return Aggregation flag
	 */
	public boolean isAggregation() {
		return aggregation;
	}

	/**
	 * Set flag of aggregation is supported
	 *
	 * @param aggregation Aggregation flag
	 */
	public void setAggregation(boolean aggregation) {
		this.aggregation = aggregation;
	}

}
