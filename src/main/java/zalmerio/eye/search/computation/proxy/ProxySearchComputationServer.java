/*
 * Serves a search computation sent by another cluster node: init copies the request's query, index
 * results, CPU limit and cached serialized results into this model, then hands control to the
 * parent's init. Cache loading returns only what the request carried, while cache storing and
 * shared repository creation are skipped, so nothing is written locally. runFunction keeps the
 * serialized output of an all-events function, and update copies it into the response that the
 * caller reads through getResponse. getStatusInformation reports progress for each source.
 */
package zalmerio.eye.search.computation.proxy;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;

/**
 * This class is to receive search computations requests from 
 * other zalmeRio node of the cluster and process them.
 *
 */

public class ProxySearchComputationServer extends SearchComputationDataModel {

	private static final long serialVersionUID = -1147034039646815954L;
	
	/**
	 * Serialized cache taken from the request; loadCacheResults returns it instead of reading any
	 * storage.
	 */
	protected Object cacheResults = null;
	protected Serializable serResult = null;
	
	/**
	 * Created by init and filled by update with serResult.
	 */
	protected ProxySearchComputationDataResponse response = null;
	
	public void init(ProxySearchComputationDataRequest request) {
		response = new ProxySearchComputationDataResponse();
		setComputationQuery(request.getComplexQuery());		
		// dataResult must be set before createInputModel, which wraps getDataResult() in the
		// records model.
		dataResult = new SearchDataResult();
		dataResult.setRequest(request.getRequest());			
		dataResult.setIndexResults(request.getIndexResults());			
		setProxyCache(request.isProxyCache());
		createInputModel();
		setNamesToDataModels(new HashMap<>());
		// Falls back to -1.0 when the request carries no inner request.
		setCpuLimit(request != null && request.getRequest() != null ? request.getRequest().getCpuLimit() : -1.0);
		setStatus(new JobStatus());
		cacheResults = request.getCacheSer();
		setForceUseCache(true);
		// Runs last so the parent starts from all the fields set above.
		super.init();
	}
	
	@Override
	public void update() throws Exception {
		super.update();
		// Copies whatever runFunction stored, which stays null if no all-events function ran.
		response.setSerResult(serResult);
	}	
	
    protected SearchComputationDataModel createInnerSearchComputationDataModel(String source, SearchComputationSerialiaze searchCache,
    		SearchComputationSerialiaze statisticsCache, SearchResultDataModel inputModel) throws Exception {

    	// Passes null as the fifth argument, then forces cache use on the created inner model, as
    	// init does for this model.
    	SearchComputationDataModel searchComputationDataModel = super.createInnerSearchComputationDataModel(source, searchCache, statisticsCache, inputModel, null);
    	if (searchComputationDataModel != null) {
    		searchComputationDataModel.setForceUseCache(true);
    	}
		
		return searchComputationDataModel;
	}
    
    
    /**
     * Maps each source to {index events total, processed events}, leaving out sources whose total
     * is zero or less; a source with 500 indexed and 120 processed events maps to {500, 120}.
     */
    public HashMap<String, long[]> getStatusInformation() {
		HashMap<String, long[]> statuses = new HashMap<String, long[]>();
    	if (innerModels != null) {
    		SearchComputationDataModel searchComputationDataModel;
    		long total;
    		long innerCount;
    		for (int i = 0; i < innerModels.length; i++) {
    			searchComputationDataModel = innerModels[i];
        		total = searchComputationDataModel.getIndexEventsCount();
        		innerCount = searchComputationDataModel.getProcessEventsCount();
        		if (total > 0) {
        			statuses.put(searchComputationDataModel.getInputModelSource(), new long[] {total, innerCount});
        		}    			
			}
    	} else {
    		long total = getIndexEventsCount();
    		long innerCount = getProcessEventsCount();
    		if (total > 0) {
    			String inputModelSource = getInputModelSource();
    			// With no source name, uses the records model's single source; with zero or
    			// several sources the key stays null or empty.
    			if ((inputModelSource == null || inputModelSource.length() == 0) && inputModel != null) {
    				SearchResultRecordsModel recordsModel = (SearchResultRecordsModel) inputModel;
    				String[] sources = recordsModel.getSources();
    				if (sources != null && sources.length == 1) {
    					inputModelSource = sources[0];
    				}
    			}
    			statuses.put(inputModelSource, new long[] {total, innerCount});
    		}
    	}
    	return statuses;
    }
	
	protected void createInputModel() {
		SearchResultRecordsModel recordsModel = new SearchResultRecordsModel();
		recordsModel.setDataResult(getDataResult());
		setInputModel(recordsModel);
	}
	
	protected void runFunction(SearchDataComputationFunction func) throws Exception {
		if (func != null) {
			func.init();
			if (func.processAllEvents()) {
				if (!isProxyCache()) {
					// Without proxy cache, the over-time check is ignored for this run.
					setIgnoreCheckOverTimeFunction(true);
				}
				serResult = runProcesssAllEvents(func, true);
				if (serResult == null) {
					// Falls back to computationSer when the run returns null.
					serResult = computationSer;
				}
			}
		}		
	}	
	
	@Override
	protected Object loadCacheResults() {
		return cacheResults;
	}
	
	@Override
	protected void storeCacheResults(Serializable ser) { 
		// Skip for this proxy
	}

	@Override
	protected void createSharedRepository() {
		// Skip for this proxy: the results go back to the caller in the response, not to files of the caller's repository
	}

	public ProxySearchComputationDataResponse getResponse() {
		return response;
	}

	public void setResponse(ProxySearchComputationDataResponse response) {
		this.response = response;
	}	
}
