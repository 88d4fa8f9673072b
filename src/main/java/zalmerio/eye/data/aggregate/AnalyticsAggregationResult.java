/*
 * FilterAggregationResult subtype for analytics output. The no-argument constructor uses
 * ANALYTICS_AGGREGATION_RESULT_KEY as the type, and the other constructor takes the type from the
 * caller.
 */
package zalmerio.eye.data.aggregate;

public class AnalyticsAggregationResult extends FilterAggregationResult {
    
    private static final long serialVersionUID = -7304463405124104684L;
    
    public static final String ANALYTICS_AGGREGATION_RESULT_KEY = "analyticsAggregationResult";
    
    public AnalyticsAggregationResult() {
        this(ANALYTICS_AGGREGATION_RESULT_KEY);
    }
    
    public AnalyticsAggregationResult(String type) {
        super(type);
    }
}
