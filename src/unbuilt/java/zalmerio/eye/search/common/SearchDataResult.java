/*
 * Carries the outcome of one search request: the request itself, the index results and result
 * model, the computation output models, a description, and integer state and status codes. Start
 * time, end time and step come from the index results when present, otherwise from the request,
 * and are -1 when neither is set. Part of the result can be copied into a JobSearchDataResult and
 * read back from one. The future time interval is stored here, pushed to the request, and added to
 * the end time taken from the index results.
 */
package zalmerio.eye.search.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * Holds all information about the result of a given search request
 */
public class SearchDataResult implements Cloneable{
	
	
	//state of search execution
	public static final int NO_STATE = 0;
	/**
	 * These are the values for state, which starts at NO_STATE (0); setState accepts any int
	 * without checking it against them.
	 */
	public static final int INIT_STATE = 1;
	public static final int SEARCH_STATE = 2;
	public static final int COMPUTATION_STATE = 3;
	public static final int UI_STATE = 4;
	
	//status of search execution
	public static final int OK_STATUS = 1;
	/**
	 * These are the values for status, which starts at OK_STATUS (1); setStatus accepts any int.
	 */
	public static final int FAILURE_STATUS = 2;
	public static final int CHANGE_TO_REMOTE_STATUS = 3;
	public static final int OVERFLOW_MAX_RESULTS_STATUS = 4;
	public static final int WAITING_FOR_GLOBAL_CACHE_STATUS = 5;
	
	
	//original request
	protected SearchDataRequest request = null;
	
	//search actual results
	protected IndexSearchResults indexResults = null;
	protected SearchResultDataModel resultModel = null;
	
	//computation over cache results 
	protected SearchComputationSerialiaze cacheComputation = null;
	protected SearchResultDataModel computationOutputDataModel = null;
	protected SearchResultDataModel computationSimpleOutputDataModel = null;
	
	//some user describtions to present
	protected String resultDescription = "";
	
	//state of search execution
	protected int state = NO_STATE;
	//status of search execution
	protected int status = OK_STATUS;
	
	//added to the result end time of the index results
	protected long futureTimeInterval = 0;
	

	public SearchDataRequest getRequest() {
		return request;
	}

	public void setRequest(SearchDataRequest request) {
		this.request = request;
	}

	public String getResultDescription() {
		return resultDescription;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}
	
	/**
	 * generate default description
	 */
	public void generateDescription() {
		
		// Without a non-empty query nothing is built, so resultDescription keeps its previous
		// value, which is the empty string by default.
		if (request == null || request.getQuery() == null || request.getQuery().length() == 0) {
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		StringBuffer des = new StringBuffer();
		des.append("query ");
		des.append(request.getQuery());
	
		//add time constaints if exist
		if (request.getStartTime() > 0 || request.getEndTime() > 0) {
			des.append(" for time");
			// A time of 0 or less counts as unset, so each bound is printed only when it is
			// positive.
			if (request.getStartTime() > 0) {
				des.append(" from ");
				des.append(sdf.format(new Date(request.getStartTime())));
			}
			if (request.getEndTime() > 0) {
				des.append(" until ");
				des.append(sdf.format(new Date(request.getEndTime())));
			}
			// The step is reported only inside the time clause: with start and end both 0, a step
			// of 60 is dropped; with start 0, a positive end and step 60 the text reads "query q
			// for time until <date> and step 60".
			if (request.getStep() > 0) {
				des.append(" and step ");
				des.append(request.getStep());
			}
		}
		
		resultDescription = des.toString();
	}
	
	public IndexSearchResults getIndexResults() {
		return indexResults;
	}

	public void setIndexResults(IndexSearchResults indexResults) {
		this.indexResults = indexResults;
	}

	public SearchResultDataModel getResultModel() {
		return resultModel;
	}

	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}

	public long getResultStartTime() {
		
		// Index results take priority over the request, and -1 means neither is available.
		long resultStartTime = -1;
		
		if (indexResults != null) {
			resultStartTime = indexResults.getResultStartTime();
		}
		else if (request != null) {
			resultStartTime =  request.getStartTime();
		}
		
		return resultStartTime;
	
	}

	public long getResultEndTime() {
		
		long resultEndTime = -1;
		
		if (indexResults != null) {
			// Only the end taken from the index results is extended: an index end of 1000 with a
			// future interval of 500 gives 1500, while the request fallback returns its end time
			// unchanged.
			resultEndTime = indexResults.getResultEndTime() + getFutureTimeInterval();
		}
		else if (request != null) {
			resultEndTime =  request.getEndTime();
		}
		
		return resultEndTime;
	}
	
	public long getResultStep() {
			
		long resultStep = -1;
		
		if (indexResults != null) {
			resultStep = indexResults.getResultStep();
		}
		else if (request != null) {
			resultStep =  request.getStep();
		}
		
		return resultStep;
		
	}


	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public JobSearchDataResult createJobSearchDataResult() {
		
		return this.createJobSearchDataResult(false);
		
	}

	public JobSearchDataResult createJobSearchDataResult(boolean doOptimize) {
		
		JobSearchDataResult res = new JobSearchDataResult();
		IndexSearchResults indexResults = getIndexResults();
		//when optimizing, pass on only a basic clone of the index results
		if (doOptimize && indexResults != null) {
			// With optimization, the job result gets the copy from cloneBasic instead of the
			// shared index results; the result model is passed as the same reference in both
			// cases.
			indexResults = indexResults.cloneBasic();
		}
		res.setIndexResults(indexResults);
		res.setResultDescription(getResultDescription());
		res.setResultModel(resultModel);
		res.setStatus(getStatus());

		return res;

	}

	public void updateFromJobSearchDataResult(JobSearchDataResult res) {
		
		// Overwrites these four fields even when res holds nulls; state, request and the
		// computation fields are left as they are.
		setIndexResults(res.getIndexResults());
		setResultDescription(res.getResultDescription());
		setResultModel(res.getResultModel());
		setStatus(res.getStatus());
		
	}

	public SearchComputationSerialiaze getCacheComputation() {
		return cacheComputation;
	}

	public void setCacheComputation(SearchComputationSerialiaze cacheComputation) {
		this.cacheComputation = cacheComputation;
	}

	/**
	 * the repository setting applies only to a query on a repository or an in-memory run on a cache,
	 * and never to a writable global cache
	 */
	public boolean isKeepResultsInMemory() {
		
		// Requires a non-null request. The repository setting counts when the requester type is 4
		// or 2 and a repository exists, or when a repository and a cache repository both exist and
		// the execute mode is 4.
		if (((getRequest().getRequesterType() == 4 || getRequest().getRequesterType() == 2) && 
				getRequest().getRepository() != null) || 
				(getRequest().getRepository() != null && getRequest().getCacheRep() != null && getRequest().getExecuteMode() == 4)) {
			// A global cache that is not read-only falls through to false, even if the repository
			// asks to keep results.
			if (!(getRequest().isGlobalCache() && !getRequest().isReadOnly())) {
				return getRequest().getRepository().isKeepResultsInMemory();
			}
		}
		
		//otherwise this is only cache readonly so we just keep it as it is
		return false;
		
	}

	/**
	 * determine if model should be cleared
	 */
	public boolean isClearResultsModel() {
		
		// True when results are kept in memory, or whenever the execute mode is 4 regardless of
		// the repository; requires a non-null request.
		return isKeepResultsInMemory() || getRequest().getExecuteMode() == 4;
		
	}

	/**
	 * results of applying computation ToOutputModel over cache 
	 */
	public SearchResultDataModel getComputationOutputDataModel() {
		return computationOutputDataModel;
	}

	public void setComputationOutputDataModel(SearchResultDataModel computationOutputDataModel) {
		this.computationOutputDataModel = computationOutputDataModel;
	}
	
	/**
	 * results of applying computation ToSimpleOutputModel over cache
	 */
	public SearchResultDataModel getComputationSimpleOutputDataModel() {
		return computationSimpleOutputDataModel;
	}

	public void setComputationSimpleOutputDataModel(SearchResultDataModel computationSimpleOutputDataModel) {
		this.computationSimpleOutputDataModel = computationSimpleOutputDataModel;
	}
	
	
	public long getFutureTimeInterval() {
		return futureTimeInterval;
	}

	public void setFutureTimeInterval(long futureTimeInterval) {
		this.futureTimeInterval = futureTimeInterval;
		
		// Keeps the request's interval in step with this one; setRequest does not copy the value,
		// so set the request first.
		if (request != null) {
			request.setFutureTimeInterval(futureTimeInterval);
		}
	}
	
	@Override
	public SearchDataResult clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the request, index results, models and computation with
		// this instance.
		return (SearchDataResult)super.clone();
	}
	
	
	
}
