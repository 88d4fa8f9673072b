/*
 * Resolves saved-search references inside a search term and builds the time-interval menu for one
 * saved search. Each lookup funnels into getSavedSearchBySearchTerm0, which normalizes the term,
 * parses its first query part through SearchUtil, takes the first saved-search id it finds, and
 * asks SavedSearchManager for the saved search. updateModelBySavedSearch uses that lookup to copy
 * the saved search's interval into a SearchModel. getTimeAdvancedParamsForSavedSearch parses a
 * configured menu string and then marks its entries from the saved search's result modules, using
 * isResultRelevant and ALLOWED_DELAY_WINDOW to decide whether a cached result is fresh enough. The
 * static configuration values at the bottom are read once, when the class is initialized.
 */
package zalmerio.eye.search.ui.helper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ResultExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.search.pojo.GetTimeAdvancedParams;

public class SavedSearchHelper
{

	/**
	 * Returns null when no saved search is found, and also when the saved search generates data
	 * and its type is not "simpleSearch"; in that second case the model's original term and
	 * interval stay unchanged, though the saved-search context may already have been set just
	 * above.
	 */
	public static SavedSearch updateModelBySavedSearch(String searchTerm, UserContext userContext, SearchModel model)
	{
		SavedSearch savedSearch = getSavedSearchBySearchTerm(searchTerm, userContext);
		// The saved search is attached to the model context only when it is generating and has
		// results for its own fixed interval.
		if (savedSearch != null
				&& SearchViewHelper.isGeneratingAndHasResults(savedSearch, savedSearch.getFixedInterval()))
			model.getContext().getSavedSearchContext().setSavedSearch(savedSearch);

		if(savedSearch != null && savedSearch.isGenerateData() && !"simpleSearch".equals(savedSearch.getType()))
			return null;
		
		if (savedSearch != null)
		{
			model.setOriginalSearchTerm(searchTerm);
			String fixedInterval = savedSearch.getFixedInterval();
			if (fixedInterval != null && fixedInterval.length() > 0)
			{
				// Three interval forms are handled: "custom" reuses the stored time filter, keys
				// starting with "range" are turned into a DateFilter, and anything else is applied
				// as a fixed interval.
				if (fixedInterval.equals("custom"))
				{
					DateFilter timeFilter = savedSearch.getTimeFilter();
					if (timeFilter != null)
					{
						model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate(), true);
					}
				}
				else if (fixedInterval.startsWith("range"))
				{
					DateFilter timeFilter = DateUtil.getDateFilterFromTimeFrameKey(fixedInterval, -1, true, true);
					if (timeFilter != null)
					{
						model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate(), true);
					}
				}
				else
				{
					// Text up to and including '#' is dropped, so "x#last24Hours" becomes
					// "last24Hours"; a value ending in '#', such as "abc#", is kept as is.
					int indexOfHashTag = fixedInterval.indexOf("#");
					if (indexOfHashTag != -1)
					{
						if (fixedInterval.length() > indexOfHashTag + 1)
						{
							fixedInterval = fixedInterval.substring(indexOfHashTag + 1);
						}
					}
					model.setFixedInterval(fixedInterval, true);
				}
			}
		}
		else
		{
			// Clears any original term left from an earlier call, so the model does not keep
			// pointing at a saved search that is no longer referenced.
			model.setOriginalSearchTerm(null);
		}
		return savedSearch;
	}

	/**
	 * Returns the saved search's stored term, or the input unchanged when it refers to no saved
	 * search; replaceSavedSearchWithSearchTerm below behaves the same way.
	 */
	public static String getSavedSearchSearchTerm(String searchTerm, UserContext userContext)
	{
		String result = searchTerm;
		SavedSearch savedSearch = getSavedSearchBySearchTerm(result, userContext);
		if (savedSearch != null)
		{
			result = savedSearch.getSearchTerm();
		}
		return result;
	}

	public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext)
	{
		return getSavedSearchBySearchTerm(searchTerm, userContext, false);
	}

	public static String replaceSavedSearchWithSearchTerm(String searchTerm, UserContext userContext)
	{
		String replacedSearchTerm = searchTerm;
		SavedSearch savedSearchBySearchTerm = getSavedSearchBySearchTerm(searchTerm, userContext);
		if (savedSearchBySearchTerm != null)
		{
			replacedSearchTerm = savedSearchBySearchTerm.getSearchTerm();
		}
		return replacedSearchTerm;
	}
	
	/**
	 * exactMatch is passed through unchanged to SavedSearchManager; the parse response is dropped
	 * and only the saved search is returned.
	 */
	public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext, boolean exactMatch)
	{
		SavedSearchHelperParseResponse savedSearchBySearchTerm0 = getSavedSearchBySearchTerm0(searchTerm, userContext, exactMatch);
		if(savedSearchBySearchTerm0 != null)
		{
			return savedSearchBySearchTerm0.getSavedSearch();
		}
		return null;
	}
	
	public static SavedSearchHelperParseResponse getSavedSearchBySearchTerm0(String searchTerm, UserContext userContext, boolean exactMatch)
	{
		return getSavedSearchBySearchTerm0(searchTerm, userContext, exactMatch,null);
	}
	
	/**
	 * Returns null when the term is null or, after normalization, does not contain "search.";
	 * otherwise it always returns a wrapper, even when no saved search was found.
	 */
	public static SavedSearchHelperParseResponse getSavedSearchBySearchTerm0(String searchTerm, UserContext userContext, boolean exactMatch, WidgetsViewUIInputs uiInputs)
	{
		String searchName = "";
		String savedSearcheId = "";
		if (searchTerm != null)
		{
			// A bare reference is rewritten into query form, so "Search.foo" becomes "* in
			// Search.foo" before parsing.
			if (searchTerm.toLowerCase().startsWith("search."))
			{
				searchTerm = SavedSearchHelper.SAVED_SEARCH_TERM_PREFIX + searchTerm;
			}

			// The check is case-insensitive and looks anywhere in the term, so "x in search.y"
			// also qualifies.
			if (searchTerm.toLowerCase().contains(SavedSearchHelper.SAVED_SEARCH_PREFIX))
			{
				Set<String> savedSearcheIds = null;
				
				String[] searchQueryParts = SearchViewHelper.getSearchQueryParts(searchTerm);
				// Only the first query part is parsed; when the term cannot be split, the whole
				// term is parsed instead.
				String firstPart = (searchQueryParts != null) ? searchQueryParts[0] : searchTerm;

				SearchQueryParseRequest searchQueryParseRequest = new SearchQueryParseRequest(userContext, firstPart);
				if(uiInputs != null)
				{
					WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(searchQueryParseRequest, uiInputs);
				}
				SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(searchQueryParseRequest);
				
				if (searchQueryParseResponse != null)
				{
					SearchQueryParseResponse currSearchQueryParseResponse = searchQueryParseResponse;
					// With UI inputs and an updated query, the request is parsed again using that
					// query; a null reparse falls back to the first response, while a successful
					// one replaces it both for id extraction and in the returned wrapper.
					if(currSearchQueryParseResponse != null && currSearchQueryParseResponse.getUpdatedQuery() != null &&
							uiInputs != null)
					{
						searchQueryParseRequest.setQueryString(currSearchQueryParseResponse.getUpdatedQuery());
						currSearchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(searchQueryParseRequest);
						if(currSearchQueryParseResponse == null)
						{
							currSearchQueryParseResponse = searchQueryParseResponse;
						}
						else
						{
							searchQueryParseResponse = currSearchQueryParseResponse;
						}
					}
					
					ComplexSearchQuery complexQuery = currSearchQueryParseResponse.getComplexQuery();
					if (complexQuery != null)
					{
						DataSearchQuery searchQuery = complexQuery.getSearchQuery();
						savedSearcheIds = searchQuery.getSavedSearches();

						if (savedSearcheIds != null && savedSearcheIds.size() > 0)
						{
							// Only one id is used; when there are several, which one is picked
							// depends on the set's iteration order.
							savedSearcheId = savedSearcheIds.iterator().next();
						}
					}
				}

				// The manager is called even when parsing found no id, with the initial values set
				// at the top of this method; searchName is never assigned here.
				SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearch(userContext, savedSearcheId, searchName, exactMatch);
				
				return new SavedSearchHelperParseResponse(savedSearch, searchQueryParseResponse);
			}
		}
		return null;
	}
	
	/**
	 * A null or empty name returns null without calling the manager, and the lookup is made by
	 * name with a null id.
	 */
	public static SavedSearch getSavedSearchByName(String name, UserContext userContext, boolean exactMatch)
	{
		if (name != null && name.length() > 0)
		{
			SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearch(userContext, null, name, exactMatch);
			if (savedSearch != null)
			{
				return savedSearch;
			}
		}
		return null;
	}
	
	/**
	 * Pairs the found saved search with the parse response it came from, so callers can reuse the
	 * parse without repeating it.
	 */
	public static class SavedSearchHelperParseResponse
	{
		public SavedSearchHelperParseResponse(SavedSearch savedSearch, SearchQueryParseResponse queryParseResponse)
		{
			this.savedSearch = savedSearch;
			this.queryParseResponse = queryParseResponse;
		}
		
		SavedSearch savedSearch;
		SearchQueryParseResponse queryParseResponse;
		
		public SavedSearch getSavedSearch()
		{
			return savedSearch;
		}
		
		public void setSavedSearch(SavedSearch savedSearch)
		{
			this.savedSearch = savedSearch;
		}
		
		public SearchQueryParseResponse getQueryParseResponse()
		{
			return queryParseResponse;
		}
		
		public void setQueryParseResponse(SearchQueryParseResponse queryParseResponse)
		{
			this.queryParseResponse = queryParseResponse;
		}
		
		
	}

	/**
	 * Without loaded results the menu is returned plain; otherwise result modules add an icon and
	 * tooltip, a default flag and a selection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<GetTimeAdvancedParams> getTimeAdvancedParamsForSavedSearch(String savedSearchId, SearchModel model,
			boolean useSavedSearchTimeMenu) throws Exception
	{
		// Menu entries are separated by ';' and groups by '|', with four comma-separated fields
		// per entry; the saved-search variant leaves out the "allData" and "custom" entries.
		String fixedIntervalMenuItemsStr = 
				useSavedSearchTimeMenu 
					? Configuration.getInstance().getPropertiesManager()
							.getProperty("zalmerio.eye.search.ui.fixedIntervalMenuItems.savedSearchMenu",
									"last15Minutes,Last 15 Minutes,15m,false;last30Minutes,Last 30 Minutes,30m,false;last60Minutes,Last 60 Minutes,60m,false|last3Hours,Last 3 Hours,3h,false;last12Hours,Last 12 Hours,12h,false;last24Hours,Last 24 Hours,24h,true|last7Days,Last 7 Days,7d,true;last14Days,Last 14 Days,14d,true|last1Months,Last 1 Month,1M,true;last3Months,Last 3 Months,3M,true|currentDay,Today,-,true;previousDay,Yesterday,-,true|currentWeek,This Week,-,true;previousWeek,Last Week,-,true")
					: Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.fixedIntervalMenuItems",
						"last15Minutes,Last 15 Minutes,15m,false;last30Minutes,Last 30 Minutes,30m,false;last60Minutes,Last 60 Minutes,60m,false|last3Hours,Last 3 Hours,3h,false;last12Hours,Last 12 Hours,12h,false;last24Hours,Last 24 Hours,24h,true|last7Days,Last 7 Days,7d,true;last14Days,Last 14 Days,14d,true|last1Months,Last 1 Month,1M,true;last3Months,Last 3 Months,3M,true|currentDay,Today,-,true;previousDay,Yesterday,-,true|currentWeek,This Week,-,true;previousWeek,Last Week,-,true|allData,All Time,-,true|custom,Custom,-,true");

		// The double cast bridges the declared element type of getGetTimeParams, and the unchecked
		// cast relies on every element actually being a GetTimeAdvancedParams.
		List<GetTimeAdvancedParams> timeParams = (List<GetTimeAdvancedParams>) (List) DateUtil.getGetTimeParams(fixedIntervalMenuItemsStr, true);

		Map<String, SavedSearchModuleExecuterResultInfo> allLoadedResultInfosForSavedSearch = SavedSearchManager.getInstance().getAllLoadedResultInfosForSavedSearch(savedSearchId);
		if(MapUtils.isEmpty(allLoadedResultInfosForSavedSearch))
		{
			return timeParams;
		}
		
		Map<String, SavedSearchModuleConf> allModulesConfForSavedSearch = SavedSearchManager.getInstance().getAllModulesConfForSavedSearch(savedSearchId);
		SavedSearch savedSearchById = SavedSearchManager.getInstance().getSavedSearchById(null, savedSearchId);
		
		boolean currentlySelectedHadResult = false;
		
		GetTimeAdvancedParams defaultTimeParam = null;
		for (SavedSearchModuleConf moduleConf : allModulesConfForSavedSearch.values())
		{
			if(!(moduleConf.getExecutionInfo() instanceof ResultExecutionInfo))
			{
				continue;
			}
			
			String confsFixedInterval = ((ResultExecutionInfo)moduleConf.getExecutionInfo()).getFixedInterval();
			// A module is matched to the first menu entry, in menu order, whose id appears
			// anywhere in the module's interval string.
			Optional<GetTimeAdvancedParams> first = timeParams.stream().filter(t -> confsFixedInterval.contains(t.getId())).findFirst();
			if(first.isEmpty()) continue;
			GetTimeAdvancedParams getTimeParams = first.get();
			
			// Only "result" modules that have a loaded result info affect the menu; other
			// execution-info types and unmatched intervals are skipped.
			if("result".equals(moduleConf.getType()))
			{
				SavedSearchModuleExecuterResultInfo resultInfo = allLoadedResultInfosForSavedSearch.get(moduleConf.getKey());
				if(resultInfo == null) continue;
				boolean resultRelevant = isResultRelevant(resultInfo);
				if(resultRelevant)
				{
					getTimeParams.setIcon(SavedSearchHelper.GI_SCHEDULE);
					getTimeParams.setTooltip(SavedSearchHelper.CACHED_RESULTS_AVAILABLE);
				}
				
				// The default flag is set whether or not the result is fresh; if several modules
				// match the saved search's interval, each is flagged, and the last one becomes the
				// fallback.
				boolean defaultTime = isDefaultTime(moduleConf, savedSearchById);
				if(defaultTime)
				{
					getTimeParams.setDefaultTime(true);
					defaultTimeParam = getTimeParams;
				}
				
				boolean currentlySelectedTime = isCurrentlySelectedTime(moduleConf, model);
				// The user's current interval is pre-selected only when its cached result is still
				// relevant.
				if(currentlySelectedTime && resultRelevant)
				{
					currentlySelectedHadResult = true;
					getTimeParams.setSelectedForExecution(true);
				}
			}
		}
		
		// When the current interval had no fresh result, the saved search's default interval is
		// selected for execution instead.
		if(defaultTimeParam != null && !currentlySelectedHadResult)
		{
			defaultTimeParam.setSelectedForExecution(true);
		}
		
		return timeParams;
	}


	/**
	 * True when the module's interval string equals the saved search's own fixed interval exactly.
	 */
	private static boolean isDefaultTime(SavedSearchModuleConf moduleConf, SavedSearch savedSearchById)
	{
		ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
		if(executionInfo instanceof ResultExecutionInfo)
		{
			ResultExecutionInfo resultExecutionInfo = (ResultExecutionInfo)executionInfo;
			return resultExecutionInfo.getFixedInterval().equals(savedSearchById.getFixedInterval());
		}
		return false;
	}


	/**
	 * The model's interval is converted by DateUtil before comparison, because module intervals
	 * are compared in that converted form.
	 */
	private static boolean isCurrentlySelectedTime(SavedSearchModuleConf moduleConf, SearchModel model)
	{
		ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
		if(executionInfo instanceof ResultExecutionInfo)
		{
			ResultExecutionInfo resultExecutionInfo = (ResultExecutionInfo)executionInfo;
			return resultExecutionInfo.getFixedInterval().equals(DateUtil.convertSearchTimeFilterToTimeFilter(model.getFixedInterval()));
		}
		return false;
	}


	/**
	 * A result counts as relevant when it was updated less than ALLOWED_DELAY_WINDOW milliseconds
	 * ago; with 60000, a result 30 s old is relevant, while one exactly 60 s or 90 s old is not.
	 */
	public static boolean isResultRelevant(SavedSearchModuleExecuterResultInfo resultInfo)
	{
		if (resultInfo == null) return false;
		if (ALLOWED_DELAY_WINDOW != -1) // when set to '-1' - the window is infinite
		{
			if (resultInfo.getResultUpdateTime() <= System.currentTimeMillis() - ALLOWED_DELAY_WINDOW) return false;
		}
		return true;
	}
	

	/**
	 * Marks a saved-search reference inside a term; the contains check in
	 * getSavedSearchBySearchTerm0 compares it against a lower-cased term.
	 */
	public static final String SAVED_SEARCH_PREFIX = "search.";
	public static final String SAVED_SEARCH_TERM_PREFIX = "* in ";
	/**
	 * The icon and tooltip text come from configuration with built-in defaults and are read once,
	 * when the class loads.
	 */
	public static final String GI_SCHEDULE = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.hasResultIcon", "gi-schedule");
	public static final String CACHED_RESULTS_AVAILABLE = Configuration.getInstance().getPropertiesManager()
			.getProperty("savedSearch.hasResultTooltip", "Cached Results available");
	
	/**
	 * Not final, so code in the package or in subclasses can change it at runtime; the default of
	 * -1 turns the age check off.
	 */
	protected static long ALLOWED_DELAY_WINDOW = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("zalmerio.eye.search.ui.savedSearch.allowedDelayWindow", -1);
}
