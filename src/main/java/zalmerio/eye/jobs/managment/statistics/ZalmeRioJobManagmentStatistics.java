/*
 * Base type for per-job-key statistics. Subclasses take in finished jobs through addJobSampling
 * and expose a single job time, and the natural ordering they define is what the manager sorts by
 * when it trims its cache.
 */
package zalmerio.eye.jobs.managment.statistics;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public abstract class ZalmeRioJobManagmentStatistics implements Serializable, Comparable<ZalmeRioJobManagmentStatistics>
{
    private static final long serialVersionUID = -794814172077950936L;

    protected String jobKey = null;
    
    public ZalmeRioJobManagmentStatistics(String jobKey)
    {
        super();
        this.jobKey = jobKey;
    }

    abstract public void addJobSampling(ZalmeRioQueueJob job);
    
    public String getJobKey()
    {
        return jobKey;
    }

    public void setJobKey(String jobKey)
    {
        this.jobKey = jobKey;
    }

    public abstract double getJobTime();
    
}
