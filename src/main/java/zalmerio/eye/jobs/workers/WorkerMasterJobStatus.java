/*
 * A job status that can carry another status it wraps and stamps the time whenever its current
 * status text changes.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.eye.common.JobStatus;

public class WorkerMasterJobStatus extends JobStatus
{
	private static final long serialVersionUID = -4174296820229667909L;
	
	protected JobStatus origJobStatus = null;
	protected long lastModified = 0;
	
	
	public WorkerMasterJobStatus()
	{
		
	}
	
	public WorkerMasterJobStatus(JobStatus origJobStatus)
	{
		this.origJobStatus = origJobStatus;
	}
	
	

	public JobStatus getOrigJobStatus() {
		return origJobStatus;
	}

	public void setOrigJobStatus(JobStatus origJobStatus) {
		this.origJobStatus = origJobStatus;
	}

	
	
	@Override
	public void setCurrentStatus(String status) {
		super.setCurrentStatus(status);
		
		this.lastModified = System.currentTimeMillis();
	}

	public long getLastModified() {
		return lastModified;
	}


	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
