/*
 * Builds an aggregated result for a saved search by loading the search's own stored results back
 * at the aggregation resolution, instead of running its query again. preRunExecuter decides
 * whether to run and builds the load request into req. runExecuter hands req to a
 * SavedSearchAggModelLoader and keeps the response in load. createSaveResult wraps the loaded
 * model in the executer's data result, and updateWithExecuteResult persists it when it holds
 * events. runExecuter needs req from preRunExecuter and aggregationExecutionInfo set beforehand
 * through its setter.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelRequest;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelResponse;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchAggModelLoader;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.AggregationExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PersistFinalResultRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;

public class SavedSearchAggLoaderModuleExecuter extends SavedSearchModuleExecuter {
	
	/**
	 * Loader response set by runExecuter; while it is null, createSaveResult returns null.
	 */
	protected LoadSearchResultDataModelResponse load = null;
	
	protected SavedSearchModuleConf parentModuleConf = null;
	protected AggregationExecutionInfo aggregationExecutionInfo = null;
	
	/**
	 * Load request built by preRunExecuter; runExecuter loads nothing while it is null.
	 */
	protected LoadSearchResultDataModelRequest req=null;
	
	public SavedSearchAggLoaderModuleExecuter() {
	}

	public SavedSearchAggLoaderModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}

	public void setParentModuleConf(SavedSearchModuleConf parentModuleConf) {
		this.parentModuleConf = parentModuleConf;
	}
	
	protected boolean preRunExecuter(SearchQueryExecuter executer) {
		
		boolean result = super.preRunExecuter(executer);
		
		SearchDataRequest dataRequest = executer.getDataRequest();
		// Read before the throttle check so that the time of the last stored result for this
		// module can be compared with now.
		SavedSearchModuleExecuterResultInfo currLastResultInfo = SavedSearchManager.getInstance().getSavedSearchResultInfoForModule(dataRequest.getSavedSearchId(),moduleConf.getKey());
		
		if (result) {
			ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
			if (executionInfo instanceof AggregationExecutionInfo) {
				AggregationExecutionInfo aggInfo = (AggregationExecutionInfo)executionInfo;
				// Throttle: the run is skipped when the last result is newer than resolution
				// divided by timesPerResolution (default 4). For example, a resolution of
				// 3,600,000 ms gives 900,000 ms, so a result updated 600,000 ms ago skips this
				// run.
				long resolutionInMillis = aggInfo.getResolutionInMillis();
				long diff = resolutionInMillis/Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.agg.timesPerResolution",4);
				if (currLastResultInfo != null) {
					long resultUpdateTime = currLastResultInfo.getResultUpdateTime();
					
					// A zero or negative update time means there is no usable previous result, so
					// the throttle does not apply.
					if (resultUpdateTime > 0) {
						long currTime = System.currentTimeMillis();
						if ((currTime-resultUpdateTime) < diff) {
							return false;
						}
					}
				}
			}
		}
		
		// The load request copies the time range, step and requester type from the saved search's
		// own request, but takes its repository from the executer's request.
		SearchDataRequest origSearchDataRequest = savedSearchRequest.getSearchDataRequest();
		
		SearchDataRequest dataRequestToSmallerAgg = new SearchDataRequest();
		
		dataRequestToSmallerAgg.setStartTime(origSearchDataRequest.getStartTime());
		dataRequestToSmallerAgg.setEndTime(origSearchDataRequest.getEndTime());
		dataRequestToSmallerAgg.setStep(origSearchDataRequest.getStep());
		dataRequestToSmallerAgg.setRequesterType(origSearchDataRequest.getRequesterType());
		
		String query = buildAggregationLoaderQuery();
		
		ComplexSearchQuery complexQuery = savedSearchRequest.getSearchDataRequest().getComplexQuery();
		
		dataRequestToSmallerAgg.setRepository(dataRequest.getRepository());
		dataRequestToSmallerAgg.setQuery(query);
		dataRequestToSmallerAgg.updateComplexQuery();
		dataRequestToSmallerAgg.setForceSaveRefOnly(true);

		
		// req is built even when the base pre-run returned false; the return value below still
		// blocks the run in that case.
		req = new LoadSearchResultDataModelRequest(dataRequest.getSavedSearch(), dataRequestToSmallerAgg, new JobStatus());
		req.setUseOriginalRequest(true);
		req.setLoadForMerge(true);
		
		// Queries that use saved searches may have no last non-view query of their own; their
		// result query is then checked instead.
		ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
		boolean hasSavedSearchOvertime = (lastNonViewQuery != null && lastNonViewQuery.getOperationByType("overTime") != null);
		if (complexQuery.isUsingSavedSearches() && lastNonViewQuery == null) {
			ComplexSearchQuery resultComplexQuery = complexQuery.getResultComplexQuery();
			if (resultComplexQuery != null) {
				lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
				hasSavedSearchOvertime = (lastNonViewQuery != null && lastNonViewQuery.getOperationByType("overTime") != null);
			}
		}
		
		// An overTime operation in the last non-view computation makes this module decline the
		// run.
		return result && !hasSavedSearchOvertime;
	}

	
	/**
	 * Selects every event of the parent saved search by name.
	 */
	protected String buildAggregationLoaderQuery() {
		return "* in search." + savedSearchRequest.getSearchDataRequest().getSavedSearch().getName();
	}

	protected void runExecuter(SearchQueryExecuter executer) {
		if (req != null) {
			SavedSearchAggModelLoader savedSearchAggModelLoader = new SavedSearchAggModelLoader();
			savedSearchAggModelLoader.setQueryIntervalAddition(" | interval ");
			// Uses aggregationExecutionInfo without a null check, so it must be set before this
			// runs.
			savedSearchAggModelLoader.setAggregationKey(aggregationExecutionInfo.getResolutionKey());
			load = savedSearchAggModelLoader.load(req);
		}
	}
	
	
	protected SavedSearchModuleExecuterResult createSaveResult(SearchQueryExecuter executer) {
		if (load != null) {
			SavedSearchModuleExecuterResult ret = new SavedSearchModuleExecuterResult();
			// executer.init() runs before the data result is read, and the loaded model then
			// replaces that result's model.
			executer.init();
			
			SearchDataResult dataResult = executer.getDataResult();
			
			dataResult.setResultModel(load.getSavedSearchResultModel());
			ret.setDataResult(dataResult);
			// The request is taken from the queryExecuter field, not from the executer passed in.
			ret.setDataRequest(queryExecuter.getDataRequest());
			
			return ret;
		}
		return null;
	}
	
	@Override
	protected void updateWithExecuteResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {

		super.updateWithExecuteResult(executer, savedResult);

		// Persists only when there is a data result whose model holds at least one event; empty
		// loads write nothing.
		if (savedResult != null) {

			if (savedResult.getDataResult() == null) {
				return;
			}

			if (savedResult.getDataResult().getResultModel() == null) {
				return;
			}
			if (savedResult.getDataResult().getResultModel().eventsCount() == 0) {
				return;
			}

			PersistFinalResultRequest persistFinalResultRequest = new PersistFinalResultRequest(executer, savedResult,getModuleConf(),getSavedResultKey());
			persistFinalResultRequest.setJobStatus(savedResult.getJobStatus());
			ModuleExecuterHelper.persistFinalResult(persistFinalResultRequest);
		}

	}

	@Override
	protected SavedSearchModuleExecuterResultDataInfo getDataInfo(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult) {
		SavedSearchFinalResultDataInfo result = null;

		if (savedResult != null && savedResult.getDataResult() != null) {
			result = new SavedSearchFinalResultDataInfo();
			SearchDataResult dataResult = savedResult.getDataResult();
			SearchResultDataModel resultModel = dataResult.getResultModel();

			if (resultModel != null) {
				result.setEventsCount(resultModel.eventsCount());
				result.setDataResultId(savedResult.getDataResultId());

			}

		}

		return result;
	}
	
	public AggregationExecutionInfo getAggregationExecutionInfo() {
		return aggregationExecutionInfo;
	}

	public void setAggregationExecutionInfo(AggregationExecutionInfo aggregationExecutionInfo) {
		this.aggregationExecutionInfo = aggregationExecutionInfo;
	}
	
	/**
	 * The loader never runs the update path and never runs first-time actions, whatever the base
	 * class defaults are.
	 */
	protected boolean shouldExecuteUpdate() {
		return false;
	}
	
	/**
	 * Defaults to true when the property is absent.
	 */
	protected boolean isNeedSaveFirstInfo() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.agg.saveFirst", true);
	}
	
	protected boolean shouldExecuteFirstTimeActions() {
		return false;
	}
	
}
