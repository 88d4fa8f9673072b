/*
 * Feeds the unit's working queue: run repeatedly asks the unit's input queue for the next job at
 * this runnable's level, identifying itself by the unit id, and adds that job to the working
 * queue. The loop ends when the input is null or closed, when dispose clears the run flag, or on
 * an interrupt at either step. Other fetch errors are logged, failed adds drop the job, and
 * looping continues.
 */
package zalmerio.eye.jobs.workers;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

/**
 * A runnable that moves jobs from the unit's input queue to its working queue.
 * 
 */
public class ZalmeRioJobExecutersWorkingRunnable implements ZalmeRioThreadsUtilzationRunnable {

	protected Logger log = Logger.getLogger(getClass());
	protected ZalmeRioJobExecutersUnit unit = null;
	protected int jobLevel = 0;
	protected boolean run = true;

	public ZalmeRioJobExecutersWorkingRunnable(ZalmeRioJobExecutersUnit unit) {
		this.unit = unit;
	}

	/**
	 * Subclasses can override this to read from another input queue.
	 */
	protected ZalmeRioJobsQueue getInputQueue() {
		return unit.getInputQueue();
		
	}

	public void run() {
		if (unit == null) {
			return;
		}

		ZalmeRioJobsQueueRequest queueRequest = new ZalmeRioJobsQueueRequest();
		queueRequest.setJobLevel(getJobLevel());
		queueRequest.setWorkerId(unit.getId());

		ZalmeRioJobsQueue input = getInputQueue();
		ZalmeRioJobsQueue workingQueue = unit.getWorkingQueue();

		ZalmeRioQueueJob job = null;

		// The conditions are checked once per pass, so dispose takes effect only after the current
		// nextJob or add call returns.
		for (; input != null && !input.isClosed() && isRun();) {
			job = null;

			try {
				job = input.nextJob(queueRequest);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("Failed to get next working input job", e);
			}

			// A null job just starts the next pass.
			if (job == null) {
				continue;
			}

			try {
				workingQueue.add(job);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				// the job is skipped
			}

		}
	}

	protected boolean isJobAllowToExecute(ZalmeRioQueueJob job) {
		if (job.isStopped() || job.isJobCompleted()) {
			return false;
		}
		return true;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	/**
	 * Only clears the flag; the thread exits at its next loop check.
	 */
	public void dispose() {
		setRun(false);
	}
}
