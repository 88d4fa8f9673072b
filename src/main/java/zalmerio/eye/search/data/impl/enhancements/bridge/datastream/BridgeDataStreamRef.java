/*
 * Names the data stream flavour of a bridge stream reference, so the inherited reference logic
 * sees it as "dataStream".
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.datastream;

import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamRef;

public class BridgeDataStreamRef extends BridgeStreamRef {

    private static final long serialVersionUID = 7456232940474919183L;
    /**
     * Returned by getRefBridgeType for every instance; no field can change it.
     */
    public static final String DATA_STREAM_REF_TYPE = "dataStream";

    @Override
    public String getRefBridgeType() {
        return DATA_STREAM_REF_TYPE;
    }
}
