package zalmerio.eye.search.common;

import zalmerio.eye.common.JobStatus;

/**
 * Lock object for one running search, kept per repository key; it also carries the status of the
 * job now running under it, so that other requests for the same search can follow it.
 */
public class SearchLockWrapper
{
    protected String key = null;
    protected JobStatus status = null;

    public SearchLockWrapper()
    {
    }

    public SearchLockWrapper(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public JobStatus getStatus()
    {
        return status;
    }

    public void setStatus(JobStatus status)
    {
        this.status = status;
    }
}
