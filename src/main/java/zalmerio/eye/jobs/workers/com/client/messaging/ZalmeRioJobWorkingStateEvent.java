/*
 * Describes one job's move from one integer state to another, keyed by job id. It can also carry a
 * cancel reason and job statistics. The class is Serializable so it can travel inside job
 * messages. Callers fill it through the three-argument constructor or through setters.
 */
package zalmerio.eye.jobs.workers.com.client.messaging;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobWorkingStateEvent  implements Serializable
{
	private static final long serialVersionUID = 6511089382315857827L;
	
	protected String jobId = null;
	/**
	 * -1 in either state means not set; the no-argument constructor leaves both at -1.
	 */
	protected int oldState = -1;
	protected int newState = -1;
	/**
	 * Neither the cancel reason nor the statistics is set by a constructor, so both stay null
	 * unless a caller sets them.
	 */
	protected ZalmeRioQueueJob.Reason cancelReason = null;
	protected ZalmeRioJobStatistics statistics = null;
	
	public ZalmeRioJobWorkingStateEvent()
	{
		
	}
	
	public ZalmeRioJobWorkingStateEvent(String jobId, int oldState, int newState)
	{
		this.jobId = jobId;
		this.oldState = oldState;
		this.newState = newState;
	}
	
	public String getJobId() 
	{
		return jobId;
	}
	
	public void setJobId(String jobId) 
	{
		this.jobId = jobId;
	}
	
	public int getOldState() 
	{
		return oldState;
	}
	
	public void setOldState(int oldState) 
	{
		this.oldState = oldState;
	}
	
	public int getNewState() 
	{
		return newState;
	}
	
	public void setNewState(int newState) 
	{
		this.newState = newState;
	}

	public ZalmeRioJobStatistics getStatistics() {
		return statistics;
	}

	public void setStatistics(ZalmeRioJobStatistics statistics) {
		this.statistics = statistics;
	}

	public ZalmeRioQueueJob.Reason getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(ZalmeRioQueueJob.Reason cancelReason) {
		this.cancelReason = cancelReason;
	}
}
