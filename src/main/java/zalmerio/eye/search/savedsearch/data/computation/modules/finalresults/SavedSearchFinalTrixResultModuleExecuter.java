/*
 * Prepares and follows up the final step of a saved search whose query ends in a trix summary.
 * Before the run, the request query gets trixSummary and automatic-interval stages, or is replaced
 * by the last stage's merge query. The module result kept in the shared data under "aggDelta" then
 * becomes the data the final computation works on. After the run, configuration decides whether
 * the result is persisted for later runs to load. Event counts come from the model's total slot
 * event where one is present.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.finalresults;

import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.common.SearchResultDelegateComputationInputDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.util.StringUtil;

public class SavedSearchFinalTrixResultModuleExecuter extends SavedSearchAbstractFinalResultModuleExecuter {
	
	
	
	
	public SavedSearchFinalTrixResultModuleExecuter() {
	}

	/**
	 * Passes the saved search request to the superclass; both pre-run methods read its shared data
	 * through the inherited savedSearchRequest field.
	 */
	public SavedSearchFinalTrixResultModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}

	/**
	 * Uses the prepared-input path, which hands the delta result to the computation as its input
	 * model instead of merging it with persisted output into a cache repository.
	 */
	@Override
	protected boolean preRunExecuter( SearchQueryExecuter executer) {
		return preRunExecuterUsingPreparedInputResult(executer);
	}
	
	
	/**
	 * Rewrites the query, then merges the last persisted final output with the aggDelta rows into
	 * a table, keeps only rows from the request start time on, and stores that table in the cache
	 * repository. It returns true only when such a table was stored and the superclass pre-run
	 * also succeeded.
	 */
	protected boolean preRunExecuterUsingPreviousResult( SearchQueryExecuter executer) {
		boolean result = super.preRunExecuter(executer);
		
		SearchDataRequest dataRequest = executer.getDataRequest();
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery(); 
		StringBuilder builder = new StringBuilder();
		builder.append(complexQuery.getSearchQuery().getSearchString());
		ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
		builder.append(" | ").append(lastNonViewQuery.getComputationTerm());
		// Kept before the trix stages are added so that a merge query can replace them; for search
		// "error" and term "count by host" it is "error | count by host".
		String firstQuery = builder.toString();
		
		builder.append(" | trixSummary");
		builder.append(" | interval auto");

		// Continuing the example, the query becomes "error | count by host | trixSummary |
		// interval auto".
		String query = builder.toString();
		
		dataRequest.setQuery(query);
		dataRequest.updateComplexQueryNoValidation();
		
		// Read again after the update so the last stage comes from the rewritten query.
		complexQuery = dataRequest.getComplexQuery();
		lastNonViewQuery = complexQuery.getLastNonViewQuery();
		
		
		
		if (lastNonViewQuery != null ) {
			String mergeResultDataQuery = lastNonViewQuery.getMergeDataQuery();
			if (StringUtil.isNotEmpty(mergeResultDataQuery)) {
				builder = new StringBuilder();
				builder.append(firstQuery);
				builder.append(" | ");
				// The merge query replaces the two trix stages and follows the first query, giving
				// "error | count by host | <merge query>".
				builder.append(mergeResultDataQuery);
				query = builder.toString();
				if (printDebugToConsole) {
					printMessage("update aggregation query to " + query,executer);
				}
				dataRequest.setQuery(query);
				dataRequest.updateComplexQueryNoValidation();
			}
		} else {
			if (printDebugToConsole) {
				printMessage("update aggregation query to " + query,executer);
			}
		}
		
		// A parse error in the rewritten query ends the pre-run with false before any cache or
		// time setup.
		if (dataRequest.getComplexQuery() != null && StringUtil.isNotEmpty(dataRequest.getComplexQuery().getErrorMessage())) {
			log.error("Failed to run aggregation on saved search " + dataRequest.getSavedSearchId() + " and query " + query);
			return false;
		}
		
		SearchDataCacheRep cacheRep = createCacheRep(executer, dataRequest);
		
		SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
		IndexSearchResults indexResults = null;
		
		
		// No index results are passed here, only null.
		updateFixedResultTimes(executer, dataRequest, indexResults);
		
		if (sharedData != null) {
			if (result) {
				// Reset so that true is returned only once a table has been put into the cache
				// repository below.
				result = false;
				SavedSearchModuleExecuterResult deltaModuleExecuterResult = sharedData.getModuleExecuterResult("aggDelta");
				if (deltaModuleExecuterResult != null  && deltaModuleExecuterResult.getDataResult() != null) {
					try {
						if (dataRequest.getRepository() != null) {
							
							SearchResultTableDataModel tableModel = null;
							
							try {
								// A load failure is only logged; the merge then continues with the
								// delta alone.
								SearchResultDataModel resultModel = ModuleExecuterHelper.getLastPersistFinalSerializableOutput(dataRequest.getRepository());
								if (resultModel instanceof SearchResultOverTimeDataModel overtimeModel) {
									tableModel = overtimeModel.convertOverTimeToTableDataModel();
								} else  if (resultModel instanceof SearchResultTableDataModel tableModelTmp){
									tableModel = tableModelTmp;
								}
							} catch (Exception e) {
								log.error("Failed to load output result",e);
							}
							
							
							
							
							
							SearchDataResult dataResult = deltaModuleExecuterResult.getDataResult().clone();
							
							//put the delta into cache repository
							//add the new slots to cache
							SearchResultDataModel resultModelDelta = dataResult.getResultModel();
							
							if (resultModelDelta != null) {
								
								if (resultModelDelta instanceof SearchResultOverTimeDataModel overtimeModel) {
									resultModelDelta = overtimeModel.convertOverTimeToTableDataModel();
								}
								
								SearchResultTableDataModel tableModelDelta = null;
								
								if (resultModelDelta instanceof SearchResultTableDataModel tableModelTmp){
									tableModelDelta = (SearchResultTableDataModel) tableModelTmp.clone();
								}

								// With persisted output present the delta rows are appended to it;
								// without it the delta table alone is used.
								if (tableModel != null) {
									// append the delta rows to the persisted output
									
									if (tableModelDelta != null) {
										ArrayList<SearchResultTableDataRow> rows = tableModelDelta.getRows();
										if (rows != null) {
											for (SearchResultTableDataRow row : rows) {
												tableModel.addRow(row);
											}
										}
									}
									
								} else {
									tableModel = tableModelDelta;
								}
							}
							
							
							if (tableModel != null) {
								
								ArrayList<SearchResultTableDataRow> rows = tableModel.getRows();
								if (rows != null && !rows.isEmpty()) {
									SearchResultTableDataModel cloneTable = (SearchResultTableDataModel) tableModel.clone();
									
									
									cloneTable.clear();
									long startTime = dataRequest.getStartTime();
									
									// keep only the rows from the request start time on
									for (SearchResultTableDataRow row : rows) {
										// With start time 1000 and rows at 900, 1000 and 1100, the
										// rows at 1000 and 1100 are kept, since the bound is
										// inclusive.
										if (row.getTime() >= startTime) {
											cloneTable.addRow(row);
										}
									}
									tableModel = cloneTable;
								}
								
								
								cacheRep.setSearchResultDataModel(tableModel);
								result = true;
							}
							
							
							
							
						}
					} catch (Exception e) {
						// Any failure while building the table leaves result false.
						log.error("Failed to clone data result",e);
					}
				}
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Builds the same trix query, or swaps in the merge query, and then sets the aggDelta result,
	 * as a table, as the request's started input model. It returns false if the rewritten query
	 * has no last non-view stage or fails to parse, and true only if the superclass pre-run
	 * succeeded and a delta model was set.
	 */
	protected boolean preRunExecuterUsingPreparedInputResult( SearchQueryExecuter executer) {
		boolean result = super.preRunExecuter(executer);
		
		SearchDataRequest dataRequest = executer.getDataRequest();
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery(); 
		StringBuilder builder = new StringBuilder();
		builder.append(complexQuery.getSearchQuery().getSearchString());
		ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
		builder.append(" | ").append(lastNonViewQuery.getComputationTerm());
		
		String query = null;
		
		builder.append(" | trixSummary");
		builder.append(" | interval auto");

		query = builder.toString();
		
		
		
		
		dataRequest.setQuery(query);
		dataRequest.updateComplexQueryNoValidation();
		
		complexQuery = dataRequest.getComplexQuery();
		lastNonViewQuery = complexQuery.getLastNonViewQuery();
		
		
		
		if (lastNonViewQuery != null ) {
			String mergeResultDataQuery = lastNonViewQuery.getMergeDataQuery();
			if (StringUtil.isNotEmpty(mergeResultDataQuery)) {
				builder = new StringBuilder();
				// Unlike the other path, the merge query follows only the search string of the
				// reparsed query, not the computation term: for search "error" it becomes "error |
				// <merge query>".
				builder.append(complexQuery.getSearchQuery().getSearchString());
				builder.append(" | ");
				builder.append(mergeResultDataQuery);
				query = builder.toString();
				if (printDebugToConsole) {
					printMessage("update final result with aggregation query to " + query,executer);
				}
				dataRequest.setQuery(query);
				dataRequest.updateComplexQueryNoValidation();
			} 
			
			if (dataRequest.getComplexQuery() != null && StringUtil.isNotEmpty(dataRequest.getComplexQuery().getErrorMessage())) {
				log.error("Failed to run aggregation on saved search " + dataRequest.getSavedSearchId() + " and query " + query);
				return false;
			}
			
			// The cache rep is built from the request before its cache repository and
			// global-cache-only flag are reset.
			SearchDataCacheRep cacheRep = createCacheRep(executer, dataRequest);
			dataRequest.setCacheRepository(null);
			dataRequest.setForceUseGlobalCacheOnly(false);
			
			SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
			IndexSearchResults indexResults = null;

			updateFixedResultTimes(executer, dataRequest, indexResults);
			
			if (sharedData != null) {
				if (result) {
					result = false;
					
					SavedSearchModuleExecuterResult deltaModuleExecuterResult = sharedData.getModuleExecuterResult("aggDelta");
					if (deltaModuleExecuterResult != null  && deltaModuleExecuterResult.getDataResult() != null) {
						
						try {
							if (dataRequest.getRepository() != null) {
								
								SearchResultTableDataModel tableModel = null;
								
								
								
								
								
								
								
								SearchDataResult dataResult = deltaModuleExecuterResult.getDataResult().clone();
								
								// use the delta result as the input model of the final computation
								SearchResultDataModel resultModelDelta = dataResult.getResultModel();
								
								if (resultModelDelta != null) {
									
									if (resultModelDelta instanceof SearchResultOverTimeDataModel overtimeModel) {
										// Over-time deltas are turned into table models before
										// wrapping, so the computation always gets a table when
										// conversion applies.
										resultModelDelta = overtimeModel.convertOverTimeToTableDataModel();
									}
									
									
									SearchResultDelegateComputationInputDataModel delegateModel = new  SearchResultDelegateComputationInputDataModel(resultModelDelta);
									delegateModel.setAllowedCached(true);
									
									// The computation starts from this delegate model, which is
									// marked as allowed to be cached.
									dataRequest.setStartedInputModel(delegateModel);
									result = true;
								}
								
								
								
								
								
							}
						} catch (Exception e) {
							log.error("Failed to clone data result",e);
						}
					}
				}
			}
			
			
			return result;
		}
		
		return false;
		
	}

	
	
	
	/**
	 * After the superclass update, persists the final result only when the saveoutput property is
	 * on (default off). With overtimeOnly on (default on), the last stage must also contain an
	 * overTime operation.
	 */
	@Override
	protected void updateWithExecuteResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
		super.updateWithExecuteResult(executer, savedResult);
		if (savedResult != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput", false)) {
			boolean shouldSaveOutput = true;
			long maxEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.finalresult.saveoutput.maxEvents", 10000L);
			
			
			
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput.overtimeOnly", true)) {
				shouldSaveOutput = false;
				ComplexSearchQuery complexQuery = savedResult.getDataRequest().getComplexQuery();
				ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
				
				if (lastNonViewQuery != null && lastNonViewQuery.getOperationByType("overTime") != null) {
					shouldSaveOutput = true;
				}
			}
			
			if (shouldSaveOutput) {
				SearchDataResult dataResult = savedResult.getDataResult();
				if (dataResult != null) {
					SearchResultDataModel resultModel = dataResult.getResultModel();
					if (resultModel != null) {
						long eventsCount = resultModel.eventsCount();
						// The count must be positive and strictly below maxEvents; with the
						// default 10000, a result of 10000 events is not saved, while a maxEvents
						// of -1 removes the upper limit.
						if (eventsCount > 0 && (eventsCount < maxEvents || maxEvents == -1)) {
							ModuleExecuterHelper.persistFinalSerializableOutput(executer, savedResult);
						}
					}
				}
			}
			
		}
		if (savedResult != null && printDebugToConsole) {
			printModel(savedResult.getDataRequest().getFixedInterval(),savedResult.getDataResult().getResultModel(),10);
		} else {
			if (printDebugToConsole) {
				debugPrint("SavedSearchFinalResultModuleExecuter: savedresult is null");
			}
		}
	}
	
	
	
	/**
	 * Returns false only when the superclass does; every later path returns true, so the trix or
	 * transaction check does not change the outcome.
	 */
	@Override
	protected boolean shouldExecute() {
		if (!super.shouldExecute()) {
			return false;
		}
		
		
		//check if the last step is either a trix or a transaction
		if (queryExecuter == null || queryExecuter.getDataRequest() == null) {
			return true;
		}
		ComplexSearchQuery complexQuery = queryExecuter.getDataRequest().getComplexQuery();
		if (complexQuery != null && (complexQuery.isTrix() || complexQuery.isTransaction())) {
			return true;
		}
		
		
		
		
		return true;
	}

	/**
	 * Takes the first value of a slot-type total event as the count when it is a Number, so 42.7
	 * gives 42 through longValue; otherwise the superclass count is used.
	 */
	@Override
	protected long getEventsCount(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult,
			SearchResultDataModel resultModel) {
		if (resultModel != null) {
			SearchDataModelEvent totalEvent = resultModel.getTotalEvent();
			if (totalEvent instanceof SearchDataModelSlotEvent slotEvent) {
				
				Object obj = slotEvent.getValueAt(0);
				if (obj instanceof Number num) {
					return num.longValue();
				}
				
			}
		} 
		return super.getEventsCount(executer, savedResult, resultModel);
	}

	
}
