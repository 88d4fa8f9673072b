/*
 * Resolves the search text behind a filter id, where the id's prefix picks the lookup. Ids
 * starting with "XPLG_SAVED_SEARCH_" go through SearchHistoryManager, and ids starting with
 * "XPLG_MONITOR_" go through VerifierManager. getQuery returns the raw query, while
 * getSeveritySearchQuery narrows a monitor's query to the part that applies to one log. Any other
 * id, or a lookup that finds nothing, yields the empty string.
 */
package zalmerio.eye.computation.impl;

import java.util.HashMap;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class AnalyticsFilterHelper {
    public static String getQuery(String id, UserContext  userContext){
        boolean isSavedSearch = id.startsWith("XPLG_SAVED_SEARCH_");
        boolean isMonitor = id.startsWith("XPLG_MONITOR_");
        if(isSavedSearch) {
            SavedSearch  savedSearch = 
                SearchHistoryManager.getInstance().getSavedSearchById(userContext, id);
            if(savedSearch != null){
                return savedSearch.getSearchTerm();
            }
        }else if(isMonitor) {
            // The verifier id is the text after the prefix, so "XPLG_MONITOR_42" looks up "42".
            // Only a SearchVerifier supplies a query.
            Verifier verfier = VerifierManager.getInstance().getVerfierFromId( 
                id.substring("XPLG_MONITOR_".length()) );
            if(verfier instanceof SearchVerifier){
                String simpleSearchOnly = ((SearchVerifier)verfier).getSimpleSearchOnly(userContext);
                if(simpleSearchOnly != null) return simpleSearchOnly;
            }
        }

        return "";
    }

    public static String getSeveritySearchQuery(UserContext userContext, 
            String logId, RecordMask recordMask, String id){
        boolean isSavedSearch = id.startsWith("XPLG_SAVED_SEARCH_");
        boolean isMonitor = id.startsWith("XPLG_MONITOR_");
        if(isSavedSearch) {
            // Saved searches are resolved entirely by SearchHistoryManager, including any
            // narrowing by logId.
            return SearchHistoryManager.getInstance()
                .getSeveritySearchQuery(userContext, logId, recordMask, id);
        } else if (isMonitor) {
            String query = AnalyticsFilterHelper.getQuery(id, userContext);
            if(StringUtil.isAllNotEmpty(query, logId)){
                SearchQueryParseResponse response = 
                    SearchUtil.getSearchQueryParseResponse(userContext, query);
                // The choice goes in this order. If the parse gives neither map nor all-query, the
                // raw query is returned. Otherwise the non-empty entry for logId wins, then a
                // non-empty all-query, then the raw query. For example, map {"log1":"error"} with
                // logId "log2" and all-query "warn" gives "warn".
                if(response != null){
                    HashMap<String,String> sourcesToQueries = response.getSourcesToQueries();
                    String allQuery = response.getAllQuery();
                    if(sourcesToQueries == null && allQuery == null){
                        return  query;
                    }
                    if(sourcesToQueries != null && sourcesToQueries.size() > 0 ){
                        String currentSearchQuery = sourcesToQueries.get(logId);
                        if(currentSearchQuery != null && currentSearchQuery.length() > 0 )
                            return currentSearchQuery; 
                    }
                    if(allQuery != null && allQuery.length() > 0 ) return allQuery;
                    return  query;
                }
            }
            return "";
        }
        return "";
    }
}
