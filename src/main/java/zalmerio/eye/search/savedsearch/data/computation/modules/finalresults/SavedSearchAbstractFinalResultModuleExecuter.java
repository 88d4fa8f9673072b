/*
 * Abstract base for the executers that produce a saved search's final result. A subclass gets a
 * cache rep for its request from createCacheRep, which links it to the repository of the shared
 * main module's request. It then calls updateFixedResultTimes to turn a fixed interval key into a
 * start, end and step. After execution, getDataInfo condenses the saved result into a
 * SavedSearchFinalResultDataInfo holding the event count and result id. Configuration properties
 * with defaults decide history saving, first-time actions, step slot counts and whether the source
 * end time is used.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.finalresults;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.util.DateUtil;

public abstract class SavedSearchAbstractFinalResultModuleExecuter extends SavedSearchModuleExecuter {

	public SavedSearchAbstractFinalResultModuleExecuter() {
		super();
	}

	public SavedSearchAbstractFinalResultModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}
	
	/**
	 * A cache rep already on the request is returned untouched. Otherwise a new one is built that
	 * keeps the output model and may write to file, attached to the request, and the request is
	 * forced to use the global cache only. When shared data holds a main module result with a data
	 * result, the request's cache repository is also pointed at that main request's repository.
	 */
	protected SearchDataCacheRep createCacheRep(SearchQueryExecuter executer, SearchDataRequest dataRequest)
	{
		SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
		if (cacheRep == null) {
			cacheRep = new SearchDataCacheRep();
			cacheRep.setKeepOutputModel(true);
			cacheRep.setAllowWriteToFile(true);
			
			SavedSearchModuleExecuterResult executerResult = (savedSearchRequest != null && savedSearchRequest.getSharedData() != null ? savedSearchRequest.getSharedData().getMainModuleExecuterResult() : null);
			
			if (executerResult != null && executerResult.getDataResult() != null) {
				dataRequest.setCacheRepository(executerResult.getDataRequest().getRepository());
			}


			dataRequest.setCacheRep(cacheRep);
			dataRequest.setForceUseGlobalCacheOnly(true);
			
		}
		return cacheRep;
	}
	
	/**
	 * Does nothing unless the request carries a fixed interval key. The anchor end time is the
	 * request's own end time, replaced by the source execution end time when shared data supplies
	 * one and useSourceEndTime (default true) is on. The key is then resolved into a date range
	 * ending at that anchor. If it resolves to no filter, the request is left unchanged.
	 */
	protected void updateFixedResultTimes(SearchQueryExecuter executer, SearchDataRequest dataRequest, IndexSearchResults indexResults)
	{
		String predefinedTime = dataRequest.getFixedInterval();
		
		if (predefinedTime != null) {
			long endTime = dataRequest.getEndTime();
			
			if (savedSearchRequest != null && savedSearchRequest.getSharedData() != null && savedSearchRequest.getSharedData().getSourceExecutionInfo() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.useSourceEndTime", true)) { 
				
				endTime = savedSearchRequest.getSharedData().getSourceExecutionInfo().getEndTime();
				
				
			}
			dataRequest.setFixedInterval(predefinedTime);
			
			DateFilter dateFilterFromTimeFrameKey = DateUtil.getDateFilterFromTimeFrameKey(predefinedTime, DateUtil.MINUTE, false, true, -1, null, endTime);
			
			if (dateFilterFromTimeFrameKey != null) {
				
				dataRequest.setStartTime(dateFilterFromTimeFrameKey.getMinDate().getTime());
				dataRequest.setEndTime(dateFilterFromTimeFrameKey.getMaxDate().getTime());
				
				// The step derived from the range length is the default, and it is kept unless a
				// positive slot count is configured below.
				long dataStep = DateUtil.getDataSteps(dataRequest.getStartTime(), dataRequest.getEndTime());
				
				// The default of -1 keeps the derived step. When the first non-view query needs no
				// time interval, the nonOverTime property applies instead and defaults to 30
				// slots, so the range is split by slot count.
				int finalResultDataStepSlots = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.finalresult.dataStepsSlots", -1);
				
				if (dataRequest.getComplexQuery() != null) {
					ComputationComplexQuery firstNonViewQuery = dataRequest.getComplexQuery().getFirstNonViewQuery();
					
					if (firstNonViewQuery != null && !firstNonViewQuery.isNeedTimeInterval()) {
						finalResultDataStepSlots = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.finalresult.nonOverTime.dataStepsSlots", 30);
					}
					
				}
				
				if (finalResultDataStepSlots > 0) { // only if configuration decides otherwise
					dataStep = DateUtil.getSteps(dataRequest.getStartTime(), dataRequest.getEndTime(), dataStep, -1, finalResultDataStepSlots);
				}
				
				dataRequest.setStep(dataStep);
				
				// Copies the final range and step into the index results so that they agree with
				// the request; a null indexResults is skipped.
				if (indexResults != null) {
					indexResults.setResultStartTime(dataRequest.getStartTime());
					indexResults.setResultEndTime(dataRequest.getEndTime());
					indexResults.setResultStep(dataRequest.getStep());
				}
			}
			
			
		}
		
	}
	
	@Override
	protected SavedSearchModuleExecuterResultDataInfo getDataInfo(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult)
	{
		// Returns null when the saved result or its data result is missing. With a data result but
		// no result model, an info object is returned that has no id and keeps its default count
		// of -1.
		SavedSearchFinalResultDataInfo result = null;
		if (savedResult != null && savedResult.getDataResult() != null) {
			
			result = new SavedSearchFinalResultDataInfo();
			SearchDataResult dataResult = savedResult.getDataResult();
			SearchResultDataModel resultModel = dataResult.getResultModel();
			if (resultModel != null) {
				
				result.setEventsCount(getEventsCount(executer, savedResult, resultModel));
				result.setDataResultId(savedResult.getDataResultId());
			}
			
		}
		return result;
	}
	
	/**
	 * Overridable hook: the base returns the model's own event count, or 0 for a null model.
	 */
	protected long getEventsCount(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult, SearchResultDataModel resultModel)
	{
		if (resultModel != null) {
			return resultModel.eventsCount();
		}
		
		return 0;
	}
	
	@Override
	protected boolean isNeedSaveHistoryInfo()
	{
		
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveHistory", true);
	}
	
	/**
	 * Always false, so final-result modules never have their start and end updated from source
	 * execution info.
	 */
	@Override
	protected boolean needToUpdateStartEndWithSourceExecutionInfo(SavedSearchModuleExecuterResultInfo result, SavedSearchModuleExecuterResult savedResult)
	{
		return false;
	}
	
	@Override
	protected boolean shouldExecuteFirstTimeActions()
	{
		
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.shouldExecuteFirstTimeActions", false);
	}

}
