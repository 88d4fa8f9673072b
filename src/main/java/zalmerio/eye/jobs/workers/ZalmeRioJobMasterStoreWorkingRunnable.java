package zalmerio.eye.jobs.workers;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;

/**
 * A master working runnable that reads from the unit's store input queue.
 * 
 */
public class ZalmeRioJobMasterStoreWorkingRunnable extends ZalmeRioJobMasterWorkingRunnable {

	public ZalmeRioJobMasterStoreWorkingRunnable(ZalmeRioJobMasterWorkingUnit unit) {
		super(unit);
	}

	/**
	 * Reads from the store input queue instead of the queue used by the parent runnable.
	 */
	protected ZalmeRioJobsQueue getInput() {
		return unit.getStoreInputQueue();
	}

}
