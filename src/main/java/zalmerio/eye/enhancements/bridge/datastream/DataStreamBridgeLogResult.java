/*
 * Per-log data stream result that fixes the wrapper data type to SimpleLogDataStreamResult.
 */
package zalmerio.eye.enhancements.bridge.datastream;

import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;

public class DataStreamBridgeLogResult extends ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> implements Cloneable
{
    private static final long serialVersionUID = -7295812047025435832L;
    
    /**
     * Narrows the return type only; the parent's clone already gives the copy its own list of
     * cloned wrappers.
     */
    @Override
    public DataStreamBridgeLogResult clone() throws CloneNotSupportedException
    {
        return (DataStreamBridgeLogResult)super.clone();
    }
}
