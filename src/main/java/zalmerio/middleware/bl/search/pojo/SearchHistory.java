/*
 * Holds the recent and popular search lists, each with a flag for more items. The lists are null
 * until set and are returned as stored; the flags default to false and are set apart from the
 * lists.
 */
package zalmerio.middleware.bl.search.pojo;

import java.util.List;

public class SearchHistory {
    private List<SearchHistoryItem> recentSearches;
    private List<SearchHistoryItem> popularSearches;
    /**
     * Not derived from the size of recentSearches, so a full list and a false flag can exist
     * together.
     */
    private boolean isRecentLoadMore;
    private boolean isPopularLoadMore;

    public List<SearchHistoryItem> getRecentSearches() {
        return recentSearches;
    }

    public void setRecentSearches(List<SearchHistoryItem> recentSearches) {
        this.recentSearches = recentSearches;
    }

    public List<SearchHistoryItem> getPopularSearches() {
        return popularSearches;
    }

    public void setPopularSearches(List<SearchHistoryItem> popularSearches) {
        this.popularSearches = popularSearches;
    }

    public boolean isRecentLoadMore() {
        return isRecentLoadMore;

    }

    public void setRecentLoadMore(boolean recentLoadMore) {
        isRecentLoadMore = recentLoadMore;

    }

    public boolean isPopularLoadMore() {
        return isPopularLoadMore;

    }

    public void setPopularLoadMore(boolean popularLoadMore) {
        isPopularLoadMore = popularLoadMore;
    }
}
