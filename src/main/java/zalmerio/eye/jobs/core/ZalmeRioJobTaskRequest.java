/*
 * Carries a single queue job as the input of a task.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobTaskRequest {

	protected ZalmeRioQueueJob job = null;

	public ZalmeRioQueueJob getJob() {
		return job;
	}

	public void setJob(ZalmeRioQueueJob job) {
		this.job = job;
	}
}
