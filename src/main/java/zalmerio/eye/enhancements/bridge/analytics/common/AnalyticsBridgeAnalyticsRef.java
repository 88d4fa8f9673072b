package zalmerio.eye.enhancements.bridge.analytics.common;

import java.io.Serializable;

/**
 * Reference of the analytics results a bridge log result was last updated from: the execution time
 * of those results (-1 when unknown) and the modification time of the log's analytics directory
 * when the results were taken (0 when not recorded).
 */
public class AnalyticsBridgeAnalyticsRef implements Serializable, Cloneable
{
    private static final long serialVersionUID = 2207315906640311271L;

    protected long time = -1;

    protected long createdTime = 0;

    public AnalyticsBridgeAnalyticsRef()
    {
    }

    @Override
    public AnalyticsBridgeAnalyticsRef clone() throws CloneNotSupportedException
    {
        return (AnalyticsBridgeAnalyticsRef) super.clone();
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    @Override
    public String toString()
    {
        return "time: " + time + ", createdTime: " + createdTime;
    }
}
