/*
 * Parameter object for a cache fill: it names one time frame, an over-time cache and a set of
 * member strings. The type parameters tie that cache to the same log result and data types that
 * the bridge uses. All three fields start null and are set only through their setters.
 */
package zalmerio.eye.enhancements.bridge.services;

import java.util.Set;

import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;

public class TimeServiceBridgeFillCacheRequest <T extends ServiceTimeBridgeLogResult<E>, E extends PreparedTimeDataResult>
{
    protected BridgeTimeFrame timeFrame = null;
    protected ServiceBridgeOverTime<T, E> overTime = null;
    protected Set<String> members = null;

    public BridgeTimeFrame getTimeFrame()
    {
        return timeFrame;
    }

    public void setTimeFrame(BridgeTimeFrame timeFrame)
    {
        this.timeFrame = timeFrame;
    }

    public Set<String> getMembers()
    {
        return members;
    }

    public void setMembers(Set<String> members)
    {
        this.members = members;
    }

    public ServiceBridgeOverTime<T, E> getOverTime()
    {
        return overTime;
    }

    public void setOverTime(ServiceBridgeOverTime<T, E> overTime)
    {
        this.overTime = overTime;
    }
}
