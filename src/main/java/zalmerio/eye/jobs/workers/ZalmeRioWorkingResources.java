/*
 * Keeps per-level counts of working and waiting threads for a job worker, plus processor, memory
 * and CPU figures, and is Serializable so a snapshot can be passed along. Two job levels named by
 * ZalmeRioQueueJob constants are held in dedicated fields. Every other level indexes two arrays
 * that exist only after initResourceLevels or the setters run. Updates replace a count rather than
 * add to it, clamp negatives to zero and ignore levels outside the arrays, while getters return 0
 * for such levels. resetWorkingCounters moves all working counts into the waiting counts.
 */
package zalmerio.eye.jobs.workers;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioWorkingResources implements Serializable {

	private static final long serialVersionUID = -7291624333087964935L;
	
	/**
	 * Indexed by job level and null until initResourceLevels or the setter runs; every accessor
	 * treats null as having no levels.
	 */
	protected int[] workingThreadsByLevels = null;
	protected int[] waitingThreadsByLevels = null;

	protected int workingStoreCollectionThreads = 0;
	protected int waitingStoreCollectionThreads = 0;
	
	protected int workingUserThreads = 0;
	protected int waitingUserThreads = 0;
	protected int processorsCount= 1;
	protected long maxMemory=-1;
	
	protected double memoryLoad=-1;
	protected double cpuLoad=-1;
	
	/**
	 * Allocates both arrays with levelCount zeroed slots, discarding any earlier counts; with a
	 * level count of 0, every array-level update is ignored.
	 */
	public void initResourceLevels(int levelCount) {
		workingThreadsByLevels = new int[levelCount];
		waitingThreadsByLevels = new int[levelCount];;
	}
	public int[] getWorkingThreadsByLevels() {
		return workingThreadsByLevels;
	}

	public void setWorkingThreadsByLevels(int[] workingThreadsByLevels) {
		this.workingThreadsByLevels = workingThreadsByLevels;
	}

	public int[] getWaitingThreadsByLevels() {
		return waitingThreadsByLevels;
	}

	public void setWaitingThreadsByLevels(int[] waitingThreadsByLevels) {
		this.waitingThreadsByLevels = waitingThreadsByLevels;
	}


	public int getProcessorsCount() {
		return processorsCount;
	}

	public void setProcessorsCount(int processorsCount) {
		this.processorsCount = processorsCount;
	}
	
	// level 90 is the store collection level, level 100 the user level
	public void updateWorkingThreads(int jobLevel, int amount) {
		if (jobLevel == ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL) {
			updateWorkingStoreCollectionThreads(amount);
		} else if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			updateWorkingUserThreads(amount);
		} else {
		
			if (workingThreadsByLevels != null  && 
					jobLevel >=0 && jobLevel < workingThreadsByLevels.length) {
				if (amount < 0) {
					amount =0;
				}
				workingThreadsByLevels[jobLevel] = amount;
			}
		}
	}
	
	/**
	 * Routes the same way as updateWorkingThreads; an unknown or out-of-range level reads as 0
	 * rather than throwing.
	 */
	public int getWorkingThreads(int jobLevel) {
		if (jobLevel == ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL) {
			return workingStoreCollectionThreads;
		} else if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			return workingUserThreads;
		} else {
		
			if (workingThreadsByLevels != null  && 
					jobLevel >=0 && jobLevel < workingThreadsByLevels.length) {
				return workingThreadsByLevels[jobLevel];
			}
		}
		return 0;
		
	}
	
	/**
	 * Same routing and clamping as updateWorkingThreads, applied to the waiting counts.
	 */
	public void updateWaitingThreads(int jobLevel, int amount) {
		if (jobLevel == ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL) {
			updateWaitingStoreCollectionThreads(amount);
		} else if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			updateWaitingUserThreads(amount);
		} else {
		
			if (waitingThreadsByLevels != null  && 
					jobLevel >=0 && jobLevel < waitingThreadsByLevels.length) {
				if (amount < 0) {
					amount = 0;
				}
				waitingThreadsByLevels[jobLevel]=amount;
			}
		}
	}
	public int getWaitingThreads(int jobLevel) {
		if (jobLevel == ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL) {
			return waitingStoreCollectionThreads;
		} else if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			return waitingUserThreads;
		} else {
		
			if (waitingThreadsByLevels != null  && 
					jobLevel >=0 && jobLevel < waitingThreadsByLevels.length) {
				return waitingThreadsByLevels[jobLevel];
			}
		}
		return 0;
	}
	
	/**
	 * Adds the two array counts for one level, so 2 waiting and 3 working give 5; before
	 * initialization or outside the waiting array's range it returns 0.
	 */
	public int getTotalThreads(int jobLevel) {
		if (waitingThreadsByLevels != null && workingThreadsByLevels != null && 
				jobLevel >=0 && jobLevel < waitingThreadsByLevels.length) {
			return   waitingThreadsByLevels[jobLevel] + workingThreadsByLevels[jobLevel];
		}
		return 0;
	}

	public int getWorkingUserThreads() {
		return workingUserThreads;
	}
	
	/**
	 * Like the other dedicated-field setters, this stores any negative amount as 0.
	 */
	public void updateWorkingUserThreads(int amount) { 
		if (amount < 0) {
			amount = 0;
		}
		this.workingUserThreads = amount;
	}

	public int getWaitingUserThreads() {
		return waitingUserThreads;
	}
	
	public void updateWaitingUserThreads(int amount) {
		if (amount < 0) {
			amount = 0;
		}
		this.waitingUserThreads = amount; 
	}

	public int getWorkingStoreCollectionThreads() {
		return workingStoreCollectionThreads;
	}
	
	public void updateWorkingStoreCollectionThreads(int amount){ 
		if (amount < 0) {
			amount = 0;
		}
		this.workingStoreCollectionThreads = amount; 
	}

	public int getWaitingStoreCollectionThreads() {
		return waitingStoreCollectionThreads;
	}
	public void updateWaitingStoreCollectionThreads(int amount) { 
		if (amount < 0) {
			amount = 0;
		}
		this.waitingStoreCollectionThreads = amount;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("workingTreads=");
		if (workingThreadsByLevels != null && workingThreadsByLevels.length > 0) {
			buffer.append(workingThreadsByLevels[0]);
		}

		buffer.append(" , waitingTreads=");

		if (waitingThreadsByLevels != null && waitingThreadsByLevels.length > 0) {
			buffer.append(waitingThreadsByLevels[0]);
		}
		buffer.append(" , workingStoreCollectionThreads=").append(workingStoreCollectionThreads);
		
		buffer.append(" , waitingStoreCollectionThreads=").append(waitingStoreCollectionThreads);
		
		buffer.append(" , workingUserThreads=").append(workingUserThreads);
		
		buffer.append(" , waitingUserThreads=").append(waitingUserThreads);
		
		return buffer.toString();
	}
	
	/**
	 * Turns every working thread back into a waiting one. For each level with a positive working
	 * count, the count is added to waiting and then zeroed, so 2 working and 1 waiting become 0
	 * and 3. The arrays are skipped unless both exist, and levels with no working threads are left
	 * as they are.
	 */
	public void resetWorkingCounters() {
		if (workingThreadsByLevels != null && waitingThreadsByLevels != null) {

			for (int i = 0; i < waitingThreadsByLevels.length; i++) {
				if (workingThreadsByLevels[i] > 0) {
					waitingThreadsByLevels[i] += workingThreadsByLevels[i];
					workingThreadsByLevels[i] = 0;
				}
			}
		}
		
		if (workingStoreCollectionThreads > 0) {
			waitingStoreCollectionThreads += workingStoreCollectionThreads;
			workingStoreCollectionThreads  =0;
		}
		
		if (workingUserThreads > 0) {
			waitingUserThreads +=workingUserThreads;
			workingUserThreads = 0;
		}
	}


}
