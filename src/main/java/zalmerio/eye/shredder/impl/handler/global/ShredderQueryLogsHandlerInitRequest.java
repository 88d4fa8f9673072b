package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;

/**
 * Query logs handler initialize request object
 */
public class ShredderQueryLogsHandlerInitRequest implements Cloneable{

	/**
	 * Allow to query in multithreaded mode, using various threads for different time intervals 
	 * ({@link ShredderQueryInfoHandler#setMultiResults(boolean)} property, 
	 * see {@link ShredderQueryInfoReader#splitToMulti(long, long)} )
	 */
	protected boolean splitToMultiResults = false;
	
	/**
	 * Time limit filter
	 */
	protected RepositoryReaderTimeFilter timeFilter = null;
	
	/**
	 * Multi-results mode starts off and the time filter starts as null, which means no time limit
	 * is set.
	 */
	public ShredderQueryLogsHandlerInitRequest() {
	}
	
	/**
	 * This is a shallow copy, so the clone shares the same time filter object with the original.
	 */
	public ShredderQueryLogsHandlerInitRequest clone() throws CloneNotSupportedException{
		return (ShredderQueryLogsHandlerInitRequest )super.clone();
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
	 * Get time limit filter
	 * @see ShredderQueryLogsHandlerInitRequest#timeFilter
	 * @return Time limit filter
	 */
	public RepositoryReaderTimeFilter getTimeFilter() {
		return timeFilter;
	}

	/**
	 * Set time limit filter
	 *
	 * @see ShredderQueryLogsHandlerInitRequest#timeFilter
	 * @param timeFilter Time limit filter
	 */
	public void setTimeFilter(RepositoryReaderTimeFilter timeFilter) {
		this.timeFilter = timeFilter;
	}

}
