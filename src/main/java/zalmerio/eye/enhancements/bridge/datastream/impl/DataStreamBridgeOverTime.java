/*
 * Binds the generic over-time cache type to data stream log results and SimpleLogDataStreamResult,
 * so data stream code can name it without type arguments.
 */
package zalmerio.eye.enhancements.bridge.datastream.impl;

import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;

public class DataStreamBridgeOverTime extends ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult>
{
    private static final long serialVersionUID = -5878423184095930964L;
}
