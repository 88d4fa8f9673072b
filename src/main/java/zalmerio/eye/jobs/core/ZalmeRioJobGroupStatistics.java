/*
 * Group statistics that add a jobsTime field and change how the audit time is chosen.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobGroupStatistics extends ZalmeRioJobStatistics
{

    private static final long serialVersionUID=-5251879809080440638L;

    protected long jobsTime=-1;

    public ZalmeRioJobGroupStatistics()
    {
        super();
    }

    /**
     * Uses the inherited jobTime unless it is -1, in which case the working time is returned
     * instead.
     */
    public long getAuditTime()
    {
        return jobTime==-1 ? getWorkingTime() : jobTime;
    }

    public long getJobsTime()
    {
        return jobsTime;
    }

    public void setJobsTime(long jobsTime)
    {
        this.jobsTime=jobsTime;
    }

}
