/*
 * Routes each added job by level into either a user queue or a general queue, remembering accepted
 * jobs by id in jobsMap and jobs handed out by next in workingJobsMap. The queue listens to each
 * job's state and removes the job from both maps once it completes. next(request) reads from the
 * queue matching the request's level, and getManagmentJobs returns copies of all tracked jobs,
 * newest first.
 */
package zalmerio.eye.jobs.workers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.jobs.core.ZalmeRioJobSimpleQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.managment.AbstractZalmeRioJobManagmentQueue;

/**
 * A management queue that keeps user jobs and other jobs in separate queues.
 * 
 */
public class ZalmeRioJobManagmentWorkersQueue extends AbstractZalmeRioJobManagmentQueue {
	/**
	 * Both maps are keyed by job id and guarded by this object's monitor.
	 */
	protected HashMap jobsMap = new HashMap();
	protected HashMap workingJobsMap = new HashMap();

	protected ZalmeRioJobSimpleQueue jobsQueue = new ZalmeRioJobSimpleQueue();
	protected ZalmeRioJobSimpleQueue userJobsQueue = new ZalmeRioJobSimpleQueue();

	public ZalmeRioJobManagmentWorkersQueue() {
		super();
	}

	public void stateChanged(ZalmeRioJobStateEvent event) {
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();

		if (job.isJobCompleted()) {
			removeJob(job);
		}
	}

	protected synchronized void removeJob(ZalmeRioQueueJob job) {
		jobsMap.remove(job.getJobId());
		workingJobsMap.remove(job.getJobId());
	}

	public void init() throws Exception {
		jobsQueue.init();
		userJobsQueue.init();
	}

	public void add(ZalmeRioQueueJob job) throws Exception {

		// A closed queue cancels the job instead of accepting it.
		if (isClosed()) {
			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
			return;
		}
		
		add0(job);
	}

	protected void add0(ZalmeRioQueueJob job) throws Exception {
		String jobId = job.getJobId();

		// A job whose id is already tracked, or that is already complete, is silently ignored.
		synchronized (this) {
			if (jobsMap.containsKey(jobId)) {
				return;
			}

			if (job.isJobCompleted()) {
				return;
			}

			jobsMap.put(jobId, job);
		}

		job.addZalmeRioJobStateListener(this);

		// Completion is checked again after registering the listener, because a job finishing
		// between the earlier check and registration would send no event and stay in jobsMap.
		if (job.isJobCompleted()) {
			removeJob(job);
			return;
		}

		int jobLevel = job.getJobLevel();

		if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			userJobsQueue.add(job);

		} else {
			jobsQueue.add(job);
		}

	}

	public ZalmeRioQueueJob next() throws Exception {
		ZalmeRioJobsQueueRequest request = new ZalmeRioJobsQueueRequest();
		return nextJob(request);
	}

	public ZalmeRioJobsQueueResponse next(ZalmeRioJobsQueueRequest request) throws Exception {
		ZalmeRioJobsQueueResponse response = new ZalmeRioJobsQueueResponse();
		response.setJobLevel(request.getJobLevel());

		ZalmeRioQueueJob job = null;

		// Any level other than the user level is served from the general queue.
		if (request.getJobLevel() == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			job = userJobsQueue.next();
		} else {
			job = jobsQueue.next();
		}

		if (job != null) {
			synchronized (this) {
				// The job stays recorded as working until its completion event removes it.
				workingJobsMap.put(job.getJobId(), job);
			}

			response.addJob(job);
		}

		return response;
	}

	public List getManagmentJobs() {
		ArrayList list = new ArrayList();

		synchronized (this) {
			for (Iterator iterator = jobsMap.values().iterator(); iterator.hasNext();) {
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) iterator.next();
				try {
					// Callers get clones where cloning succeeds; if clone returns null or throws,
					// the original job is listed instead.
					ZalmeRioQueueJob cloneJob = (ZalmeRioQueueJob) job.clone();
					if (cloneJob != null) {
						list.add(cloneJob);
					} else {
						list.add(job);
					}
				} catch (Exception e) {
					log.error("Failed to clone job " + job, e);

					list.add(job);
				}
			}
		}

		if (list.size() > 1) {
			Collections.sort(list, new Comparator() {

				public int compare(Object arg0, Object arg1) {
					ZalmeRioQueueJob job0 = (ZalmeRioQueueJob) arg0;
					ZalmeRioQueueJob job1 = (ZalmeRioQueueJob) arg1;

					// Sorts newest first: for jobs created at 100 and 200, comparing them with the
					// older first gives a diff of 100 and returns 1, so the newer job comes first.
					long diff = job1.getCreatedTime() - job0.getCreatedTime();
					if (diff > 0) {
						return 1;
					} else if (diff < 0) {
						return -1;
					}

					return 0;
				}

			});

		}

		return list;
	}

	/**
	 * Counts jobs handed out by next that have not yet completed.
	 */
	public int getWorkingJobsCount() {
		return workingJobsMap.size();
	}

	public void dispose() throws Exception {
		super.dispose();

		jobsQueue.dispose();
		userJobsQueue.dispose();
	}
}
