/*
 * Tracks the jobs of one group key in three lists (queued, waiting and working), with counters for
 * heavy jobs and extra thread weight. Working jobs are weighted: a job with thread weight above 1
 * adds its extra weight to getWorkingCount. setMaxThreads derives the thread limit, and the
 * heavy-job limit from it. addJobToWorking and removeJobFromWorking must be called with the same
 * job, so that the counters stay in step with the list.
 */
package zalmerio.eye.jobs.managment;

import java.util.LinkedList;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobManagmentGroup {

	protected String key = null;
	
	protected LinkedList workingList = new LinkedList();
	protected LinkedList waitingList = new LinkedList();
	protected LinkedList queueList = new LinkedList();
	
	protected int maxThreads = -1;
	protected int maxHeavyThreads = -1;
	
	protected String workerId = null;
	
	protected boolean needsToBeUpdate = false;
	
	protected int heavyJobs = 0;
	/**
	 * Sum of (weight - 1) over working jobs with weight above 1; it never goes below zero.
	 */
	protected int extraJobs = 0;
	
	
	public ZalmeRioJobManagmentGroup( String key ) {
		this.key = key;
	}
	
	
	public void addJobToQueue( ZalmeRioQueueJob job ) {
		queueList.add( job );
	}
	
	public void addJobToWorking( ZalmeRioQueueJob job ) {
		workingList.add( job );
		
		if( job.isHeavyLevel() ) {
			heavyJobs ++;
		}
		
		int jobThreadsWeight = job.getJobThreadsWeight();
		if( jobThreadsWeight > 1 ) {
			extraJobs += ( jobThreadsWeight - 1 );
		}
	}
	public void addJobToWaiting( ZalmeRioQueueJob job ) {
		waitingList.add( job );
	}	
	public void removeJobFromQueue( ZalmeRioQueueJob job ) {
		if( queueList.remove( job ) ) {
			
		}
	}
	
	/**
	 * A job not found in the working list is removed from the queue list instead, and the counters
	 * are left unchanged. Both counters are clamped so they never drop below zero.
	 */
	public void removeJobFromWorking( ZalmeRioQueueJob job ) {
		if( ! workingList.remove( job ) ) {
			queueList.remove( job );
		} else {
			
			if( job.isHeavyLevel() && heavyJobs > 0 ) {
				heavyJobs --;
			}
			

			int jobThreadsWeight = job.getJobThreadsWeight();
			if( jobThreadsWeight > 1 ) {
				extraJobs -=  jobThreadsWeight - 1;
				if( extraJobs < 0 ) {
					extraJobs = 0;
				}
			}
		}
	}
	public void removeJobFromWaiting( ZalmeRioQueueJob job ) {
		waitingList.remove( job );
	}	
	public int getQueueCount() {
		return queueList.size();
	}
	
	/**
	 * Two working jobs, one with weight 3, give 2 + (3 - 1) = 4.
	 */
	public int getWorkingCount() {
		return workingList.size() + extraJobs;
	}	
	public int getWaitingCount() {
		return waitingList.size();
	}
	public int getMaxThreads() {
		return maxThreads;
	}
	/**
	 * When maxThreads is -1, it is derived from CPUs. For example, 4 processors at 1.5 per CPU
	 * gives ceil(6.0) = 6, and a heavyJobsPercent of 30 then gives ceil(1.8) = 2 heavy threads.
	 * processors -1 means the count is taken from Configuration. If maxThreads stays at 0 or
	 * below, the heavy limit keeps its previous value.
	 */
	public void setMaxThreads(int maxThreads , double maxThreadsPerCpu , int heavyJobsPercent , int processors) {
		if( maxThreads == -1 && maxThreadsPerCpu > 0.0 ) {
			if( processors == -1 ) {
				processors = Configuration.getInstance().getAvailableProcessors();
			}
			
			double threads = processors * maxThreadsPerCpu;
			maxThreads = (int)Math.ceil( threads );
		}
		
		this.maxThreads = maxThreads;
		
		
		if( maxThreads > 0 ) {
			maxHeavyThreads = (int)Math.ceil( ( maxThreads * heavyJobsPercent ) / 100. )  ;
		}
		
	}
	public String getWorkerId() {
		return workerId;
	}
	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	
	
	public boolean isNeedsToBeUpdate() {
		return needsToBeUpdate;
	}
	public void setNeedsToBeUpdate(boolean needsToBeUpdate) {
		this.needsToBeUpdate = needsToBeUpdate;
	}


	public int getMaxHeavyThreads() {
		return maxHeavyThreads;
	}


	public void setMaxHeavyThreads(int maxHeavyThreads) {
		this.maxHeavyThreads = maxHeavyThreads;
	}


	public int getHeavyJobs() {
		return heavyJobs;
	}


	public void setHeavyJobs(int heavyJobs) {
		this.heavyJobs = heavyJobs;
	}
	
	
	
}
