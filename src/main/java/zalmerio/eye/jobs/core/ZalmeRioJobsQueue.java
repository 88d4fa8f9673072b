/*
 * Abstract job queue: subclasses supply init, add and the no-argument next. The request-based next
 * and nextJob are built on that next, ignore the request, and so yield at most one job. Closing is
 * tracked by a flag that dispose sets.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

public abstract class ZalmeRioJobsQueue {

	protected Logger log = Logger.getLogger(getClass());

	public abstract void init() throws Exception;

	public abstract void add(ZalmeRioQueueJob job) throws Exception;

	public abstract ZalmeRioQueueJob next() throws Exception;

	/**
	 * Returns the first job of the response, or null when the response is empty.
	 */
	public ZalmeRioQueueJob nextJob(ZalmeRioJobsQueueRequest request) throws Exception{
		ZalmeRioJobsQueueResponse res = next(request);
		return res.getJobsCount()>0 ? (ZalmeRioQueueJob) res.getJobs().get(0) :null;
	}
	
	public ZalmeRioJobsQueueResponse next(ZalmeRioJobsQueueRequest request) throws Exception{
		ZalmeRioJobsQueueResponse response = new ZalmeRioJobsQueueResponse();
		ZalmeRioQueueJob job = next();
		if (job != null){
			response.addJob(job);
		}
		return response;
	}
	
	/**
	 * The base version answers every admin request with an empty default response.
	 */
	public ZalmeRioJobsQueueAdminResponse doAdminRequest(ZalmeRioJobsQueueAdminRequest request){
		return new ZalmeRioJobsQueueAdminResponse();
	}

	protected boolean isClosed = false;

	/**
	 * The base disposal only sets the closed flag; SimpleQueue calls it before releasing its own
	 * queue.
	 */
	public void dispose() throws Exception {
		isClosed = true;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

}
