package zalmerio.middleware.bl.search.pojo.searchfilters;

import zalmerio.middleware.bl.search.pojo.enums.AnalyticsAction;

/**
 * Filter that includes or excludes events relative to a parent event.
 */
public class SearchAnalyticsFilter extends SearchFilter {
    /**
     * Parent event id
     */
    private String key;

    /**
     * @return Parent event id
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key Parent event id
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @see #action
     */
    public AnalyticsAction getAction() {
        return action;
    }

    /**
     * @param action Whether currently visible events should be either included or excluded from the search results
     */
    public void setAction(AnalyticsAction action) {
        // May be null, since no default is set.
        this.action = action;
    }

    /**
     * Whether currently visible events should be either included or excluded from the search results
     */
    private AnalyticsAction action;
}
