package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderReaderQuery;

/**
 * Mergimg log model request object
 */
public class ShredderQueryLogsHandlerMergeRequest implements Cloneable{
	/**
	 * Incoming model whose reading info is merged into the logs model.
	 */
	protected ShredderDataModel dataModel;
	/**
	 * Filter query
	 * @see ShredderQueryInfoReader#setFilterQuery(LogShredderReaderQuery)
	 */
	protected LogShredderReaderQuery filterQuery;
	/**
	 * Return true if it is last merge in current iteration 
	 */
	protected boolean isLastMerge = false;
	/**
	 * Source log id
	 */
	protected String sourceLog = null;
	
	/**
	 * Source log info
	 */
	protected ShredderDataLogModelInfo sourceInfo = null;
	
	/**
	 * The source info starts as null, in which case mergeLogInfo records nothing for the log.
	 */
	public ShredderQueryLogsHandlerMergeRequest() {
	}
	
	public ShredderQueryLogsHandlerMergeRequest( ShredderDataModel dataModel ) {
		this.dataModel = dataModel;
	}
	
	public ShredderQueryLogsHandlerMergeRequest( ShredderDataModel dataModel, LogShredderReaderQuery filterQuery ) {
		this.dataModel = dataModel;
		this.filterQuery = filterQuery;
	}

	/**
	 * Get data model
	 * @return Data model
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set data model
	 *
	 * @param dataModel Data model
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	/**
	 * This is a shallow copy. The clone shares the data model, the filter query and the source
	 * info with the original.
	 */
	public ShredderQueryLogsHandlerMergeRequest clone() throws CloneNotSupportedException{
		return (ShredderQueryLogsHandlerMergeRequest )super.clone();
	}

	/**
	 * Get returned filter query key
	 * @see ShredderQueryInfoReader#setFilterQuery(LogShredderReaderQuery)
	 * @return Returned filter query key
	 */
	public LogShredderReaderQuery getFilterQuery() {
		return filterQuery;
	}

	/**
	 * Set returned filter query key
	 *
	 * @param returnedQueryKey Returned filter query key
	 */
	public void setFilterQuery(LogShredderReaderQuery returnedQueryKey) {
		this.filterQuery = returnedQueryKey;
	}

	/**
	 * Get flag - return true if it is last merge in current iteration 
	 * @see ShredderQueryLogsHandlerMergeRequest#isLastMerge
	 * @return Flag - return true if it is last merge in current iteration 
	 */
	public boolean isLastMerge() {
		return isLastMerge;
	}

	/**
	 * Set flag - return true if it is last merge in current iteration
	 *
	 * @param isLastMerge Flag - return true if it is last merge in current iteration 
	 */
	public void setLastMerge(boolean isLastMerge) {
		this.isLastMerge = isLastMerge;
	}

	/**
	 * Returns the log Id that was handled by this merge respose (if was)
	 * @see ShredderQueryLogsHandlerMergeRequest#sourceLog
	 * @return Log Id that was handled by this merge respose (if was)
	 */
	public String getSourceLog() {
		return sourceLog;
	}

	/**
	 * Set source log Id
	 *
	 * @param sourceLog Source log Id
	 */
	public void setSourceLog(String sourceLog) {
		this.sourceLog = sourceLog;
	}

	/**
	 * Get source info for current log
	 * @see ShredderQueryLogsHandlerMergeRequest#sourceInfo
	 * @return Source info for current log
	 */
	public ShredderDataLogModelInfo getSourceInfo() {
		return sourceInfo;
	}

	/**
	 * Set source log info
	 *
	 * @param sourceInfo Source log info
	 */
	public void setSourceInfo(ShredderDataLogModelInfo sourceInfo) {
		// The logs model stores this object itself under its logId field, so later changes to it
		// are visible in the model.
		this.sourceInfo = sourceInfo;
	}

}
