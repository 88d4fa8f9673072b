/*
 * Runs a summary aggregation over the main module's result instead of searching again.
 * preRunExecuter rewrites the request query to the original search string, the last non-view
 * computation term, trixSummary and an interval with the resolution key. It then places the model
 * of a cloned main result into the request's cache rep. Persistence uses the module's meta
 * persistence, and first-time actions are turned off.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PersistFinalResultRequest;
import zalmerio.eye.util.StringUtil;

public class SavedSearchTrixMetaAggResultModuleExecuter extends SavedSearchAggResultModuleExecuter {

	
	public SavedSearchTrixMetaAggResultModuleExecuter() {}
	
	public SavedSearchTrixMetaAggResultModuleExecuter(SavedSearchDataRequest req){
		super(req);
	} 

	@Override
	protected boolean preRunExecuter(SearchQueryExecuter executer){
		// This starts as true and is only changed in the block further down. A query parse error
		// returns false early.
		boolean result = true;
		SearchDataRequest dataRequest = executer.getDataRequest();
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
		boolean addInterval = false;
		
		StringBuilder builder = new StringBuilder();
		builder.append(complexQuery.getSearchQuery().getSearchString());
		
		ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
		
		// Example: search string S, computation term T and resolution key K give the query "S | T
		// | trixSummary | interval K".
		builder.append(" | ").append(lastNonViewQuery.getComputationTerm());
		builder.append(" | trixSummary");
		builder.append(" | interval ").append(aggregationExecutionInfo.getResolutionKey());
		
		String query = builder.toString();
		if (this.printDebugToConsole){
			printMessage("update aggregation query to " + query, executer);
		}
		dataRequest.setQuery(query);
		// The query is parsed again without validation. An error message on the new complex query
		// aborts the run.
		dataRequest.updateComplexQueryNoValidation();
		if (dataRequest.getComplexQuery() != null && StringUtil.isNotEmpty(dataRequest.getComplexQuery().getErrorMessage())){
			log.error("Failed to run aggregation on saved search " + dataRequest.getSavedSearchId() + " and query " + query);
			return false;
		}
		
		
		SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
		
		// A cache rep is created only when the request has none. The new one keeps the output
		// model and may write to file, the repository is pointed at the main module's, and the
		// request is forced to use only the global cache. An existing cache rep is used as it is.
		if (cacheRep == null){
			cacheRep = new SearchDataCacheRep();
			cacheRep.setKeepOutputModel(true);
			cacheRep.setAllowWriteToFile(true);
			SavedSearchModuleExecuterResult executerResult = savedSearchRequest != null && savedSearchRequest.getSharedData() != null ? savedSearchRequest.getSharedData().getMainModuleExecuterResult() : null;
			if (executerResult != null && executerResult.getDataResult() != null){
				dataRequest.setCacheRepository(executerResult.getDataRequest().getRepository());
			}
			dataRequest.setCacheRep(cacheRep);
			dataRequest.setForceUseGlobalCacheOnly(true);
			
		}
		
		if (result){
			
			// Success now depends on handing the cache rep a model. Missing shared data, a missing
			// main result, a missing model or a failed clone all return false.
			result = false;
			SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
			if (sharedData != null){
				SavedSearchModuleExecuterResult mainModuleExecuterResult = sharedData.getMainModuleExecuterResult();
				if (mainModuleExecuterResult != null){
					try {
						SearchDataResult dataResult = mainModuleExecuterResult.getDataResult().clone();
						SearchResultDataModel resultModel = dataResult.getResultModel();
						if (resultModel != null){
							cacheRep.setSearchResultDataModel(resultModel); 
							result = true;
						}
					}catch(Exception e) {
						log.error("Failed to clone data result",e);
					}
				}
			}
			
		}
		
		return result;
	}
	
	
	@Override
	protected PersistFinalResultRequest prepareFinalResultRequest(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult){
		// Takes the parent's persist request and, when a module conf exists, replaces its
		// persistence with the conf's meta persistence.
		PersistFinalResultRequest persistFinalResultRequest = super.prepareFinalResultRequest(executer,savedResult);
		SavedSearchModuleConf moduleConf = getModuleConf();
		if (moduleConf != null){
			persistFinalResultRequest.setPersistence(moduleConf.getMetaPersistence());
		}
		
		return persistFinalResultRequest;
	}
	
	@Override
	protected boolean shouldExecuteFirstTimeActions() {
		// No first-time model conversion is done for this module.
		return false;
	}
	
}
