package zalmerio.eye.common;

/**
 * Same as the DefaultJobStatusHandler but this handler wraps Status object
 */
public class DefaultStatusHandler implements JobStatusHandler
{
    protected Status status; 
    
    public DefaultStatusHandler(Status _status)
    {
        status = _status;
    }

    public String getCurrentStatus()
    {
        return status == null ? "" : status.getCurrentStatus();
    }

    public long getPosition()
    {
        return -1;
    }

    public long getTotalSize()
    {
        return -1;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public double getPrecentPosition()
    {
        // return -1 to be able to fall back to default computation
        return -1;
    }
}
