package zalmerio.eye.jobs.core;

import java.util.EventObject;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob.Reason;

/**
 * Fired by a job when its state changes (see ZalmeRioQueueJobStatus for the state codes). The
 * source is the job; its id, statistics and cancel reason are read from it when asked for, so
 * they are null when the source is not a job.
 */
public class ZalmeRioJobStateEvent extends EventObject {

	private static final long serialVersionUID = 6627810447398351029L;

	protected int oldState;
	protected int newState;

	public ZalmeRioJobStateEvent(Object source, int oldState, int newState) {
		super(source);
		this.oldState = oldState;
		this.newState = newState;
	}

	public int getOldState() {
		return oldState;
	}

	public int getNewState() {
		return newState;
	}

	protected ZalmeRioQueueJob getJob() {
		return source instanceof ZalmeRioQueueJob ? (ZalmeRioQueueJob) source : null;
	}

	public String getJobId() {
		ZalmeRioQueueJob job = getJob();
		return job == null ? null : job.getJobId();
	}

	public ZalmeRioJobStatistics getStatistics() {
		ZalmeRioQueueJob job = getJob();
		return job == null ? null : job.getStatistics();
	}

	public Reason getCancelReason() {
		ZalmeRioQueueJob job = getJob();
		return job == null ? null : job.getCancelReason();
	}

	@Override
	public String toString() {
		return "ZalmeRioJobStateEvent [jobId=" + getJobId() + ", oldState=" + oldState + ", newState=" + newState + "]";
	}
}
