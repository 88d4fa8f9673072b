/*
 * Serializable result of a queue request: a list of jobs plus a job level and an ignore-for-worker
 * flag. getJobs and getList both return the internal list itself, so a caller that changes the
 * returned list changes this response.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ZalmeRioJobsQueueResponse implements Serializable {

	private static final long serialVersionUID = 613808540054343051L;

	protected LinkedList list  = new LinkedList();
	protected int jobLevel= 0;
	protected boolean ignoreForWorker = false;

	public ZalmeRioJobsQueueResponse() {
	}

	public void addJob(ZalmeRioQueueJob job) {
		list.add(job);
	}

	public void addJobs(Collection col) {
		list.addAll(col);
	}

	public List getJobs() {
		return list;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public int getJobsCount() {
		return list.size();
	}

	public LinkedList getList() {
		return list;
	}

	public void setList(LinkedList list) {
		this.list = list;
	}

	public boolean isIgnoreForWorker() {
		return ignoreForWorker;
	}

	public void setIgnoreForWorker(boolean ignoreForWorker) {
		this.ignoreForWorker = ignoreForWorker;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}
	
	

}
