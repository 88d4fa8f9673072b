/*
 * Result of a data stream calculation: a map from log id to per-log results holding
 * SimpleLogDataStreamResult data.
 */
package zalmerio.eye.enhancements.bridge.datastream;

import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeResult;

public class DataStreamBridgeResult extends TimeServiceBridgeResult<SimpleLogDataStreamResult>
{
    
}
