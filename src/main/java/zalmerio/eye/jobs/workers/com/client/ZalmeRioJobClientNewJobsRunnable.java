/*
 * Runs on the new-jobs thread, taking jobs one at a time from the unit's input queue and passing
 * each non-null job to addNewJob. It stops when the unit is cancelled or the queue closes. Without
 * a unit or a queue it returns at once.
 */
package zalmerio.eye.jobs.workers.com.client;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobClientNewJobsRunnable implements ZalmeRioThreadsUtilzationRunnable  {
protected Logger log = Logger.getLogger(this.getClass());
	
	protected ZalmeRioJobAbstractClientWorkingUnit unit=null;
	
	public ZalmeRioJobClientNewJobsRunnable(ZalmeRioJobAbstractClientWorkingUnit unit) {
		this.unit = unit;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void run() {

		if (unit == null) {
			return;
		}
		
		ZalmeRioJobsQueue queue = unit.getNewJobsInputQueue();
		if (queue == null) {
			return;
		} 
		
		ZalmeRioQueueJob job = null;
		
		// Interruption ends the thread, while any other failure is logged and the loop goes on to
		// the next job.
		while (!unit.isCancel() && !queue.isClosed()) {
			
			try {
				
				job = queue.next();
				
				if (job != null) {
					unit.addNewJob(job);
				} 
				
			} catch (InterruptedException e) {
				return;
			} catch (Throwable e) {
				log.error("Failed to get next new input job", e);
			}
		}
	}

}
