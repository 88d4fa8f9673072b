/*
 * Job status that also holds its queue job; reset clears that job too, and getCurrentStatus joins
 * the base text and the job's status with a newline, skipping null parts and returning an empty
 * string if both are null.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.common.JobStatus;

public class ZalmeRioQueueJobStatus extends JobStatus {

	private static final long serialVersionUID = 7665461820912918067L;
	 
	protected ZalmeRioQueueJob job = null;
	
	


	public ZalmeRioQueueJob getJob() {
		return job;
	}

	public void setJob(ZalmeRioQueueJob job) {
		this.job = job;
	}

	public void reset() {
		super.reset();
		job = null;
	}

	public String getCurrentStatus() {
		StringBuffer sb = new StringBuffer();
		if (super.getCurrentStatus() != null) {
			sb.append(super.getCurrentStatus());
		}
		String stat = job == null ? null : job.getJobCurrentStatus();
		if (stat != null) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(stat);
		}
		return sb.toString();

	}

}
