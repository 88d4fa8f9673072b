/*
 * Resolves search terms of the form "search.<name>" to saved searches, looked up in the list that
 * SavedSearchManager keeps under a per-user or shared key. getSavedSearchSearchTerm calls
 * getSavedSearchBySearchTerm, which strips the prefix and calls the four-argument getSavedSearch;
 * that picks the list key and hands off to the five-argument getSavedSearch. That method tries
 * exact matches first, then prefix matches, and for a non-exact lookup returns a copy made by
 * oldDupSavedSearch with any text after the matched name appended to its search term. All members
 * are static and keep no state between calls.
 */
package zalmerio.eye.search.savedsearch.legacy;

import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.site.UserContext;

@Deprecated (since = "this was left as a legacy for older clients that hava lot of saved searches that the direct upgrade might cause heavy load ")
public class OldSavedSearchManager {
    //if we find savedsearch $search.name then replace it
    public static String getSavedSearchSearchTerm(String searchTerm, UserContext userContext) {
        // The lookup is non-exact, so a term like "search.errors|head" still resolves, with
        // "|head" appended; with no match, the input is returned unchanged.
        String result = searchTerm;
        SavedSearch savedSearch = getSavedSearchBySearchTerm(result, userContext, false);
        if(savedSearch != null) {
            result = savedSearch.getSearchTerm();
        }

        return result;
    }

    public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext, boolean exactMatch) {
        // The prefix check ignores case, so "Search.errors" and "search.errors" both give the name
        // "errors".
        if (searchTerm != null && searchTerm.toLowerCase().startsWith("search.")) {
            String searchName = searchTerm.substring("search.".length());
            // A bare "search." leaves an empty name and yields null without any lookup.
            if (searchName.length() > 0) {
                // No saved search id is passed, so only name and id comparisons against searchName
                // apply.
                SavedSearch savedSearch = getSavedSearch(userContext, null, searchName, exactMatch);
                if(savedSearch != null) {
                    return savedSearch;
                }
            }
        }

        return null;
    }

    public static SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String searchName, boolean exactMatch) {
        String id = "noSecurity";
        if (SearchHistoryManager.SAVE_SEARCHES_PER_USER) {
            id = getUserId(userContext);
        }

        return getSavedSearch(userContext, id, savedSearchId, searchName, exactMatch);
    }

    public static SavedSearch getSavedSearch(UserContext userContext, String id, String savedSearchId, String searchName, boolean exactMatch) {
        SavedSearch savedSearch = null;

        // searchName must be non-null, and each listed search needs a non-null name and id,
        // because toLowerCase is called on them.
        List savedSearchesList = SavedSearchManager.getInstance().getSavedSearchesList(userContext, id);
        if (savedSearchesList != null && savedSearchesList.size() > 0) {
            // First pass: exact match on id, or case-insensitive equality of searchName with a
            // name or id. Non-matching entries reset savedSearch to null, so it is non-null after
            // the loop only on a break.
            for (int i=0; i<savedSearchesList.size(); i++) {
                savedSearch = (SavedSearch)savedSearchesList.get(i);
                if (savedSearch != null) {
                    if ((savedSearchId != null && savedSearchId.equals(savedSearch.getId())) || (searchName.toLowerCase().equals(savedSearch.getName().toLowerCase())) ||
                            (searchName.toLowerCase().equals(savedSearch.getId().toLowerCase()))) {
                        break;
                    }
                    else {
                        savedSearch = null;
                    }
                }
            }

            // Second pass, for non-exact lookups only: also accepts a searchName (or
            // savedSearchId) that merely starts with a saved search's name or id. The first entry
            // in list order that matches wins.
            if (savedSearch == null && !exactMatch) {
                for (int i=0; i<savedSearchesList.size(); i++) {
                    savedSearch = (SavedSearch)savedSearchesList.get(i);
                    if (savedSearch != null) {
                        if ((savedSearchId != null && (savedSearchId.equals(savedSearch.getId()) || savedSearchId.startsWith(savedSearch.getId()))) || searchName.toLowerCase().equals(savedSearch.getName().toLowerCase()) || searchName.toLowerCase().startsWith(savedSearch.getName().toLowerCase()) ||
                                searchName.toLowerCase().equals(savedSearch.getId().toLowerCase()) || searchName.toLowerCase().startsWith(savedSearch.getId().toLowerCase())) {
                            break;
                        }
                        else {
                            savedSearch = null;
                        }
                    }
                }
            }
        }

        // Exact lookups return the list's own object; non-exact ones always return a copy, so
        // appending the suffix never changes the stored search.
        if (savedSearch != null && !exactMatch) {
            SavedSearch savedSearchResult = oldDupSavedSearch(savedSearch);
            String value = "";
            // The id is searched for case-sensitively, the name case-insensitively. Example:
            // searchName "errors|head", name "errors", term "level=error": the index is 0, the
            // suffix is "|head", and the copy's term becomes "level=error|head".
            int index = searchName.indexOf(savedSearch.getId());
            if (index == -1) {
                index = searchName.toLowerCase().indexOf(savedSearch.getName().toLowerCase());
                if (index != -1) {
                    value = savedSearch.getName();
                }
            }
            else {
                value = savedSearch.getId();
            }
            if (index != -1) {
                // The suffix comes from the lowercased searchName, so its original case is lost.
                String suffix = searchName.toLowerCase().substring(index + value.length());
                savedSearchResult.setSearchTerm(savedSearchResult.getSearchTerm() + suffix);
            }

            savedSearch = savedSearchResult;
        }

        return savedSearch;
    }

	public static String getUserId(UserContext userContext) {
		String id = "noSecurity";
		if (userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null) {
			id = userContext.getUser().getUser().getName();
			if (id == null || id.length() == 0) {
				id = "noSecurity";
			}
		}
		return id;
	}

    //copies the fields of the given saved search into a new instance
    public static SavedSearch oldDupSavedSearch(SavedSearch other){
        SavedSearch ret = new SavedSearch();
        ret.setId(other.getId());
        ret.setName(other.getName());
        ret.setOrigName(other.getOrigName());
        ret.setSearchTerm(other.getSearchTerm());
        ret.setDescription(other.getDescription());
        ret.setFixedInterval(other.getFixedInterval());
        ret.setTimeFilter(other.getTimeFilter());
        ret.setDefUnits(other.getDefUnitsMap());
        ret.setLastRiskUpdate(other.getLastRiskUpdate());
        ret.setVisibility(other.getVisibility());
        ret.setSeverity(other.getSeverity());
        ret.setType(other.getType());
        ret.setCollectionPolicy(other.getCollectionPolicy());
        return ret;
    }
}
