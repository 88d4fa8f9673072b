/*
 * Marks a bridge stream reference as an analytics one by reporting the fixed type string
 * analyticsStream through getRefBridgeType.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream;

import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamRef;

public class BridgeAnalyticsStreamRef extends BridgeStreamRef {
    private static final long serialVersionUID = -2390013891574638747L;

    /**
     * Type tag returned by getRefBridgeType for every instance of this class.
     */
    public static final String ANALYTICS_STREAM_REF_TYPE = "analyticsStream";

    @Override
    public String getRefBridgeType() {
        return ANALYTICS_STREAM_REF_TYPE;
    }
}
