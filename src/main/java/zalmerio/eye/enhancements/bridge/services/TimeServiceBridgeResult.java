/*
 * Collects the per-log results of a time service calculation in a map keyed by log id. The map
 * starts empty rather than null. addLogToServiceResult replaces any earlier result for the same
 * id, as HashMap.put does.
 */
package zalmerio.eye.enhancements.bridge.services;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;

public class TimeServiceBridgeResult <E extends PreparedTimeDataResult>
{
    protected Map<String,ServiceTimeBridgeLogResult<E>> logsToServiceResult = new HashMap<String, ServiceTimeBridgeLogResult<E>>();

    public Map<String, ServiceTimeBridgeLogResult<E>> getLogsToServiceResult()
    {
        return logsToServiceResult;
    }

    /**
     * Replaces the map by reference; after a null here, addLogToServiceResult throws
     * NullPointerException.
     */
    public void setLogsToServiceResult(Map<String, ServiceTimeBridgeLogResult<E>> logsToServiceResult)
    {
        this.logsToServiceResult = logsToServiceResult;
    }
    
    public void addLogToServiceResult(String logId, ServiceTimeBridgeLogResult<E> dataStreamResult)
    {
        this.logsToServiceResult.put(logId, dataStreamResult);
    }
}
