/*
 * Holds one module executer's search request, search result, result id, update time, job status
 * and running info, and converts them to and from a persistency object. createPersistency copies
 * the request, result id, result model and index results, plus the computation serialization from
 * the request's cache rep. updateFromPersistency reads the same values back, cloning or creating
 * the result and filling in the request's cache rep. Values written by createPersistency are the
 * ones updateFromPersistency restores.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.SavedSearchModuleExecuterResultPersistency;

public class SavedSearchModuleExecuterResult {
    
	protected SearchDataRequest dataRequest = null;
    protected SearchDataResult dataResult = null;
    protected String dataResultId = null;
    /**
     * Fallback update time, 0 until set; getResultUpdateTime(boolean) returns it only when the
     * result has no execution info.
     */
    protected long resultUpdateTime;
    
    protected JobStatus jobStatus = null;
    
    protected SavedSearchModuleExecuterRunningInfo runningInfo = null;
    
    public SavedSearchModuleExecuterResult() {
    }
    
    public SavedSearchModuleExecuterResult(SearchDataRequest dataRequest, SearchDataResult dataResult) {
    	this.dataRequest = dataRequest;
    	this.dataResult = dataResult;
    }
    
	public SearchDataRequest getDataRequest() {
		return dataRequest;
	}
	public void setDataRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}
	
	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public SavedSearchModuleExecuterRunningInfo getRunningInfo() {
		return runningInfo;
	}

	public void setRunningInfo(SavedSearchModuleExecuterRunningInfo runningInfo) {
		this.runningInfo = runningInfo;
	}

	public String getDataResultId() {
		return dataResultId;
	}

	public void setDataResultId(String dataResultId) {
		this.dataResultId = dataResultId;
	}

	/**
	 * Index results from the result are set first and then replaced by the cache rep's own index
	 * results when those are non-null, so the cache rep wins. The computation serialization comes
	 * only from the cache rep.
	 */
	public SavedSearchModuleExecuterResultPersistency createPersistency() {
		SavedSearchModuleExecuterResultPersistency persistency = new SavedSearchModuleExecuterResultPersistency();
		persistency.setDataRequest(dataRequest);
		persistency.setDataResultId(dataResultId);
		if (dataResult != null) {
			persistency.setIndexResults(dataResult.getIndexResults());
			persistency.setResultModel(dataResult.getResultModel());
		}
		if (dataRequest != null && dataRequest.getCacheRep() != null) {
			SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
			persistency.setComputationSer(cacheRep.getComputationSer());
			if (cacheRep.getIndexResults() != null) {
				persistency.setIndexResults(cacheRep.getIndexResults());
			}
		}
		return persistency;
	}
	
	/**
	 * A null persistency leaves this object unchanged.
	 */
	public void updateFromPersistency(SavedSearchModuleExecuterResultPersistency persistency) {
		if (persistency == null) {
			return;
		}
		setDataRequest(persistency.getDataRequest());
		setDataResultId(persistency.getDataResultId());
		if (dataResult == null) {
			dataResult = new SearchDataResult();
		} else {
			// The existing result is cloned before the setters below so the earlier instance is
			// not modified; if cloning throws, the original instance is modified in place.
			try {
				dataResult = dataResult.clone();
			} catch (CloneNotSupportedException e) {
			}
		}
		// The result is pointed at the request just restored, keeping request and result
		// consistent.
		dataResult.setRequest(getDataRequest());
		dataResult.setResultModel(persistency.getResultModel());
		dataResult.setIndexResults(persistency.getIndexResults());
		
		// A cache rep is filled only when a computation serialization was persisted. This step
		// calls methods on dataRequest, so a persistency with a computation serialization must
		// also carry a non-null request.
		if (persistency.getComputationSer() != null) {
			SearchDataCacheRep cacheRep = new SearchDataCacheRep();
			// An existing cache rep is reused and updated; otherwise the new one is attached to
			// the request before it is filled.
			if (dataRequest.getCacheRep() != null) {
				cacheRep = dataRequest.getCacheRep();
			} else {
				dataRequest.setCacheRep(cacheRep);
			}
			cacheRep.setComputationSer(persistency.getComputationSer());
			cacheRep.setIndexResults(persistency.getIndexResults());
		}
	}
	
	/**
	 * Returns the execution info's update time whenever the result and its execution info exist,
	 * otherwise the stored field.
	 */
	public long getResultUpdateTime(boolean useExecutionInfoFirst) {
		if (dataResult != null)  {
			if (dataResult.getSearchExecutionInfo() != null) {
				return dataResult.getSearchExecutionInfo().getResultUpdateTime();
			}
		}
		return getResultUpdateTime();
	}
	
	public long getResultUpdateTime() {
		return resultUpdateTime;
	}

	public void setResultUpdateTime(long resultUpdateTime) {
		this.resultUpdateTime = resultUpdateTime;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
}
