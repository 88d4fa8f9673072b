package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;
import zalmerio.eye.shredder.impl.repository.LogShredderReaderQuery;

/**
 * Data model megre request
 * @see ShredderQueryInfoHandler#merge(ShredderQueryInfoHandlerMergeRequest)
 */
public class ShredderQueryInfoHandlerMergeRequest implements Cloneable{
	/**
	 * New data model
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
	 * Return true, if multi logs are merging to Model
	 */
	protected boolean mergeMultiLogs = false;
	/**
	 * Source log id
	 */
	protected String sourceLog = null;
	/**
	 * Data reference handled by this merge
	 */
	protected DataConsumerRef dataRef;
	/**
	 * Log reading limitation
	 */
	protected LogShredderReadLimitation readLimitation = null;
	
	/**
	 * Every field is null or false until it is set, so isLastMerge and mergeMultiLogs both start
	 * as false.
	 */
	public ShredderQueryInfoHandlerMergeRequest() {
	}
	
	public ShredderQueryInfoHandlerMergeRequest( ShredderDataModel dataModel ) {
		this.dataModel = dataModel;
	}
	
	/**
	 * The data model and the filter query are set together. The source log, the data ref and the
	 * read limitation still have to be set separately.
	 */
	public ShredderQueryInfoHandlerMergeRequest( ShredderDataModel dataModel, LogShredderReaderQuery filterQuery ) {
		this.dataModel = dataModel;
		this.filterQuery = filterQuery;
	}

	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	/**
	 * This is a shallow copy. The clone shares the data model, the filter query, the data ref and
	 * the read limitation with the original, so a merge that changes the model through one request
	 * also changes it in the other.
	 */
	public ShredderQueryInfoHandlerMergeRequest clone() throws CloneNotSupportedException{
		return (ShredderQueryInfoHandlerMergeRequest )super.clone();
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
	 * @see ShredderQueryInfoHandlerMergeRequest#isLastMerge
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
	 * Get flag - return true if multi logs are merging to Model
	 * @see ShredderQueryInfoHandlerMergeRequest#mergeMultiLogs
	 * @return Flag - return true if multi logs are merging to Model
	 */
	public boolean isMergeMultiLogs() {
		return mergeMultiLogs;
	}

	/**
	 * Set Flag - return true if multi logs are merging to Model
	 *
	 * @param mergeMultiLogs Flag - return true if multi logs are merging to Model
	 */
	public void setMergeMultiLogs(boolean mergeMultiLogs) {
		this.mergeMultiLogs = mergeMultiLogs;
	}

	/**
	 * Returns the log Id that was handled by this merge respose (if was)
	 * @see ShredderQueryInfoHandlerMergeRequest#sourceLog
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
	 * Get data reference, that was handled by this merge respose (if was)
	 * @see ShredderQueryInfoHandlerMergeRequest#dataRef
	 * @return Data ref
	 */
	public DataConsumerRef getDataRef() {
		return dataRef;
	}

	/**
	 * Set data ref
	 *
	 * @param dataRef Data ref
	 * @see ShredderQueryInfoHandlerMergeRequest#dataRef
	 */
	public void setDataRef(DataConsumerRef dataRef) {
		this.dataRef = dataRef;
	}

	/**
	 * Get log reading limitation
	 * @return Reading limitation
	 * @see ShredderQueryInfoHandlerMergeRequest#readLimitation
	 */
	public LogShredderReadLimitation getReadLimitation() {
		return readLimitation;
	}

	/**
	 * Set log reading limitation
	 *
	 * @param readLimitation Reading limitation
	 * @see ShredderQueryInfoHandlerMergeRequest#readLimitation
	 */
	public void setReadLimitation(LogShredderReadLimitation readLimitation) {
		this.readLimitation = readLimitation;
	}

}
