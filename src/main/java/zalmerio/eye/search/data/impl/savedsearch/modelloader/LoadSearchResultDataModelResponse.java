/*
 * Holds the outcome of a model load: the saved search result model and the delegate model from the
 * constructor, plus an optional event transformer and execution info set later. It also carries a
 * status that stays OK until a setter changes it.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchResultDataModel;

public class LoadSearchResultDataModelResponse {

	
	public static enum RESULT_STATUS{OK,ERROR, NOT_ALLOW_TO_RUN, NO_DATA};
	
	protected SearchResultDataModel savedSearchResultModel = null;
	protected SearchResultDataModel delegateDataModel = null;
	protected SearchDataEventTransformer eventTransformer = null;
	protected SearchExecutionInfo searchExecutionInfo = null;
	/**
	 * With OK as the default, a response that no one marks reads as successful.
	 */
	protected RESULT_STATUS status = RESULT_STATUS.OK;
	
	
	public LoadSearchResultDataModelResponse(SearchResultDataModel savedSearchResultModel,
			SearchResultDataModel delegateDataModel) {
		this.savedSearchResultModel = savedSearchResultModel;
		this.delegateDataModel = delegateDataModel;
	}
	public SearchResultDataModel getSavedSearchResultModel() {
		return savedSearchResultModel;
	}
	public void setSavedSearchResultModel(SearchResultDataModel savedSearchResultModel) {
		this.savedSearchResultModel = savedSearchResultModel;
	}
	public SearchResultDataModel getDelegateDataModel() {
		return delegateDataModel;
	}
	public void setDelegateDataModel(SearchResultDataModel delegateDataModel) {
		this.delegateDataModel = delegateDataModel;
	}
	public SearchDataEventTransformer getEventTransformer() {
		return eventTransformer;
	}
	public void setEventTransformer(SearchDataEventTransformer eventTransformer) {
		this.eventTransformer = eventTransformer;
	}
	public SearchExecutionInfo getSearchExecutionInfo() {
		return searchExecutionInfo;
	}
	public void setSearchExecutionInfo(SearchExecutionInfo searchExecutionInfo) {
		this.searchExecutionInfo = searchExecutionInfo;
	}
	public RESULT_STATUS getStatus() {
		return status;
	}
	public void setStatus(RESULT_STATUS status) {
		this.status = status;
	}
	
	/**
	 * Returns true only for ERROR and NOT_ALLOW_TO_RUN; a NO_DATA or OK response gives false, so a
	 * load that found no data is not reported as unable to run.
	 */
	public boolean isUnableToRun(){
		return (status == RESULT_STATUS.ERROR || this.status == RESULT_STATUS.NOT_ALLOW_TO_RUN);
	}
	
	
	
	
}
