/*
 * Runs a saved search's query again with an interval clause at the aggregation resolution, reusing
 * the main module's cached computation and index results. preRunExecuter rewrites the query,
 * prepares a cache repository that points at the main module's results, and allows the run only
 * when that computation can be shared. updateWithExecuteResult persists the result and keeps the
 * write response, which getDataInfo later reads to record where the data was stored.
 * postRunExecuter resets the future time interval that preRunExecuter set on the data result.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriteResponse;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.AggregationExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PersistFinalResultRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.StringUtil;

public class SavedSearchAggResultModuleExecuter extends SavedSearchModuleExecuter {


	protected AggregationExecutionInfo aggregationExecutionInfo = null;

	/**
	 * Set by updateWithExecuteResult; getDataInfo takes the persistency reference from it.
	 */
	protected SavedSearchWriteResponse savedSearchWriteResponse = null;	
	
	public SavedSearchAggResultModuleExecuter() {
	}

	public SavedSearchAggResultModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}

	protected boolean preRunExecuter(SearchQueryExecuter executer) {

		boolean result = super.preRunExecuter(executer);

		SearchDataRequest dataRequest = executer.getDataRequest();
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();

		boolean addInterval = false;

		StringBuilder builder = new StringBuilder();

		// Only the last computation query is rewritten, because the loop starts at size-1. For
		// example, search string "error" with a last term "count by host" and overtime step -1
		// becomes "error| count by host| interval " plus the resolution key.
		if (complexQuery.isComplexQuery()) {
			
			ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();
			
			if (firstNonViewQuery != null) {
				@SuppressWarnings("unchecked")
				List<ComputationComplexQuery> computationQueries = complexQuery.getComputationQueries();
				if (computationQueries != null && computationQueries.size() > 0) {
					builder.append(complexQuery.getSearchQuery().getSearchString());
					for (int i = computationQueries.size()-1;i < computationQueries.size();i++) {
						ComputationComplexQuery computationQuery = computationQueries.get(i); 
						addInterval = buildQueryWithInterval(computationQuery, builder,computationQuery.getComputationTerm());
					}
				}
			}
			
		}
		else if (!complexQuery.isComplexQuery() && complexQuery.isUsingSavedSearches()) {	
			ComplexSearchQuery resultComplexQuery = complexQuery.getResultComplexQuery();
			ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
			
			if (lastNonViewQuery != null) {
				builder.append(complexQuery.getSearchQuery().getSearchString());
				
				String mergeDataQuery = lastNonViewQuery.getMergeDataQuery();
				
				if (StringUtil.isEmpty(mergeDataQuery)) {
					mergeDataQuery = lastNonViewQuery.getComputationTerm();
				}
				
				addInterval = buildQueryWithInterval(lastNonViewQuery, builder,mergeDataQuery);	
				// When no interval was added, a view-changes-only query still gets its merge query
				// appended. addInterval is then forced true so the rewritten query is applied even
				// without an interval clause.
				if (!addInterval) {
					if (lastNonViewQuery.isViewChangesOnly()) {
						builder.append("| ").append(mergeDataQuery);
					}
					addInterval = true;
				}
				
			}
		}

		if (addInterval) {
			String query = builder.toString();
			if (printDebugToConsole) {
				printMessage("update aggregation query to " + query, executer);
			}
			dataRequest.setQuery(query);
			// The query is applied without validation, so a non-empty error message on the parsed
			// query is the only failure check, and it aborts the run.
			dataRequest.updateComplexQueryNoValidation();
			
			if (dataRequest.getComplexQuery() != null && StringUtil.isNotEmpty(dataRequest.getComplexQuery().getErrorMessage()))
			{
				log.error("Failed to run aggregation on saved search " + dataRequest.getSavedSearchId() + " and query " + query);
				return false;
			}
		}
		
		SearchDataCacheRep  cacheRep = dataRequest.getCacheRep();
		
		// An existing cache repository is kept as is. A new one keeps its output model, may write
		// to file and uses only the global cache, pointing at the main module's repository when
		// the main module has a data result.
		if (cacheRep == null) {
			cacheRep = new SearchDataCacheRep();
			cacheRep.setKeepOutputModel(true);
			cacheRep.setAllowWriteToFile(true);
			
			SavedSearchModuleExecuterResult executerResult = (savedSearchRequest != null && savedSearchRequest.getSharedData()!=null)?
					savedSearchRequest.getSharedData().getMainModuleExecuterResult():null;
			
			if (executerResult != null && executerResult.getDataResult() != null) {
				dataRequest.setCacheRepository(executerResult.getDataRequest().getRepository());
			}
			
			dataRequest.setCacheRep(cacheRep);
			dataRequest.setForceUseGlobalCacheOnly(true);
			
			if (executer != null) {
				
				// The default overflow time is 86,400,000 ms, which is 24 hours; a value of zero
				// or less leaves the data result's future time interval unchanged.
				long overflowTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.agg.overflowTime", 86400000L);
				
				SearchDataResult dataResult = executer.getDataResult();
				if (dataResult != null && overflowTime > 0) {
					dataResult.setFutureTimeInterval(overflowTime);
				}
			}
		}

		// Even when the base pre-run allows it, the run goes ahead only if the main module's cache
		// repository holds a computation serialization.
		if (result) { 
			result = false;
			SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
			if (sharedData != null) {
				SavedSearchModuleExecuterResult mainModuleExecuterResult = sharedData.getMainModuleExecuterResult();
				if (cacheRep != null) {
					SearchDataCacheRep cacheRepMain = mainModuleExecuterResult.getDataRequest().getCacheRep();
					SearchComputationSerialiaze computationSer = cacheRepMain.getComputationSer();
					if (computationSer != null) {
						IndexSearchResults indexResults = mainModuleExecuterResult.getDataResult().getIndexResults();
						if (indexResults != null) {
							// The index results are cloned rather than shared with the main
							// module's data result.
							indexResults = (IndexSearchResults)indexResults.clone();
						}

						cacheRep.setComputationSer(computationSer);
						cacheRep.setIndexResults(indexResults);
						result = true;
					}
				}

			}
		}

		return result;
	}

	/**
	 * Appends "| query" unless the computation is view-changes-only. It adds the interval clause
	 * and returns true only when the overtime step is -1, so a query with its own step returns
	 * false even though its text was appended.
	 */
	protected boolean buildQueryWithInterval(ComputationComplexQuery computationQuery,StringBuilder builder,String query) {
		if (computationQuery != null && !computationQuery.isViewChangesOnly()) {
			builder.append("| ").append(query);
			
			long oveTimeStep = computationQuery.getOveTimeStep();
			if (oveTimeStep == -1) {
				builder.append("| interval ").append(aggregationExecutionInfo.getResolutionKey());
				return true;	
			}
		}
		return false;
	}
	
	protected void runExecuter(SearchQueryExecuter executer) {
		super.runExecuter(executer);
	}
	
	@Override
	protected void updateWithExecuteResult(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult) {

		super.updateWithExecuteResult(executer, savedResult);

		if (savedResult != null) {

			if (savedResult.getDataResult() == null) {
				if (printDebugToConsole) {
					debugPrint("SavedSearchAggResultModuleExecuter.java: data result is null");
				}
				return;
			}

			if (savedResult.getDataResult().getResultModel() == null) {
				if (printDebugToConsole) {
					debugPrint("SavedSearchAggResultModuleExecuter.java: result mode is null");
				}
				return;
			}
			
			// Empty results are skipped only when the createLog property is false; by default
			// (true) a zero-event result is still persisted.
			if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.agg.noEvents.createLog", true)) { 
				if (savedResult.getDataResult().getResultModel().eventsCount() == 0) {
					if (printDebugToConsole) {
						debugPrint("SavedSearchAggResultModuleExecuter.java: eventsCount = 0");
					}
					return;
				}	
			}
			

			PersistFinalResultRequest persistFinalResultRequest = prepareFinalResultRequest(executer, savedResult);
			// updateLastRef defaults to false.
			persistFinalResultRequest.setUpdateLastRef(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.agg.updateLastRef", false));
			
			// When the base class holds an earlier result to update from, its persistency info
			// becomes the reference the write starts from.
			if (updateFromLastResultInfo != null) {
				SavedSearchModuleExecuterResultDataInfo dataInfo = updateFromLastResultInfo.getDataInfo();
				if (dataInfo != null) {
					PerisistencyResultInfo persistencyInfo = dataInfo.getPersistencyInfo();
					persistFinalResultRequest.setUpdateFromLastRef(persistencyInfo);	
				}
			}
			else {
				
				boolean doTest = false;
				if (doTest) {
					SavedSearchModuleExecuterResultInfo lastResultInfo = getLastResultInfo(null);
					if (lastResultInfo != null && lastResultInfo.getDataInfo() != null) {
						PerisistencyResultInfo persistencyInfo = lastResultInfo.getDataInfo().getPersistencyInfo();
						if (persistencyInfo != null) {
							persistFinalResultRequest.setUpdateFromLastRef(persistencyInfo);
						}
					}	
				}
			}
			
			
			if (savedResult!=null) {
				persistFinalResultRequest.setJobStatus(savedResult.getJobStatus());	
			}

			// The response is kept for getDataInfo, which runs on the same instance.
			savedSearchWriteResponse = ModuleExecuterHelper.persistFinalResult(persistFinalResultRequest);
			
		}

	}

	/**
	 * Overridable hook that builds the persist request from the module configuration and saved
	 * result key.
	 */
	protected PersistFinalResultRequest prepareFinalResultRequest(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult) {
		return new PersistFinalResultRequest(executer, savedResult,getModuleConf(),getSavedResultKey());
	}

	@Override
	protected SavedSearchModuleExecuterResultDataInfo getDataInfo(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult) {
		SavedSearchFinalResultDataInfo result = null;

		if (savedResult != null && savedResult.getDataResult() != null) {
			result = new SavedSearchFinalResultDataInfo();
			SearchDataResult dataResult = savedResult.getDataResult();
			SearchResultDataModel resultModel = dataResult.getResultModel();

			// If a write happened but returned no last reference, or if events exist and nothing
			// was written, no persistency info is set.
			if (resultModel != null) {
				result.setEventsCount(resultModel.eventsCount());
				result.setDataResultId(savedResult.getDataResultId());
				
				if (savedSearchWriteResponse!=null && savedSearchWriteResponse.getWriteLastRef()!=null) {
					result.setPersistencyInfo(savedSearchWriteResponse.getWriteLastRef());				
				}
				else if (savedSearchWriteResponse == null && result.getEventsCount()==0) { //nothing was written: keep the last persisted reference
					
					SavedSearchModuleExecuterResultInfo lastResultInfo = getLastResultInfo(savedResult);
					if (lastResultInfo!=null && lastResultInfo.getDataInfo()!=null) {
						result.setPersistencyInfo(lastResultInfo.getDataInfo().getPersistencyInfo());
					}
				}
			}

		}

		return result;
	}

	public void setAggregationExecutionInfo(AggregationExecutionInfo aggregationExecutionInfo) {
		this.aggregationExecutionInfo = aggregationExecutionInfo;
	}

	public AggregationExecutionInfo getAggregationExecutionInfo() {
		return aggregationExecutionInfo;
	}
	
	protected boolean isNeedSaveFirstInfo() {
		// Defaults to true when the property is absent.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.agg.saveFirst", true);
	}
	
	protected void postRunExecuter(SearchQueryExecuter executer) {
		
		SearchDataResult dataResult = executer.getDataResult();
		
		// Clears the future time interval set in preRunExecuter before the base post-run logic,
		// only when it is positive and the result carries a request.
		if (dataResult != null && dataResult.getRequest() != null && dataResult.getFutureTimeInterval() > 0 ) {
			dataResult.setFutureTimeInterval(0);
		}
		
		super.postRunExecuter(executer);
	}
	
	/**
	 * Unlike the loader module, this module runs the first-time actions.
	 */
	protected boolean shouldExecuteFirstTimeActions() {
		return true;
	}
}
