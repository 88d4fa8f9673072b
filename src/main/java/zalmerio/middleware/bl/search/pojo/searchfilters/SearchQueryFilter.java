package zalmerio.middleware.bl.search.pojo.searchfilters;

import zalmerio.middleware.bl.search.pojo.enums.AnalyticsAction;

/**
 * Filter made of a query of a given type, whose matching events are included or excluded.
 */
public class SearchQueryFilter extends SearchFilter {

    /**
     * Query type
     */
    private String type;

    /**
     * Query key
     */
    private String key;

    /**
     * Whether matching events are included or excluded
     */
    private AnalyticsAction action;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AnalyticsAction getAction() {
        return action;
    }

    public void setAction(AnalyticsAction action) {
        this.action = action;
    }
}
