/*
 * Abstract base for computations that turn a ComputationQuery into ComputationResults. The shorter
 * compute overloads pass null for the job status and execution info, so subclasses implement only
 * the three-argument compute and computeStatistics. Cancelling only sets a flag and, when a job
 * status is attached, posts a message. Nothing here reads isCanceled, so stopping work is up to
 * subclasses.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggJobStatusHandler;
import zalmerio.eye.reports.ExecutionInfo;

public abstract class ComputationUnit
{
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Set only by cancel and never reset in this class, so an instance stays cancelled once cancel
	 * is called.
	 */
	protected boolean isCanceled = false;
	protected JobStatus jobStatus;

	public ComputationResults compute(ComputationQuery query) throws Exception
	{
		return compute(query,null);
	}
	
	public ComputationResults compute(ComputationQuery query, JobStatus jobStatus) throws Exception
	{
		return compute(query,jobStatus,null);
	}
	
	public abstract ComputationResults compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo executionInfo) throws Exception;

	public abstract void computeStatistics(ComputationQuery query, JobStatus jobStatus, ExecutionInfo executionInfo) throws Exception;
	
	public void cancel()
	{
		if(jobStatus != null)
		{
			jobStatus.setCurrentStatus("Canceling health computation. Please wait");
		}
		isCanceled = true;
	}

	/**
	 * A null message gives no handler at all, rather than a handler with no text.
	 */
	protected JobStatusHandler createJobStatusHandler(String message, JobStatus jobStatus) 
	{
		if (message == null)
		{
			return null;
		}
		return new AggJobStatusHandler(message,jobStatus);
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	protected void clearJobStatus()
	{
		jobStatus = null;
	}
}
