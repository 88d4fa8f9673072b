/*
 * Keeps a sliding window of the latest executions for one job key and derives minimum, maximum and
 * average working time from it. addJobSampling filters each finished job, appends a sampling,
 * drops the oldest once the window exceeds maxSampling, and then calls updateParameters.
 * updateParameters recomputes every derived value from the whole window. The average is the job
 * time that compareTo orders by, and the canceled counts feed the manager's decision to cancel a
 * job or raise its level.
 */
package zalmerio.eye.jobs.managment.statistics;

import java.util.Iterator;
import java.util.LinkedList;

import zalmerio.eye.jobs.core.JobStatisticsPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob.Reason;

public class ZalmeRioJobManagmentSimpleStatistics extends ZalmeRioJobManagmentStatistics
{
    private static final long serialVersionUID = 8328740920114051966L;

    /**
     * Oldest sampling is first. After each add the window holds at most maxSampling entries.
     */
    protected LinkedList<ZalmeRioJobManagmentSimpleSampling> samplingList = new LinkedList<ZalmeRioJobManagmentSimpleSampling>();
    
    protected int maxSampling = 10;
    /**
     * Wall-clock time of the last recompute. The manager measures its critical-cancel period from
     * this value.
     */
    protected long lastTimeForSampling = -1;
    
    /**
     * min, max and avg stay -1 until the window holds a sampling with a non-negative working time.
     */
    protected long min = -1;
    protected long max = -1;
    protected double avg = -1;
    /**
     * Cleared by the first addJobSampling call, so a policy that ignores the first execution skips
     * only the first job this object sees.
     */
    protected boolean isFirst = true;
    /**
     * Holds the number of canceled samplings in the window, but only when the newest sampling is
     * itself canceled. Otherwise it is 0.
     */
    protected int numberOfCanceled;
    
    public ZalmeRioJobManagmentSimpleStatistics(String jobKey)
    {
        super(jobKey);
    }

    @Override
    public void addJobSampling(ZalmeRioQueueJob job)
    {
        Reason cancelReason = null;
        
        if (job.isCanceled() || job.isStopped()) {
            cancelReason = job.getCancelReason();
        }
        
        // The flag is cleared before the policy check, so the skip happens once, even when that
        // first job is ignored.
        boolean wasFirst = isFirst;
        isFirst =  false;
        JobStatisticsPolicy policy = job.getStatisticsPolicy();
        
        if (policy != null && policy.isIgnoreFirstExecution() && wasFirst) return;
        
        ZalmeRioJobStatistics stat = job.getStatistics();
        
        if (stat == null) {
            return;
        }
        
        long workingTime = stat.getWorkingTime();
        
        // A canceled job is recorded even with a negative working time. It then counts toward
        // cancellations without touching min, max or avg.
        if (workingTime >= 0 || cancelReason != null) {
            ZalmeRioJobManagmentSimpleSampling sampling = new ZalmeRioJobManagmentSimpleSampling(workingTime, job.getCreatedTime());
            sampling.setCancelReason(cancelReason);
            
            samplingList.add(sampling);
            // With maxSampling 10, the eleventh add drops the first sampling, so the window stays
            // at 10.
            if (samplingList.size() > maxSampling) {
                samplingList.removeFirst();
            }
            
            updateParameters();
        }
    }
    
    protected void updateParameters()
    {
        long newMin = -1;
        long newMax = -1;
        long total = 0;
        double count = 0;
        double newAvg = -1;
        int cancelingCount = 0;
        
        // getLast throws on an empty LinkedList, so this method needs a non-empty window.
        // addJobSampling calls it only right after an add.
        ZalmeRioJobManagmentSimpleSampling last = samplingList.getLast();
        Iterator<ZalmeRioJobManagmentSimpleSampling> iterator = samplingList.iterator();
        while (iterator.hasNext())
        {
            ZalmeRioJobManagmentSimpleSampling sampling = iterator.next();
            long value = sampling.getSamplingValue();
            // Negative working times, such as those of canceled jobs, are left out of min, max and
            // the average.
            if (value >= 0) {
                if (newMin == -1 || value < newMin) {
                    newMin = value;
                }
                
                if (newMax == -1 || value >  newMax) {
                    newMax = value;
                }
                total += value;
                count++;
            }
            
            if (sampling.getCancelReason() != null) {
                cancelingCount++;
            }
        }
        
        // count is a double, so the division is floating point. For example, values 100, -1 and
        // 300 give count 2, total 400 and avg 200.0, with min 100 and max 300.
        newAvg = count == 0 ? -1 : total / count; 
        
        avg = newAvg;
        max = newMax;
        min = newMin;
        lastTimeForSampling = System.currentTimeMillis();
        // A window of [canceled, ok, canceled] gives 2, but [canceled, canceled, ok] gives 0. One
        // successful newest run is enough to reset the count the manager sees.
        numberOfCanceled = last == null || last.getCancelReason() == null ? 0 : cancelingCount;
    }

    public LinkedList<ZalmeRioJobManagmentSimpleSampling> getSamplingList()
    {
        return samplingList;
    }

    public void setSamplingList(LinkedList<ZalmeRioJobManagmentSimpleSampling> samplingList)
    {
        this.samplingList = samplingList;
    }

    public int getMaxSampling()
    {
        return maxSampling;
    }

    public void setMaxSampling(int maxSampling)
    {
        this.maxSampling = maxSampling;
    }

    public long getMin()
    {
        return min;
    }

    public void setMin(long min)
    {
        this.min = min;
    }

    public long getMax()
    {
        return max;
    }

    public void setMax(long max)
    {
        this.max = max;
    }

    public double getAvg()
    {
        return avg;
    }

    public void setAvg(double avg)
    {
        this.avg = avg;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.jobs.managment.statistics.ZalmeRioJobManagmentStatistics#getJobTime()
     */
    @Override
    public double getJobTime()
    {
        return avg;
    }

    public boolean isFirst()
    {
        return isFirst;
    }

    public void setFirst(boolean isFirst)
    {
        this.isFirst = isFirst;
    }
    
    /* (non-Javadoc)
     * @see zalmerio.eye.jobs.managment.statistics.ZalmeRioJobManagmentStatistics#compareTo(zalmerio.eye.jobs.managment.statistics.ZalmeRioJobManagmentStatistics)
     */
    @Override
    public int compareTo(ZalmeRioJobManagmentStatistics arg0)
    {
        // Orders by average time, ascending. Any other statistics type always compares as smaller.
        if (arg0 instanceof ZalmeRioJobManagmentSimpleStatistics)
        {
            double avg = ((ZalmeRioJobManagmentSimpleStatistics)arg0).avg; 
            return this.avg > avg ? 1:(this.avg < avg ? -1 : 0);
        }
        
        return -1;
    }
    
    public long getLastTimeForSampling()
    {
        return lastTimeForSampling;
    }

    public void setLastTimeForSampling(long lastTimeForSampling)
    {
        this.lastTimeForSampling = lastTimeForSampling;
    }

    public int getNumberOfCanceled()
    {
        return numberOfCanceled;
    }
    
    public int getNumberOfCanceled(Reason[] reasons)
    {
        // Returns 0 as soon as the newest sampling is not canceled, even if older samplings in the
        // window were.
        if (numberOfCanceled <= 0) return 0;
        
        int result = 0;
        
        ZalmeRioJobManagmentSimpleSampling sampling = samplingList.getLast();
        Iterator<ZalmeRioJobManagmentSimpleSampling> iterator = samplingList.iterator();
        while (iterator.hasNext()) {
            sampling = iterator.next();
            // Checks each sampling against every given reason by identity. A reason listed twice
            // counts a matching sampling twice.
            for (int i = 0; i < reasons.length; i++) {
                if (reasons[i] == sampling.cancelReason) {
                    result++;
                }
            }
        }
        
        return result;
    }
}
