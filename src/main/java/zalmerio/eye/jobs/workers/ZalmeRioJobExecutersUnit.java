/*
 * Runs queued jobs on local thread pools. init builds up to five pools from configuration: level
 * executers, user-level executers, store-collection executers and, if the workers queue is on, two
 * one-thread feeder pools. start and dispose act only on the pools that init created. Each pool
 * gets its runnables from a factory, and every factory except the feeder one counts each new
 * executer as waiting on its level in workingResources. Executers then report through
 * updateWorkingThread and updateWaitingThread, which move threads between working and waiting
 * counts under the workingResources lock and grow or shrink the user pool.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

/**
 * The local working unit.
 * 
 */
public class ZalmeRioJobExecutersUnit extends ZalmeRioJobWorkingUnit implements ZalmeRioJobRunnableFactory {
	public static final String LOCAL_WORKING_ID = "ZalmeRioLocalWorkingUnit";
	public static final String LOCAL_COLLECTION_WORKING_ID = "ZalmeRioLocalWorkingUnitQCollection";

	/**
	 * A null id counts as local, as do both local ids; any other id is treated as not local.
	 */
	public static boolean isLocalWorker(String workerId) {

		if (workerId == null || LOCAL_WORKING_ID.equals(workerId) || LOCAL_COLLECTION_WORKING_ID.equals(workerId)) {
			return true;
		}
		return false;
	}

	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
	protected ZalmeRioJobThreadsUtilization storeCollectionThreadsUtilization = null;
	protected ZalmeRioJobThreadsUtilization userThreadsUtilization = null;
	protected ZalmeRioJobThreadsUtilization workingThreadsUtilization = null;
	protected ZalmeRioJobThreadsUtilization workingUserThreadsUtilization = null;

	protected int executersThreads = 0;
	protected int storeCollectionExecutersThreads = 0;
	/**
	 * These stay -1 until init reads the configuration; their sum is the threshold at which the
	 * user pool grows or shrinks.
	 */
	protected int minExecuterUserThreads = -1;
	protected int newExecuterUserThreads = -1;

	protected boolean useSimpleExecuters = true;
	protected boolean useCollectionExecuters = true;
	/**
	 * init can only clear this flag, so the feeder pools exist only if setUseWorkersQueue(true)
	 * was called before init and more than one executer thread is configured.
	 */
	protected boolean useWorkersQueue = false;

	public ZalmeRioJobExecutersUnit() {
		super();

		// The default id makes isLocalWorker return true for this unit.
		setId(LOCAL_WORKING_ID);
	}

	public void init() throws Exception {
		super.init();

		int processors = Configuration.getInstance().getAvailableProcessors();
		workingResources = new ZalmeRioWorkingResources();
		workingResources.setProcessorsCount(processors);

		// Levels must exist before any pool is created, because the factories update waiting
		// counts per level as they build runnables.
		workingResources.initResourceLevels(getJobsLevelCount());

		// With no job levels no pools are created, so start and dispose do nothing beyond the
		// superclass.
		if (getJobsLevelCount() > 0) {
			executersThreads = ZalmeRioJobsConfiguration.getInstance().getMaxJobs();
			storeCollectionExecutersThreads = ZalmeRioJobsConfiguration.getInstance().getMaxStoreCollectionJobs();

			minExecuterUserThreads = ZalmeRioJobsConfiguration.getInstance().getUserThreads();
			newExecuterUserThreads = ZalmeRioJobsConfiguration.getInstance().getNewUserThreads();

			if (executersThreads <= 1) {
				useWorkersQueue = false; // no need
			}
			
			if (isUseSimpleExecuters()) {
				// Level executers come from this unit's own createNewRunnable, which spreads them
				// across job levels.
				threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobExecuters", this, executersThreads, executersThreads);
				threadsUtilization.init();

				// The user pool is given min plus new threads, and updateUserWorkingThread later
				// adds newExecuterUserThreads at a time.
				userThreadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobUserExecuters", new UserZalmeRioJobRunnableFactory(), minExecuterUserThreads + newExecuterUserThreads, -1);
				userThreadsUtilization.init();
			}
			
			if (isUseCollectionExecuters()) {
				storeCollectionThreadsUtilization = new ZalmeRioJobThreadsUtilization("StoreCollectionJobUserExecuters", new StoreCollectionJobRunnableFactory(), storeCollectionExecutersThreads, storeCollectionExecutersThreads);
				storeCollectionThreadsUtilization.init();
			}

			if (isUseWorkersQueue()) {
				// Each feeder pool has one thread that moves jobs from the input queue to the
				// working queue, one for level 0 and one for the user level.
				workingThreadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobWorkersExecuters", new WorkingZalmeRioJobRunnableFactory(0), 1, 1);
				workingThreadsUtilization.init();

				workingUserThreadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobWorkersUserExecuters", new WorkingZalmeRioJobRunnableFactory(ZalmeRioQueueJob.USER_JOB_LEVEL), 1, 1);
				workingUserThreadsUtilization.init();
			}
		}
	}

	public void start() throws Exception {

		super.start();

		// Every pool is null-checked because init creates only those its flags and level count
		// allow.
		if (threadsUtilization != null) {
			threadsUtilization.start();
		}

		if (storeCollectionThreadsUtilization != null) {
			storeCollectionThreadsUtilization.start();
		}

		if (userThreadsUtilization != null) {
			userThreadsUtilization.start();
		}

		if (workingThreadsUtilization != null) {
			workingThreadsUtilization.start();
		}

		if (workingUserThreadsUtilization != null) {
			workingUserThreadsUtilization.start();
		}
	}

	public void dispose() {
		super.dispose();

		// Pools are disposed in the same order they were started, each only if init created it.
		if (threadsUtilization != null) {
			threadsUtilization.dispose();
		}

		if (storeCollectionThreadsUtilization != null) {
			storeCollectionThreadsUtilization.dispose();
		}

		if (userThreadsUtilization != null) {
			userThreadsUtilization.dispose();
		}

		if (workingThreadsUtilization != null) {
			workingThreadsUtilization.dispose();
		}

		if (workingUserThreadsUtilization != null) {
			workingUserThreadsUtilization.dispose();
		}
	}

	/**
	 * Called when a user-level executer takes a job: one thread moves from waiting to working and
	 * the job is recorded as working. If no user thread is left waiting and working reaches min
	 * plus new, the pool grows; for example with min 4 and new 2, once six threads are busy and
	 * none wait, two more are added.
	 */
	public void updateUserWorkingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
		if (workingResources == null || job == null) {
			return;
		}

		// Both counts are read and written under the same lock so concurrent executers cannot lose
		// an update.
		synchronized (workingResources) {
			workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) + 1);
			workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - 1);
			workingJobsMap.put(job.getJobId(), job);

			if (workingResources.getWaitingThreads(level) == 0 && workingResources.getWorkingThreads(level) >= (newExecuterUserThreads + minExecuterUserThreads)) {
				if (userThreadsUtilization != null) {
					userThreadsUtilization.addThreads(newExecuterUserThreads);
				}
			}
		}
	}

	/**
	 * The reverse of updateUserWorkingThread; if idle user threads now exceed min plus new, the
	 * current thread is removed from the pool and dropped from the waiting count. With min 4 and
	 * new 2, a seventh idle thread removes itself and waiting returns to six.
	 */
	public void updateUserWaitingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
		if (workingResources == null || job == null) {
			return;
		}

		synchronized (workingResources) {
			workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) - 1);
			workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + 1);
			workingJobsMap.remove(job.getJobId());

			// gc
			if (workingResources.getWaitingThreads(level) > (newExecuterUserThreads + minExecuterUserThreads)) {
				if (userThreadsUtilization != null) {
					userThreadsUtilization.removeThread(Thread.currentThread());
				}

				workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - 1);
			}
		}
	}

	/**
	 * User-level jobs use this unit's elastic accounting; every other level uses the superclass
	 * bookkeeping.
	 */
	public void updateWorkingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
		if (level == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			updateUserWorkingThread(executer, job, level);
		} else {
			super.updateWorkingThread(job, level);
		}
	}

	public void updateWaitingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
		if (level == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			updateUserWaitingThread(executer, job, level);
		} else {
			super.updateWaitingThread(job, level);
		}
	}

	/**
	 * Does nothing here; the factories already raise the waiting count when each runnable is
	 * created.
	 */
	public void initWaitingThread(ZalmeRioJobExecutersRunnable executer, int level) {
		
	}

	/**
	 * Factory for the level-executer pool; returns null when there are no executer threads, no
	 * levels or no resources yet.
	 */
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
		if (executersThreads <= 0 || getJobsLevelCount() <= 0 || workingResources == null) {
			return null;
		}

		ZalmeRioJobExecutersRunnable executer = new ZalmeRioJobExecutersRunnable(this);

		// Each level's share is rounded up: 10 threads over 3 levels gives 4 per level.
		double maxThreadsPerLevel = Math.ceil(executersThreads / (double) getJobsLevelCount());

		synchronized (workingResources) {
			// Picks the first level whose total is below its share; with shares of 4 and totals 4,
			// 2, 0 the executer gets level 1. If no level is below its share, setJobLevel is not
			// called.
			for (int i = 0; i < getJobsLevelCount(); i++) {

				int amount = workingResources.getTotalThreads(i);

				if (amount < maxThreadsPerLevel) {
					executer.setJobLevel(i);
					break;
				}
			}

			// The new executer is counted as waiting inside the same lock as the level choice.
			workingResources.updateWaitingThreads(executer.getJobLevel(), workingResources.getWaitingThreads(executer.getJobLevel()) + 1);
		}

		return executer;
	}

	/**
	 * Creates user-level executers; returns null when no minimum user threads are configured.
	 */
	class UserZalmeRioJobRunnableFactory implements ZalmeRioJobRunnableFactory {

		public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
			if (minExecuterUserThreads <= 0 || workingResources == null) {
				return null;
			}

			ZalmeRioJobExecutersRunnable executer = new ZalmeRioJobExecutersRunnable(ZalmeRioJobExecutersUnit.this);
			executer.setJobLevel(ZalmeRioQueueJob.USER_JOB_LEVEL);

			workingResources.updateWaitingThreads(executer.getJobLevel(), workingResources.getWaitingThreads(executer.getJobLevel()) + 1);

			return executer;
		}
	}

	/**
	 * Creates feeder runnables for a fixed level; unlike the other factories it leaves waiting
	 * counts untouched.
	 */
	class WorkingZalmeRioJobRunnableFactory implements ZalmeRioJobRunnableFactory {
		protected int level = 0;

		public WorkingZalmeRioJobRunnableFactory(int level) {
			this.level = level;
		}

		public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
			if (executersThreads <= 0 || getJobsLevelCount() <= 0 || workingResources == null) {
				return null;
			}

			ZalmeRioJobExecutersWorkingRunnable executer = new ZalmeRioJobExecutersWorkingRunnable(ZalmeRioJobExecutersUnit.this);
			executer.setJobLevel(level);

			return executer;
		}
	}

	/**
	 * Creates store-collection executers, always at the store-collection level; returns null when
	 * no such threads are configured.
	 */
	class StoreCollectionJobRunnableFactory implements ZalmeRioJobRunnableFactory {

		public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
			if (storeCollectionExecutersThreads <= 0 || getJobsLevelCount() <= 0 || workingResources == null) {
				return null;
			}

			StoreCollectionJobExecutersRunnable executer = new StoreCollectionJobExecutersRunnable(ZalmeRioJobExecutersUnit.this);
			executer.setJobLevel(ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL);

			workingResources.updateWaitingThreads(executer.getJobLevel(), workingResources.getWaitingThreads(executer.getJobLevel()) + 1);

			return executer;
		}
	}

	public boolean isUseSimpleExecuters() {
		return useSimpleExecuters;
	}

	/**
	 * These flags are read only in init, so setting them afterwards does not change which pools
	 * exist.
	 */
	public void setUseSimpleExecuters(boolean useSimpleExecuters) {
		this.useSimpleExecuters = useSimpleExecuters;
	}

	public boolean isUseCollectionExecuters() {
		return useCollectionExecuters;
	}

	public void setUseCollectionExecuters(boolean usCollectionExecuters) {
		this.useCollectionExecuters = usCollectionExecuters;
	}

	public boolean isUseWorkersQueue() {
		return useWorkersQueue;
	}

	public void setUseWorkersQueue(boolean useWorkersQueue) {
		this.useWorkersQueue = useWorkersQueue;
	}

	
	/**
	 * The name includes the machine uid from Configuration.
	 */
	@Override
	public String getName() {
		return "Processor " + Configuration.getMachineNameUid();
	}
}
