/*
 * Carries one analytics issue as a search data model event and exposes its fields through string
 * keys. The wrapper comes from either the constructor or the setter, and getBridgeData reads from
 * it, so the constants below are the names callers must pass to get each field out.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream;

import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeEvent;

public class SearchDataModeAnalyticsStreamEvent extends SearchDataModelBridgeEvent {
    private static final long serialVersionUID = 2761064283631481886L;

    /**
     * Keys accepted by getBridgeData, each tied to one getter of the wrapped
     * AnalyticsStreamWrapper; the switch matches them by exact string equality, spaces included.
     */
    public static final String COUNT = "count";
    public static final String RISK = "analytics risk";
    public static final String CONFIDENCE = "analytics confidence";
    public static final String ANALYTICS_NAME = "analytics name";
    public static final String ANALYTICS_ID = "analytics id";
    public static final String ANALYTICS_TYPE = "analytics type";

    protected AnalyticsStreamWrapper analyticsStreamWrapper;

    /**
     * Leaves the wrapper null until setAnalyticsStreamWrapper supplies one.
     */
    public SearchDataModeAnalyticsStreamEvent() {
    }

    public SearchDataModeAnalyticsStreamEvent(AnalyticsStreamWrapper analyticsStreamWrapper) {
        this.analyticsStreamWrapper = analyticsStreamWrapper;
    }

    public AnalyticsStreamWrapper getAnalyticsStreamWrapper() {
        return analyticsStreamWrapper;
    }


    public void setAnalyticsStreamWrapper(AnalyticsStreamWrapper analyticsStreamWrapper) {
        this.analyticsStreamWrapper = analyticsStreamWrapper;
    }


    /**
     * Looks up one value of the wrapped analytics issue by key; unknown keys give null. Needs a
     * wrapper set first, or a listed key throws.
     */
    @Override
    protected Object getBridgeData(String key) {

        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // key even to get the null answer.
        switch (key) {
            case COUNT:
                return analyticsStreamWrapper.getCount();
            case ANALYTICS_NAME:
                return analyticsStreamWrapper.getName();
            case ANALYTICS_ID:
                return analyticsStreamWrapper.getId();
            case RISK:
                return analyticsStreamWrapper.getRisk();
            case CONFIDENCE:
                return analyticsStreamWrapper.getConfidence();
            case ANALYTICS_TYPE:
                return analyticsStreamWrapper.getType();
        }

        return null;
    }
}
