/*
 * Resolves search terms that refer to a user's saved search. A term counts as such a reference
 * when it starts with "search." in any letter case and a non-empty name follows. That name is
 * looked up through SearchHistoryManager for the user context. Callers then either swap the term
 * for the saved search's own term or apply its time interval to a SearchModel.
 */
package zalmerio.eye.search.ui.helper;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;

public class SavedSearchHelper {

	public static final String AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX = "search.";
	
	
	/**
	 * On a match the original term is recorded and the interval is applied. "custom" uses the
	 * stored time filter, values starting with "range" are converted by DateUtil, and any other
	 * non-empty value is set as a fixed interval. An empty interval leaves the model's time as it
	 * is. With no match the original term is cleared.
	 */
	public static SavedSearch updateModelBySavedSearch(String searchTerm, UserContext userContext, SearchModel model) {
		SavedSearch savedSearch = getSavedSearchBySearchTerm(searchTerm, userContext);
		if(savedSearch != null) {
			
			model.setOriginalSearchTerm(searchTerm);
					
			String fixedInterval = savedSearch.getFixedInterval();
			if(fixedInterval != null && fixedInterval.length() > 0) {
				if(fixedInterval.equals("custom")) {
					DateFilter timeFilter = savedSearch.getTimeFilter();
					if(timeFilter != null) {
						model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate(), true);
					}
				} else if(fixedInterval.startsWith("range")) {
					DateFilter timeFilter = DateUtil.getDateFilterFromTimeFrameKey(fixedInterval, -1, true, true);
					if(timeFilter != null) {
						model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate(), true);
					}
				} else {
					model.setFixedInterval(fixedInterval, true);
				}
			}	
			
		} else {
			model.setOriginalSearchTerm(null);
		}
		
		return savedSearch;
	}
	
	/**
	 * Returns the input unchanged when it names no saved search, just as
	 * replaceSavedSearchWithSearchTerm does.
	 */
	public static String getSavedSearchSearchTerm(String searchTerm, UserContext userContext) {
		String result = searchTerm;
		SavedSearch savedSearch = getSavedSearchBySearchTerm(result, userContext);
		if(savedSearch != null) {
			result = savedSearch.getSearchTerm();
		}
		return result;
	}
	
	
	public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext) {
		// Lookups default to a non-exact match.
		return getSavedSearchBySearchTerm(searchTerm, userContext, false);
	}
	
	
	public static String replaceSavedSearchWithSearchTerm(String searchTerm, UserContext userContext) {
		String replacedSearchTerm = searchTerm;
		
		SavedSearch savedSearchBySearchTerm = getSavedSearchBySearchTerm(searchTerm, userContext);
		if(savedSearchBySearchTerm != null) {
			replacedSearchTerm = savedSearchBySearchTerm.getSearchTerm();
		}
		
		return replacedSearchTerm;
	}
	
	
	/**
	 * Gets a saved search by a search term, if the search term is not a saved search, returns null.
	 * 
	 * @param searchTerm
	 * @param userContext
	 * @return
	 */
	public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext, boolean exactMatch) {
		if(searchTerm != null && searchTerm.toLowerCase().startsWith(AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX)) {
			// The prefix is cut by length, so the name keeps its case: "Search.Daily" looks up
			// "Daily".
			String searchName = searchTerm.substring(AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX.length());
			if(searchName.length() > 0) {
				
				SavedSearch savedSearch = SearchHistoryManager.getInstance().getSavedSearch(userContext, null, searchName, exactMatch);
				if(savedSearch != null){
					return savedSearch;
				}
			}
		} 
		return null;
	}
	
	
	/**
	 * @param name of savedSearch object.
	 * @param userContext
	 * @return SavedSearch object according to given name, or null if none is found.
	 */
	public static SavedSearch getSavedSearchByName(String name, UserContext userContext, boolean exactMatch) {
		// No prefix is needed here; a null or empty name returns null without a lookup.
		if(name != null && name.length() > 0) {
			SavedSearch savedSearch = SearchHistoryManager.getInstance().getSavedSearch(userContext, null, name, exactMatch);
			if(savedSearch != null){
				return savedSearch;
			}
		} 
		return null;
	}
	
	
}
