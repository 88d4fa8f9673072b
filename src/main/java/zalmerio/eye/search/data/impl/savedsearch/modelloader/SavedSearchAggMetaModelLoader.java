/*
 * Loader for the aggregation meta log that reuses the query-based loader with fixed inputs: the
 * module conf key is always "defaultAggregation", the simple filter is always "*", and the
 * constructor turns on meta mode. updateQuery rewrites a trix query into a trix summary with an
 * interval and returns null for other queries. getModuleConf may swap the base conf for one keyed
 * by the saved search's first selected aggregation time frame.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import java.util.List;

import zalmerio.eye.search.ResolutionInfo;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.AggregationExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.StringUtil;

public class SavedSearchAggMetaModelLoader extends SavedSearchQueryBasedModelLoader{
	public static final String AGG_META_LOG_LOADER_TYPE = "aggMetaLog";
	protected String queryIntervalAddition;
	protected String aggregationKey;
	
	public SavedSearchAggMetaModelLoader() {
		setMeta(true);
	}
	@Override
	protected String getModuleConfKey(SavedSearch savedSearch, SearchDataRequest request) {
		return "defaultAggregation";
	}
	
	@Override
	protected String getSimpleFilter(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf,
			SavedSearchFinalResultDataInfo resultInfo) {
		return "*";
	}
	
	@Override
	protected String updateQuery(SearchDataRequest dataRequest, String query, SavedSearchModuleConf moduleConf) {
		
		//check for trix and if have trix modify query
		ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();
		ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
		String result = null;
		// Only trix queries are rewritten; null is returned when the query is not trix, has no
		// trix operation, or the merge suffix comes back empty.
		if (resultComplexQuery.isTrix()){
			SearchComputationOperation operationByType = lastNonViewQuery.getOperationByType("trix");
			if (operationByType != null){
				String operationTerm = operationByType.getOperationTerm();
				
				String op = "trixSummary "+ operationTerm;
				// The trix term is wrapped as a trixSummary operation and expanded into the suffix
				// that is piped onto the query.
				String suffix = SearchUtil.getMergeComplexQuery(op);
				if (StringUtil.isNotEmpty(suffix)){
					query += " | " + suffix;
					if (StringUtil.isNotEmpty(this.getQueryIntervalAddition()) && 
							StringUtil.isNotEmpty(this.getAggregationKey())){
						// Both values are appended right after the suffix with no separator, so
						// any spacing must already be part of them; for example, query "q", suffix
						// "S", addition "A" and key "K" give "q | SAK".
						query+= this.getQueryIntervalAddition() + this.getAggregationKey();
						result = query;
					}else{
						//add default aggregation
						ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
						// Without both values, the interval comes from the conf's resolution key,
						// so "q | S" with key "1h" becomes "q | S | interval 1h"; a conf that is
						// not aggregation-based, or an empty key, leaves just "q | S".
						if (executionInfo instanceof AggregationExecutionInfo){
							AggregationExecutionInfo aggInfo = (AggregationExecutionInfo) executionInfo;
							String resolutionKey = aggInfo.getResolutionKey();
							if (StringUtil.isNotEmpty(resolutionKey)){
								query += " | interval "+ aggInfo.getResolutionKey();
							}
						}
						result = query;
					}
				}
			}
		}else{
			result = null;
		}
		
		return result;
	}
	
	@Override
	protected SearchResultDataModel createResultModelForLastFunc(SearchDataRequest dataRequest, SearchDataResult dataResult) {
		// Returns the data result's own model rather than building a new one.
		return dataResult.getResultModel();
		
	}
	
	@Override
	protected void postLoadUpdate(LoadSearchResultDataModelResponse loadSearchResultDataModelResponse) {
		super.postLoadUpdate(loadSearchResultDataModelResponse);
	}
	
	/**
	 * The body is empty, so this loader adds no meta data at this step.
	 */
	@Override
	protected void updateResultWithMeta(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf,
			SavedSearchModuleExecuterResultInfo executerResultInfo, String relativePath) throws Exception {
	}
	


	@Override
	public String getType() {
		return AGG_META_LOG_LOADER_TYPE;
	}
	public String getQueryIntervalAddition() {
		return queryIntervalAddition;
	}
	public void setQueryIntervalAddition(String queryIntervalAddition) {
		this.queryIntervalAddition = queryIntervalAddition;
	}
	public String getAggregationKey() {
		return aggregationKey;
	}
	public void setAggregationKey(String aggregationKey) {
		this.aggregationKey = aggregationKey;
	}
	
	@Override
	protected SavedSearchModuleConf getModuleConf(LoadSearchResultDataModelRequest request) {
		SavedSearchModuleConf moduleConf = super.getModuleConf(request);
		if (moduleConf != null) {
			ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
			if (executionInfo instanceof AggregationExecutionInfo) {
				AggregationExecutionInfo aggInfo = (AggregationExecutionInfo) executionInfo;
				long resolutionInMillis = aggInfo.getResolutionInMillis();
				// The base conf is kept unless its resolution is -1 and the saved search has
				// selected time frames; in that case the lookup key is the conf type, "#" and the
				// first frame, so type "agg" with frame "1d" gives "agg#1d".
				if (resolutionInMillis == -1) {
					SavedSearch savedSearch = request.getSavedSearch();
					if (savedSearch != null) {
						List<ResolutionInfo> selectedAggregationTimeFrames = savedSearch.getSelectedAggregationTimeFrames();
						if (selectedAggregationTimeFrames != null && !selectedAggregationTimeFrames.isEmpty()) {
							String key = moduleConf.getType() + "#" + selectedAggregationTimeFrames.get(0).getTimeFrameStr();
							SearchDataRequest searchDataRequest = request.getSearchDataRequest();
							// The manager's result replaces the base conf as is, so a null lookup
							// makes this method return null.
							moduleConf = SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, key);
						}

					}
				}
			}
		}
		return moduleConf;
	}
	
}
