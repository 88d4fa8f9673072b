/*
 * Carries a worker's job report to the master as the data of a working request. The working
 * producer attaches it, and the master's working consumer casts the data back and passes it to the
 * working unit's updateClientJobs. It holds the jobs in progress, the jobs that changed, the
 * worker's resources and a health status. Both lists start empty, and the other fields start as
 * null.
 */
package zalmerio.eye.jobs.workers.com.client.messaging;

import java.util.ArrayList;

import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobMessage;
import zalmerio.eye.system.health.SystemHealthProcessingStatus;

public class ZalmeRioJobWorkerMessage extends ZalmeRioJobMessage
{
	private static final long serialVersionUID = 7794920159606685494L;
	
	/**
	 * Raw lists, so nothing here checks what type of element they hold.
	 */
	protected ArrayList workingJobsList = new ArrayList();
	protected ArrayList jobsChangedList = new ArrayList();
	protected ZalmeRioWorkingResources workingResources = null;
	protected SystemHealthProcessingStatus status = null;
	
	public ArrayList getWorkingJobsList() {
		return workingJobsList;
	}
	public void setWorkingJobsList(ArrayList workingJobsList) {
		this.workingJobsList = workingJobsList;
	}
	public ZalmeRioWorkingResources getWorkingResources() {
		return workingResources;
	}
	public void setWorkingResources(ZalmeRioWorkingResources workingResources) {
		this.workingResources = workingResources;
	}
	public ArrayList getJobsChangedList() {
		return jobsChangedList;
	}
	public void setJobsChangedList(ArrayList jobsChangedList) {
		this.jobsChangedList = jobsChangedList;
	}
	public SystemHealthProcessingStatus getStatus() {
		return status;
	}
	public void setStatus(SystemHealthProcessingStatus status) {
		this.status = status;
	}	
}
