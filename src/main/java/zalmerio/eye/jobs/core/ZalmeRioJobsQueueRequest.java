/*
 * Serializable request data for fetching jobs. It holds a job level, which defaults to 0, plus a
 * worker id and worker resources, which both default to null.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;

public class ZalmeRioJobsQueueRequest implements Serializable {

	private static final long serialVersionUID = 5500266393278337906L;

	protected int jobLevel = 0;
	protected ZalmeRioWorkingResources workerResources = null;
	protected String workerId = null;

	public ZalmeRioJobsQueueRequest() {

	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	/**
	 * Example output: jobLevel=3, then the resources' text if they are present, then "] ,
	 * workerId=" and the id. A null id prints as the word null, because StringBuffer appends null
	 * that way.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("jobLevel=" + jobLevel);
		if (workerResources != null) {
			buffer.append(workerResources);
		}
		buffer.append("] , workerId=").append(workerId);
		return buffer.toString();
	}

	public ZalmeRioWorkingResources getWorkerResources() {
		return workerResources;
	}

	public void setWorkerResources(ZalmeRioWorkingResources workerResources) {
		this.workerResources = workerResources;
	}

}
