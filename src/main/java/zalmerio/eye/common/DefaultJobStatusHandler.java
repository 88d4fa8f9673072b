/*
 * Adapts a JobStatus to JobStatusHandler by forwarding status text, position and total size,
 * answering "" and 0 when none is wrapped. Its percent is always -1, leaving that computation to
 * the caller.
 */
package zalmerio.eye.common;

public class DefaultJobStatusHandler implements JobStatusHandler
{
	protected JobStatus jobStatus; 
	
	public DefaultJobStatusHandler(JobStatus jobStatus)
	{
		this.jobStatus = jobStatus;
	}

	public String getCurrentStatus()
	{
		if(jobStatus == null)
		{
			return "";
		}
		return jobStatus.getCurrentStatus();
	}

	public long getPosition()
	{
		return jobStatus == null ? 0 : jobStatus.getPosition();
	}

	public long getTotalSize()
	{
		return jobStatus == null ? 0 : jobStatus.getTotalSize();
	}

	public JobStatus getJobStatus()
	{
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus)
	{
		this.jobStatus = jobStatus;
	}

	public double getPrecentPosition()
	{
	    // return -1 to be able to fall back to default computation
		return -1;
	}
}
