/*
 * Admin queue request tagged with the removeWorker operation that also carries two job lists, one
 * for waiting jobs and one for working jobs. Callers fill the lists through the add methods or
 * replace them whole through the setters.
 */
package zalmerio.eye.jobs.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueueAdminRequest;

public class ZalmeRioJobsRemoveWorkerRequest extends ZalmeRioJobsQueueAdminRequest{

	private static final long serialVersionUID = -7328055860025019896L;
	public final static String REMOVE_WORKER_OP = "removeWorker";
	
	protected List waitingJobs = new ArrayList();
	protected List workingJobs = new ArrayList();
	
	public ZalmeRioJobsRemoveWorkerRequest(){
		this.setOp(REMOVE_WORKER_OP);
	}

	public void addWaitingJobs(Collection col ){
		waitingJobs.addAll(col);
	}
	public List getWaitingJobs() {
		return waitingJobs;
	}

	/**
	 * Replaces the list itself, so later addWaitingJobs calls append to the list passed in here
	 * rather than to a fresh one.
	 */
	public void setWaitingJobs(List waitinJobs) {
		this.waitingJobs = waitinJobs;
	}

	public void addWorkingJobs(Collection col){
		workingJobs.addAll(col);
	}

	public List getWorkingJobs() {
		return workingJobs;
	}

	public void setWorkingJobs(List workingJobs) {
		this.workingJobs = workingJobs;
	}
	
	
}
