package zalmerio.eye.enhancements.bridge.services;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;

/**
 * One tier of a time service bridge cache: a time frame (start, end and step) and the cached
 * result of each log over that frame, keyed by log id. The index is the tier's position in the
 * bridge's list of tiers, lowest step first.
 */
public class ServiceBridgeOverTime <T extends ServiceTimeBridgeLogResult<E>, E extends PreparedTimeDataResult> implements Serializable
{
    private static final long serialVersionUID = 3560141625902270519L;

    protected long startTime = -1;
    protected long endTime = -1;
    protected long step = -1;
    protected int index = -1;

    /**
     * Read and filled by several threads at once, so a concurrent map; log results are never
     * null.
     */
    protected Map<String, T> logsToBridgeResult = new ConcurrentHashMap<>();

    public T getLogBridgeResult(String logId)
    {
        Map<String, T> map = logsToBridgeResult;
        return (map == null || logId == null) ? null : map.get(logId);
    }

    public void putLogToBridgeResult(String logId, T logBridgeResult)
    {
        if (logsToBridgeResult == null)
        {
            logsToBridgeResult = new ConcurrentHashMap<>();
        }
        logsToBridgeResult.put(logId, logBridgeResult);
    }

    public Map<String, T> getLogsToBridgeResult()
    {
        return logsToBridgeResult;
    }

    public void setLogsToBridgeResult(Map<String, T> logsToBridgeResult)
    {
        this.logsToBridgeResult = logsToBridgeResult;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public long getStep()
    {
        return step;
    }

    public void setStep(long step)
    {
        this.step = step;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * The frame and step for log lines, without the cached results.
     */
    public String toShortString()
    {
        return "[" + new Date(startTime) + " - " + new Date(endTime) + ", step " + step + ", index " + index + "]";
    }

    @Override
    public String toString()
    {
        return toShortString() + " logs: " + (logsToBridgeResult == null ? 0 : logsToBridgeResult.size());
    }
}
