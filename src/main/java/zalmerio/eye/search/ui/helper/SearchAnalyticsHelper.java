/*
 * Builds a bar-and-summary chart for one analytics item of a search-plus model, and turns
 * analytics items into search query text. Per-log computation results are gathered for the item's
 * sources, reusing those cached on the SearchPlusModel and loading the rest, which are then added
 * to that cache for later calls. The member result whose id matches the analytics id is taken from
 * each log and merged into one result. That result becomes a SearchResult tree, a "Log" root with
 * one child and its over-time elements, which SimpleSearchChartModelBuilder turns into the chart.
 * Separately, the class lists the four search-plus query functions.
 */
package zalmerio.eye.search.ui.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.AnalyticsFilterHelper;
import zalmerio.eye.computation.impl.AnalyticsTypeHelper;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilderRequest;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilderResponse;
import zalmerio.eye.search.ui.model.chartbuilders.SimpleSearchChartModelBuilder;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusQueryFunction;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class SearchAnalyticsHelper {


	/**
	 * Returns null when no analytics result can be computed or the builder gives no response. The
	 * chart's time range and UI steps come from the search model's context, not from the analytics
	 * model.
	 */
	public static ZalmeRioChartModel getAnalyticsModelChartModel(SearchModel model, SearchPlusAnalyticsModel analyticsModel, String chartBuilderType, UserContext userContext) {
		
		SearchPlusModel searchPlusModel = model.getSearchPlusModel();
		
		SearchResult searchResult =
					createAnalyticsSearchResult(searchPlusModel, analyticsModel, chartBuilderType, userContext);
		
		if (searchResult != null) {
			SearchChartModelBuilderRequest request = new SearchChartModelBuilderRequest();
			
			SearchViewContext searchViewContext = new SearchViewContext();
			searchViewContext.setViewType("bar", false);
			searchViewContext.setViewGroupType("summary", false);
			
			SearchContext searchContext = new SearchContext();
			searchContext.setSearchViewContext(searchViewContext);
			searchContext.setStartTime(model.getContext().getStartTime());
			searchContext.setEndTime(model.getContext().getEndTime());
			searchContext.setUISteps(model.getContext().getUISteps());
			request.setSearchContext(searchContext);

			request.setCurrentResult(searchResult);
			request.setNeedToCreateChart(true);
			// Only the analytics result itself is charted, with no extra analytics layer on top.
			request.setIncludeAnalyticsLayer(false);
			
			SimpleSearchChartModelBuilder chartModelBuilder = new SimpleSearchChartModelBuilder();
            SearchChartModelBuilderResponse response = chartModelBuilder.createChartModel(request);

	        if (response != null) {
				return response.getChartModel();
			}				
		} 
		
		return null;
	}

	
	/**
	 * Returns null when the model has no sources or when no log result holds a member with the
	 * analytics id. The first matching member becomes the base result and each later match is
	 * merged into it. Deep clones keep the cached member results from being changed by the merge,
	 * setSteps and updateData.
	 */
	private static ComputationResults getAnalyticsComputationResults(
					SearchPlusModel searchPlusModel, SearchPlusAnalyticsModel analyticsModel, String chartBuilderType, UserContext userContext) {
		
		ComputationResults analyticsComputationResults = null;
		HashSet<String> sources = analyticsModel.getSources();
		if (sources != null && !sources.isEmpty()) {
			String analyticsId = analyticsModel.getId();
			HealthReportRuntimeQuery query = DashboardDataManager.createReportRuntimeQuery(analyticsModel.getStartTime(), analyticsModel.getEndTime(), sources, null, null, null);
			query.setType(1);
			query.setSteps(analyticsModel.getSteps());
			// An empty result is still produced for logs with no data, so every requested log
			// yields an entry.
			query.setCreateEmptyResult(true);
			query.setTruncate(false);
			
			HashSet<String> filteredLogIds = searchPlusModel.getFilteredLogIds();
			// Holds ComputationResults for every source log, both cached and newly loaded.
			List logsResults = new ArrayList();	
			HashMap<String, ComputationResults> sourcesToComputationResults = searchPlusModel.getLogIdsToComputationResults();
			List<String> logsToLoad = new ArrayList(sources);
			
			// logs with cached results, or excluded by the log filter, are not loaded again
			if (sourcesToComputationResults != null) {
				// Iterates backwards so that remove(i) never shifts an index not yet visited. For
				// example, with [a, b, c] and only b cached, i=2 keeps c, i=1 removes b and i=0
				// keeps a; a forward loop would skip the element after each removal.
				for (int i = logsToLoad.size() - 1; i >= 0; i--) {
					String logId = logsToLoad.get(i);
					// The log filter applies only when filteredLogIds is non-empty, and it is
					// checked only when a cache map exists. A filtered-out log with no cached
					// entry adds null here, which the instanceof check below skips.
					if ( 
						sourcesToComputationResults.containsKey(logId) 
						 ||
						(filteredLogIds != null && !filteredLogIds.isEmpty() && !filteredLogIds.contains(logId))) {
						
						logsResults.add(sourcesToComputationResults.get(logId));
						logsToLoad.remove(i);
					}
				}	
			}
			
			if (logsToLoad.size() > 0) {
				// The query is narrowed to the logs that are still missing, so cached logs are not
				// computed twice.
				query.setMembers(new HashSet<String>(logsToLoad));
				List tmp = ComputationResultsHelper.createLogsResults(userContext, query);
				for (int i = 0; i < tmp.size(); i++) {
					ComputationResults logResults = (ComputationResults)tmp.get(i);
					// Caching by result id lets the next call for the same model skip these logs.
					searchPlusModel.addComputationResults(logResults.getId(), logResults);
				}
				logsResults.addAll(tmp);	
			}
			
			if (logsResults != null) {
				for (int i = 0; i < logsResults.size(); i++) {
					ComputationResults logResults = (ComputationResults)logsResults.get(i);
					if (logResults instanceof LogComputationResults) {
						ComputationResults[] membersResults = ((LogComputationResults)logResults).getMembersResults();
						if (membersResults != null) {
							for (int j = 0; j < membersResults.length; j++) {
								ComputationResults memberResults = membersResults[j];
								// The break means only the first member with this id in each log
								// is used.
								if (analyticsId.equals(memberResults.getId())) {
									ComputationResults tmp = (ComputationResults)memberResults.deepClone();
									if (analyticsComputationResults == null) {
										analyticsComputationResults = tmp;
										break;
									} 
									ComputationResults[] merge = new ComputationResults[1];
									merge[0] = tmp;
									analyticsComputationResults.mergeResults(merge, true, true);
									break;
								}
							}
							
						}
					}		
				}
				
				if (analyticsComputationResults != null) {
					// The merged result takes the analytics model's step size and is then
					// recomputed with it.
					analyticsComputationResults.setSteps(analyticsModel.getSteps());
					analyticsComputationResults.updateData();
				}
			}		
		}
		
		return analyticsComputationResults;
	}
	
	
	
	/**
	 * Returns null when getAnalyticsComputationResults finds nothing.
	 */
	public static SearchResult createAnalyticsSearchResult(
				SearchPlusModel searchPlusModel, SearchPlusAnalyticsModel analyticsModel, String chartBuilderType, UserContext userContext) {

		ComputationResults analyticsComputationResults =
					getAnalyticsComputationResults(searchPlusModel, analyticsModel, chartBuilderType, userContext);
		
		if (analyticsComputationResults == null)
			return null;
				
		
		
		SearchResult result = new SearchResult();
		result.setStartTime(analyticsComputationResults.getStartTime());
		result.setEndTime(analyticsComputationResults.getEndTime());
		result.setUISteps(analyticsComputationResults.getSteps());
		
		SearchResultElement rootNodeResultElementLogs = new SearchResultElement();
		rootNodeResultElementLogs.setId("Log");
		rootNodeResultElementLogs.setName("Logs");
		rootNodeResultElementLogs.setType("Log");
		
		rootNodeResultElementLogs.setSteps(analyticsComputationResults.getSteps());
		rootNodeResultElementLogs.setStartTime(analyticsComputationResults.getStartTime());
		rootNodeResultElementLogs.setEndTime(analyticsComputationResults.getEndTime());
		// This builds the slot grid that createSearchResultElement reads through
		// getStartTimeAndStepBySlot. It must run after the steps and times are set and before the
		// child element is created.
		rootNodeResultElementLogs.updateStartTimesBySlots(); 
		
		result.setRootNodeResultElement(rootNodeResultElementLogs);
		
		SearchResultLogInfo logInfo = new SearchResultLogInfo();
		// The log info carries the analytics result's id, name and total, not those of a real log.
		logInfo.setLogId(analyticsComputationResults.getId());
		logInfo.setLogName(analyticsComputationResults.getName());
		logInfo.setSearchTermFrequency(analyticsComputationResults.getTotal());
		result.addSearchResultLogInfo(logInfo);
		
		SearchResultElement resultElement = createSearchResultElement(rootNodeResultElementLogs, analyticsComputationResults, true);
		rootNodeResultElementLogs.addResultElement(resultElement);	
				
		return result;
	}
	
	
	/**
	 * Aligns the element to the root's slot containing the result's start time. For example, a
	 * slot starting at 1000 with step 600 gives an end of 1600, which is cut to 1400 if the root
	 * ends there. When no slot matches, the element takes the root's whole range. With
	 * addOverTime, each over-time result is converted by a recursive call with addOverTime false,
	 * so only one level of nesting is built.
	 */
	private static SearchResultElement createSearchResultElement(
		SearchResultElement rootNodeResultElement, ComputationResults computationResults, boolean addOverTime) {
		
		SearchResultElement resultElement = new SearchResultElement();

		resultElement.setId(computationResults.getId());
		resultElement.setName(computationResults.getName());
		resultElement.setType("Log");

		resultElement.setSearchTermFrequency(computationResults.getTotal());
		long[] startTimeAndStepsBySlot = rootNodeResultElement.getStartTimeAndStepBySlot(computationResults.getStartTime());
		if (startTimeAndStepsBySlot != null) {
			long startTimeBySlot = startTimeAndStepsBySlot[0];
			long stepsBySlot = startTimeAndStepsBySlot[1];
			resultElement.setSteps(stepsBySlot);
			resultElement.setStartTime(startTimeBySlot);	

			long endTimeBySlot = startTimeBySlot + stepsBySlot;
			if (endTimeBySlot > rootNodeResultElement.getEndTime()) {
				endTimeBySlot = rootNodeResultElement.getEndTime();
			}
			resultElement.setEndTime(endTimeBySlot);
		} else {
			resultElement.setSteps(rootNodeResultElement.getSteps());
			resultElement.setStartTime(rootNodeResultElement.getStartTime());
			resultElement.setEndTime(rootNodeResultElement.getEndTime());
		}
		
		resultElement.setStartTimesBySlots(rootNodeResultElement.getStartTimesBySlots());
		resultElement.setStepsBySlots(rootNodeResultElement.getStepsBySlots());
		
		if (addOverTime) {
			ArrayList overTimeResultElements = new ArrayList();
			SearchResultElement tmpResultElement = null;
			SearchResultElement tmp = null;

			ComputationResults[] resultsOverTime = computationResults.getResultsOverTime();
			ComputationResults tmpComputationResults = null;
			HashMap resultsOverTimeByStartTime = new HashMap();
			for (int i = 0; i < resultsOverTime.length; i++) {
				tmpComputationResults = resultsOverTime[i];
				tmpResultElement =	createSearchResultElement(rootNodeResultElement, tmpComputationResults, false);
				
				// A start time of -1 means the over-time result fits no slot, so it is left out.
				if (tmpResultElement.getStartTime() != -1) {
					// A start time of zero or below counts as unset. Otherwise the element's range
					// widens to the earliest start and latest end among its over-time elements.
					if (resultElement.getStartTime() <=0 || (resultElement.getStartTime() > tmpResultElement.getStartTime()) ) {
						resultElement.setStartTime(tmpResultElement.getStartTime());
					}
					if (resultElement.getEndTime() < tmpResultElement.getEndTime()) {
						resultElement.setEndTime(tmpResultElement.getEndTime());
					}
					// Over-time results that land in the same slot share one element keyed by slot
					// start. The first is stored as a deep clone, so later merges change only the
					// clone.
					tmp = (SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(tmpResultElement.getStartTime()));
					if (tmp == null) {
						SearchResultElement clonedTmpResultElement = (SearchResultElement)tmpResultElement.deepClone();
						overTimeResultElements.add(clonedTmpResultElement);
						resultsOverTimeByStartTime.put(String.valueOf(tmpResultElement.getStartTime()), clonedTmpResultElement); 
					} else {
						tmp.merge(tmpResultElement);
					}		
				}
			}	
			
			resultElement.setResultsOverTime(overTimeResultElements);
		}

		return resultElement;
	}
	

	/**
	 * Returns four functions with ids 1 to 4, in that order (AND, OR, exclude, replace). Each
	 * label is read from configuration, falling back to the English default.
	 */
	public static ArrayList getQueryFunctions() {
		ArrayList queryFunctions = new ArrayList();
		String functionName = Configuration.getInstance().getPropertiesManager().getProperty( "zalmerio.eye.search.ui.searchPlus.queryFunctionNameAnd", "Add to search (AND)");
		SearchPlusQueryFunction function = new SearchPlusQueryFunction(1, functionName);
		queryFunctions.add(function);
		functionName = Configuration.getInstance().getPropertiesManager().getProperty( "zalmerio.eye.search.ui.searchPlus.queryFunctionNameOr", "Add to search (OR)");
		function = new SearchPlusQueryFunction(2, functionName);
		queryFunctions.add(function);
		functionName = Configuration.getInstance().getPropertiesManager().getProperty( "zalmerio.eye.search.ui.searchPlus.queryFunctionNameNot", "Exclude from search");
		function = new SearchPlusQueryFunction(3, functionName);
		queryFunctions.add(function);
		functionName = Configuration.getInstance().getPropertiesManager().getProperty( "zalmerio.eye.search.ui.searchPlus.queryFunctionNameReplace", "Replace search");
		function = new SearchPlusQueryFunction(4, functionName);
		queryFunctions.add(function);
			
		return queryFunctions;
	}

	
	/**
	 * Returns null when id or type is null. Knowledge and per-log filter items also return null
	 * without a logId. Knowledge items use the filters of the matching member in the log's health
	 * results. Filters of any type are resolved by AnalyticsFilterHelper without a log. Per-log
	 * filters are looked up in the log's filter manager.
	 */
	public static String getAnalyticsInsightSearchQuery(String logId, String id, String type, long startTime, long endTime, UserContext userContext) {
		if (id == null || type == null)
			return null;
		
		String searchQuery = null;
		
		if (AnalyticsTypeHelper.isKnowledge(type)) {
			if (logId == null)
				return null;
			
			HealthViewModel healthViewModel = HealthViewModelHelper.getObjectModel("Log", logId, startTime, endTime, userContext, false, false);
			if (healthViewModel != null) {
				ComputationResults logResults = healthViewModel.getCurrentResult().getRootNodeResultElement().getComputationResults();
				if (logResults instanceof LogComputationResults) {
					ComputationResults compResults = ((LogComputationResults)logResults).getMemberById(id);
					if (compResults != null && compResults instanceof KnowledgeComputationResults) {
						KnowledgeResultFilter[] filters = ((KnowledgeComputationResults)compResults).getFilters();
						searchQuery = KnowledgeLogHelper.getSearchQueryForResult(filters);
					}
				}
			}			
		} else if (AnalyticsTypeHelper.isFilterFromAnyType(type)) {
			// A filter of any type is not tied to a log, so no log id is passed.
			searchQuery = AnalyticsFilterHelper.getQuery(id, null);
		} else { // filter from log type
			if (logId == null)
				return null;
			
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			if (lbmRequest != null) {
				// Only static data is requested, which is enough to read the log's filter
				// definitions.
				lbmRequest.setStaticDataOnly(true);
				LogBrowsingManager lbm = null;
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
				} catch (Exception e) {
					
				}
	
				if (lbm != null) {
					FilterManager fMgr = lbm.getFilterManager();
					if (fMgr != null) {
						FilterCollection filterCollection = fMgr.getFilterCollectionById(id);
						if (filterCollection != null) {
							// Works on a clone rather than the manager's own collection.
							FilterCollection fc = (FilterCollection)filterCollection.clone();
							QueryFilter queryFilter = FilterHelper.createQueryFilter(fc.getFilters());
							if (queryFilter != null) {
								searchQuery = queryFilter.getQuery();
							} else {
								SearchTerm searchTerm = fc.getAllFilterTermsAsSearchTerms();
								if (searchTerm != null) {
									// Terms of type 2 are set to match whole words before
									// conversion.
									if (searchTerm.getTermType() == 2)
										searchTerm.setMatchWholeWords(true);
									searchTerm = SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
									searchQuery = SearchTermConverter.getFormattedTerm(searchTerm);
								}
							}	
						}
					}
					// The manager is disposed once the lookup is done, whether or not a query was
					// found.
					lbm.dispose();
				}		
			}
		}	
		
		return searchQuery;
	}
	
}
