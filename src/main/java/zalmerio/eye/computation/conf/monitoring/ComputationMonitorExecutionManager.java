/*
 * A process-wide singleton that tracks the health report's run state (idle, running or
 * interrupted), its last execution time and the schedule of its job. The job id comes from
 * ComputationConfiguration. getNextExecutionTime asks the scheduling manager when the job fires
 * next. getTimeToNextExecution refreshes the cached hour and minute intervals and the active flag
 * from the scheduled operation, then computes the wait from the wall clock. updateDateFilter moves
 * a date filter's window so that it ends at the last execution time.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;

public class ComputationMonitorExecutionManager 
{
    /**
     * The status codes are 0, 1 and 2, stored in status.
     */
    public static final int IDLE = 0;
	public static final int RUNNING = IDLE+1;
	public static final int INTERRUPTED = RUNNING+1;
	
	private static ComputationMonitorExecutionManager current;
	
    protected static Logger log = Logger.getLogger(ComputationMonitorExecutionManager.class);	
	
	protected int status = IDLE;
	
	protected long lastExecutionTime;
	
	protected long lastSchedOpUpdateTime = -1;
	
	protected int hoursInterval = 0;
	protected int minsInterval = 0;
	
	protected boolean active = false;

	/**
	 * Synchronized lazy creation, so concurrent first calls share one instance.
	 */
	public static synchronized ComputationMonitorExecutionManager getInstance()
	{
		if(current == null)
		{
			current = new ComputationMonitorExecutionManager();
		}
		return current;
	}
	
	private ComputationMonitorExecutionManager()
	{
		
	}

	public void setIdle()
	{
		setStatus(IDLE);
			
	}

	public boolean isIdle() 
	{
		return getStatus() == IDLE;
	}

	public void setRunning()
	{
		setStatus(RUNNING);
	}
	
	public boolean isRunning()
	{
		return getStatus() == RUNNING;
	}

	public void setInterrupted() 
	{
		setStatus(INTERRUPTED);
	}
	
	public boolean isInterrupted()
	{
		return getStatus() == INTERRUPTED;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns -1 when there is no job id or no next fire time, and epoch milliseconds otherwise.
	 */
	public long getNextExecutionTime()
	{
		
		String jobId = ComputationConfiguration.getInstance().getHealthReportJobId();
		
		if(jobId == null)
			return -1;
		
		XpoQuartzSchedMgr schMgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		Date d = schMgr.getSchedOpNextOperationTime(jobId);
		
		if(d == null)
			return -1;
		
		return d.getTime();
	}
	
	public long getTimeToNextExecution()
	{
		
		String jobId = ComputationConfiguration.getInstance().getHealthReportJobId();
		
		if(jobId == null)
			return -1;
		
		XpoQuartzSchedMgr schMgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation op = schMgr.getScheduedOp(jobId);
		
		if(op == null)
			return -1;
		
		// Refreshes the cached values when the operation's last-changed time is greater than
		// lastSchedOpUpdateTime. An empty or null interval string maps to 0, while non-numeric
		// text makes Integer.parseInt throw.
		if(lastSchedOpUpdateTime < op.getLastChanged())
		{
			setActive(op.isActive());
			JobBuilder builder = new JobBuilder(op);
			builder.updateFromOp();
			String hoursIntervalStr   = builder.getHoursInterval();
			String minsIntervalStr = builder.getMinutesInterval();
			
			hoursInterval = hoursIntervalStr != null  && hoursIntervalStr.length() > 0? Integer.parseInt(hoursIntervalStr) : 0;
			minsInterval = minsIntervalStr  != null  && minsIntervalStr.length() > 0 ?  Integer.parseInt(minsIntervalStr) : 0;
		}
		
		
		return calculateTimeToNextExecution();
	}
	
	/**
	 * Example for 10:17:30.000 with a 3-hour and 5-minute interval: the hour rounds up to 11, 11 %
	 * 3 = 2, so 1 hour remains. The minute rounds up to 18, 18 % 5 = 3, so 2 minutes remain. The
	 * result is (3600 + 120 + 30) * 1000 = 3750000 ms.
	 */
	protected long calculateTimeToNextExecution()
	{
		Calendar cal = Calendar.getInstance();
		
		int calHours = cal.get(Calendar.HOUR_OF_DAY);
		int calMins = cal.get(Calendar.MINUTE);
		int calSec  = cal.get(Calendar.SECOND);
		int calMs  = cal.get(Calendar.MILLISECOND); 
		
		int hoursToGo = 0;
		int minsToGo = 0;
		
		// Any time past the top of the hour counts toward the next hour. An hour interval of 0 or
		// 1 adds no whole hours.
		int hoursRoundUp = (calMins + calSec + calMs ) > 0 ? 1 : 0 ; 
		calHours +=  hoursRoundUp;

		if(hoursInterval > 1)
		{
		   int d = calHours % hoursInterval;
		   if(d != 0)
		     hoursToGo =  hoursInterval- d;
		}	
		
		int minsRoundUp = (calSec + calMs ) > 0 ? 1 : 0 ; 
		calMins +=  minsRoundUp;
		if(minsInterval > 0)
		{
		   int d = calMins % minsInterval;
		   if(d != 0)
		     minsToGo =  minsInterval -d;
		}
	    
		// The remainder of the current minute, 60 - calSec, is always added, so the full 60
		// seconds are added when the seconds are 0.
		return (((hoursToGo*3600 ) + (minsToGo*60))+(60-calSec))*1000;
	}
	
	/**
	 * Works on a clone. When both bounds are set, the window length is kept (a zero-length window
	 * becomes one hour) and the window ends at lastExecutionTime. If that is 0, the window ends at
	 * the current time rounded down to a 30-second boundary.
	 */
	public  DateFilter updateDateFilter(DateFilter df)
	{
		if(df != null)
		{
		    DateFilter result = (DateFilter) df.clone();
		    result.updateMinTime();
		    if(df.getMinDate() != null &&  df.getMaxDate() != null)
		    {
		       long diff = df.getMaxDate().getTime()- df.getMinDate().getTime();
		       if(diff == 0)
		    	   diff = 60 * 60 * 1000 ; // one hour
		       long max  = getLastExecutionTime();
		       
		       if(max == 0)
		       {
		    	   Date curr = new Date();
		    	   max = curr.getTime() - (curr.getTime() % 30000) ;
		       }
		       
		       long min = max - diff;
		       result.setMaxDate(new Date(max));
		       result.setMinDate(new Date(min));
		       result.setTimeOpType(1);
		       return result;
		    }
		    
		    // When either bound is missing, the original filter is returned, not the clone with
		    // updateMinTime applied.
		    return df;
		}
		
		return df;
	}
	
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
