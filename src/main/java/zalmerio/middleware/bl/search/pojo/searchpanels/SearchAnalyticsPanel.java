/*
 * Adds a list of SearchAnalytic entries to SearchPanel's showLoadMore flag; the list is null, not
 * empty, until setAnalytics runs.
 */
package zalmerio.middleware.bl.search.pojo.searchpanels;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.SearchAnalytic;

public class SearchAnalyticsPanel extends SearchPanel {
    /**
     * @see #analytics
     */
    public List<SearchAnalytic> getAnalytics() {
        return analytics;
    }

    /**
     * @see #analytics
     */
    public void setAnalytics(List<SearchAnalytic> analytics) {
        this.analytics = analytics;
    }

    /**
     * Analytics to render
     */
    private List<SearchAnalytic> analytics = null;
}
