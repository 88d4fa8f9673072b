/*
 * Holds one recorded job execution: its working time, the time passed in alongside it, and the
 * cancel reason when the job ended canceled or stopped. The value -1 marks an unset time.
 */
package zalmerio.eye.jobs.managment.statistics;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob.Reason;

public class ZalmeRioJobManagmentSimpleSampling implements Serializable
{
    private static final long serialVersionUID = 6097883775339627077L;

    protected long samplingValue = -1;
    protected long samplingTime = -1;
    /**
     * Null means the execution was not canceled. Any non-null reason is what the statistics class
     * counts as a cancellation.
     */
    protected Reason cancelReason = null;
    
    public ZalmeRioJobManagmentSimpleSampling() {
    }
    
    public ZalmeRioJobManagmentSimpleSampling(long samplingValue, long samplingTime)
    {
        super();
        this.samplingValue = samplingValue;
        this.samplingTime = samplingTime;
    }

    public long getSamplingValue()
    {
        return samplingValue;
    }

    public void setSamplingValue(long samplingValue)
    {
        this.samplingValue = samplingValue;
    }

    public long getSamplingTime()
    {
        return samplingTime;
    }

    public void setSamplingTime(long samplingTime)
    {
        this.samplingTime = samplingTime;
    }

    public Reason getCancelReason()
    {
        return cancelReason;
    }

    public void setCancelReason(Reason cancelReason)
    {
        this.cancelReason = cancelReason;
    }
}
