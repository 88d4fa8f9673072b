/*
 * Job message that carries two lists, one of jobs and one of job actions, both empty on
 * construction.
 */
package zalmerio.eye.jobs.workers.com.server.messaging;

import java.util.ArrayList;

import zalmerio.eye.jobs.workers.com.ZalmeRioJobMessage;

public class ZalmeRioJobMasterMessage extends ZalmeRioJobMessage {

	private static final long serialVersionUID = 7028600990624880908L;

	protected ArrayList jobsList = new ArrayList();
	protected ArrayList jobsActionsList = new ArrayList();

	public ZalmeRioJobMasterMessage() {
	}

	/**
	 * Returns the live list, so adding to it changes this message; the setters replace the list
	 * outright.
	 */
	public ArrayList getJobsList() {
		return jobsList;
	}

	public void setJobsList(ArrayList jobsList) {
		this.jobsList = jobsList;
	}

	public ArrayList getJobsActionsList() {
		return jobsActionsList;
	}

	public void setJobsActionsList(ArrayList jobsActionsList) {
		this.jobsActionsList = jobsActionsList;
	}
}
