/*
 * Input to a time service bridge: the time frames and log ids to work on, flags for printing and
 * for loading out-of-range cache, a threshold on time since the last update, a cancel flag and a
 * job status with its message. addLogId and addTimeFrame create their collections on first use.
 * The status setter also keeps the message in step, as described below.
 */
package zalmerio.eye.enhancements.bridge.services;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;

public class TimeServiceBridgeRequest
{
    /**
     * Negative sentinel values for ignoreTimeFromLastUpdated; new requests use the first one.
     */
    public static long NO_IGNORE_TIME_TO_BE_CHECKED = -1;
    public static long SYSTEM_DEFAULT_TIME_TO_BE_CHECKED = -2;
    
    protected BridgeTimeFrames timeFrames = null;
    /**
     * Null until set or until the first addLogId; addLogId does not check for duplicates.
     */
    protected List<String> logsIds = null;
    protected boolean doPrint = false;
    protected long ignoreTimeFromLastUpdated = NO_IGNORE_TIME_TO_BE_CHECKED;
    protected boolean allowLoadOutOfRangeCache = true;
    
    protected transient JobStatus status = null;
    protected transient String statusMessage = null;

    protected boolean cancel = false;
    
    public BridgeTimeFrames getTimeFrames()
    {
        return timeFrames;
    }

    public void setTimeFrames(BridgeTimeFrames timeFrames)
    {
        this.timeFrames = timeFrames;
    }

    public List<String> getLogsIds()
    {
        return logsIds;
    }

    public void setLogsIds(List<String> logsIds)
    {
        this.logsIds = logsIds;
    }
    
    public void addLogId(String logId)
    {
        if(this.logsIds == null)
        this.logsIds = new ArrayList<String>();
        
        this.logsIds.add(logId);
    }
    
    public void addTimeFrame(BridgeTimeFrame timeFrame)
    {
        if(this.timeFrames == null)
        this.timeFrames = new BridgeTimeFrames();
        
        this.timeFrames.addTimeFrame(timeFrame);
    }

    public boolean isDoPrint()
    {
        return doPrint;
    }

    public void setDoPrint(boolean doPrint)
    {
        this.doPrint = doPrint;
    }

    public long getIgnoreTimeFromLastUpdated()
    {
        return ignoreTimeFromLastUpdated;
    }

    public void setIgnoreTimeFromLastUpdated(long ignoreTimeFromLastUpdated)
    {
        this.ignoreTimeFromLastUpdated = ignoreTimeFromLastUpdated;
    }

    public boolean isAllowLoadOutOfRangeCache()
    {
        return allowLoadOutOfRangeCache;
    }

    public void setAllowLoadOutOfRangeCache(boolean allowLoadOutOfRangeCache)
    {
        this.allowLoadOutOfRangeCache = allowLoadOutOfRangeCache;
    }

    public JobStatus getStatus()
    {
        return status;
    }

    /**
     * A non-null status fills the message from getCurrentStatus only when no message is set yet.
     * For example, with the message already set to "loading", a new status leaves it as "loading".
     * A null status also clears the message.
     */
    public void setStatus(JobStatus status)
    {
        this.status = status;
        
        if(status != null && statusMessage == null)
        {
            this.statusMessage = status.getCurrentStatus();
        }
        else if(status == null)
        {
            this.statusMessage = null;
        }
    }

    public boolean isCancel()
    {
        return cancel;
    }
    
    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * Independent of status; clearing the message lets the next non-null setStatus fill it again.
     */
    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }
}
