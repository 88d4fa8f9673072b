/*
 * Per-host bookkeeping of queued, waiting and working jobs, with a stored thread limit. Unlike the
 * group, each working job counts once, with no heavy or weight counters.
 */
package zalmerio.eye.jobs.managment;

import java.util.LinkedList;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobManagmentHost {

	protected String host = null;
	
	protected LinkedList workingList = new LinkedList();
	protected LinkedList waitingList = new LinkedList();
	protected LinkedList queueList = new LinkedList();
	
	/**
	 * -1 until set; nothing in this class interprets the value.
	 */
	protected int maxThreads = -1;
	
	public ZalmeRioJobManagmentHost( String host ) {
		this.host = host;
	}
	
	public void addJobToQueue( ZalmeRioQueueJob job ) {
		queueList.add( job );
	}
	
	public void addJobToWorking( ZalmeRioQueueJob job ) {
		workingList.add( job );
	}
	public void addJobToWaiting( ZalmeRioQueueJob job ) {
		waitingList.add( job );
	}	
	public void removeJobFromQueue( ZalmeRioQueueJob job ) {
		queueList.remove( job );
	}
	
	/**
	 * A job not found in the working list is removed from the queue list instead.
	 */
	public void removeJobFromWorking( ZalmeRioQueueJob job ) {
		if( ! workingList.remove( job ) ) {
			queueList.remove( job );
		}
	}
	public void removeJobFromWaiting( ZalmeRioQueueJob job ) {
		waitingList.remove( job );
	}	
	public int getQueueCount() {
		return queueList.size();
	}
	
	public int getWorkingCount() {
		return workingList.size();
	}	
	public int getWaitingCount() {
		return waitingList.size();
	}
	public int getMaxThreads() {
		return maxThreads;
	}
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}
	
}
