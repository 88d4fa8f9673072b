/*
 * Decides whether a search request must be refused because a complex query would run in live mode,
 * and returns that verdict with its title and message in a new BlockSearchWrapper. A "search"
 * action checks the model's current interval against the parsed query, a "changeFixedInterval"
 * action checks the requested interval against the model's stored search type, and any other
 * action comes back unblocked.
 */
package zalmerio.eye.search.ui.helper;

import java.util.Properties;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;

public class BlockSearchHelper {
	
	/**
	 * action must be non-null, since equals is called on it.
	 */
	public static BlockSearchWrapper handleBlockSearch(UserContext userContext, SearchModel model, Properties paramsMap, String action, String searchTerm, SearchQueryParseResponse searchQueryParseResponse) {
		BlockSearchWrapper blockSearchWrapper = new BlockSearchWrapper();
		blockSearchWrapper.setBlockSearch(false);
		blockSearchWrapper.setBlockSearchErrorTitle(null);
		blockSearchWrapper.setBlockSearchErrorMessage(null);
		
		if (action.equals("search")) {
			
			// run specified search text
			String fixedInterval = model.getFixedInterval();
			if ("live".equals(fixedInterval)) {
				// A parse result passed in by the caller is reused, so the term is parsed only
				// when none was given; a null parse result leaves the search unblocked.
				if (searchQueryParseResponse == null) {
					searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(userContext, searchTerm);
				}
				if (searchQueryParseResponse != null && searchQueryParseResponse.isComplexQuery()) {
					blockSearchWrapper.setBlockSearch(true);
					blockSearchWrapper.setBlockSearchErrorTitle("Cannot run search: ");
					blockSearchWrapper.setBlockSearchErrorMessage("A complex search cannot run in Live mode");
				}
			}
			
		} else if (action.equals("changeFixedInterval")) {
			
			// change fixed interval
			String fixedInterval    = paramsMap.getProperty("fixedInterval");
			// The interval here comes from the request parameters, not the model, and the check
			// relies on the model's search type string instead of parsing a term.
			if ("live".equals(fixedInterval)) {
				String searchType = model.getSearchType();
				if ("ComplexFunction".equals(searchType)){
					blockSearchWrapper.setBlockSearch(true);
					blockSearchWrapper.setBlockSearchErrorTitle("Cannot run search: ");
					blockSearchWrapper.setBlockSearchErrorMessage("A complex search cannot run in Live mode");
				}
			}
			
		}
		
		return blockSearchWrapper;
	}

}
