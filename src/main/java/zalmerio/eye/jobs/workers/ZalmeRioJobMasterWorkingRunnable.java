/*
 * Pulls jobs from the unit's input queue and hands them to the unit until stopped. Each pass asks
 * the unit for a request. With none it sleeps workingWaiting ms; otherwise it calls input.next
 * with it. A response, or each level of a multi-response, goes through updateResponse, which
 * cancels jobs the unit refuses. The loop ends when the queue is null or closed, dispose clears
 * run, or the thread is interrupted.
 */
package zalmerio.eye.jobs.workers;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueMultiResponse;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobMasterWorkingRunnable implements ZalmeRioThreadsUtilzationRunnable {
	
	/**
	 * Sleep in milliseconds between passes when the unit has no request, 20 unless configured.
	 */
	protected int workingWaiting = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.masterWorker.waitingForThreadsTimeout", 20);
	protected Logger log = Logger.getLogger(getClass());
	protected ZalmeRioJobMasterWorkingUnit unit = null;
	/**
	 * Checked only at the top of each pass, so a pending next or sleep finishes first.
	 */
	protected boolean run = true;
	
	public  ZalmeRioJobMasterWorkingRunnable(ZalmeRioJobMasterWorkingUnit unit) {
		
		this.unit = unit;
	}
	
	protected ZalmeRioJobsQueue getInput() {
		
		return unit.getInputQueue();
	}
	
	protected ZalmeRioJobsQueueRequest getNextRequest() {
		
		return unit.getNextResuest();
	}
	
	@Override
	public void run() {
		
		if (unit == null) {
			return;
		}
		// Fetched once; the loop keeps using this queue even if the unit's queue changes.
		ZalmeRioJobsQueue input = getInput();
		ZalmeRioJobsQueueResponse response = null;
		ZalmeRioJobsQueueRequest request = null;
		while ((input != null) && (!input.isClosed()) && isRun()) {
			response = null;
			request = getNextRequest();
			if (request != null) {
				try {
					response = input.next(request); 	
				} catch (InterruptedException e) {
					// Interruption ends the loop; other failures are logged and the pass continues
					// with a null response, which updateResponse ignores.
					break;
				} catch (Exception e) {
					log.error("Failed to get next working input job", e);
				}
			} else {
				try {
					Thread.sleep(workingWaiting);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (response instanceof ZalmeRioJobsQueueMultiResponse) {
				ZalmeRioJobsQueueMultiResponse multiResponse = (ZalmeRioJobsQueueMultiResponse)response;
				ZalmeRioJobsQueueResponse[] responses = multiResponse.getLevelsResponse();
				if (responses != null) {
					for (int i = 0; i < responses.length; i++) {
						updateResponse(responses[i]);
					}
				}
			} else {
				updateResponse(response);
			}
		}

	}
	
	protected void updateResponse(ZalmeRioJobsQueueResponse response) {
		
		if (response != null && !response.isEmpty()) {
        	
        	List list = response.getJobs();
        	for (int i = 0; i < list.size(); i++) {
        		try {
        			ZalmeRioQueueJob job = (ZalmeRioQueueJob)list.get(i);
            		// A job the unit refuses is set to the cancel state; an interruption stops
            		// handling the rest of the list.
            		if (!unit.addWorkingJob(job, response.getJobLevel())) {
            			unit.getInputQueue();
            			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
            		}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error("Failed to get add working job " + list.get(i), e);
				}
        	}
        }
	}
	
	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}
	
	@Override
	public void dispose() {
		
		setRun(false);
	}
	
}
