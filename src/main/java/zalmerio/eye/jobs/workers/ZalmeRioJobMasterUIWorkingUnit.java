/*
 * Mirrors the jobs reported in worker messages as local queue jobs and collects events about them
 * for the caller of getAndClearJobsActionsList. updateClientJobs applies the worker's reported
 * state changes to jobs in workingJobsMap, removes completed ones, then registers new jobs,
 * listens to them and hands them to the jobs manager. stateChanged turns local job changes into
 * state or status events in jobsActionsList. It skips changes made while updateClientJobs is
 * applying worker changes, so they are not echoed back. workingJobsMap and jobsActionsList are
 * shared across threads under resourcesLock.
 */
package zalmerio.eye.jobs.workers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStateEvent;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStatusEvent;

public class ZalmeRioJobMasterUIWorkingUnit extends ZalmeRioJobMasterAbstractWorkingUnit implements ZalmeRioJobStateListener {
	/**
	 * Holds the thread running the change loop in updateClientJobs while that loop runs, otherwise
	 * null; stateChanged compares against it.
	 */
	protected Thread updatingThread = null;
	/**
	 * Time of the previous status scan in getAndClearJobsActionsList; statuses last modified
	 * before it are not reported again.
	 */
	protected long lastStatusChecked = 0;
	
	@Override
	public String getName() {
		
		return "UI " + getId();
	}
	
	@Override
	public void init() throws Exception {
		
		super.init();
	}

	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		
		if (!(event.getSource() instanceof ZalmeRioQueueJob)) {
			return;
		}
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		if (job == null) {
			return;
		}
		ZalmeRioJobWorkingStateEvent stateEvent = null;
		// False only for events raised by the thread applying worker changes, since those changes
		// came from the worker itself.
		boolean addChanges = updatingThread == null || updatingThread != Thread.currentThread();
		if (addChanges) {
			// A completed or suspended job that has a result gets a status event carrying the
			// result and current status message; any other change gets a plain state event.
			if (job.isJobCompletedOrSuspended() && job.getResult() != null) {
				ZalmeRioJobWorkingStatusEvent e = new ZalmeRioJobWorkingStatusEvent(job.getJobId());

				JobStatus jobStatus = job.getJobStatus();
				if (jobStatus != null) {
					e.setMessage(jobStatus.getCurrentStatus());
				}
				e.setOldState(event.getOldState());
				e.setNewState(event.getNewState());
				e.setResult(job.getResult());
				stateEvent = e;
			} else {
				stateEvent = new ZalmeRioJobWorkingStateEvent(job.getJobId(), event.getOldState(), event.getNewState());	
			}
			stateEvent.setStatistics(job.getCurrentStatistics());
			stateEvent.setCancelReason(job.getCancelReason());
			
		}
		// Completed jobs leave the map even when no event is queued; removing an id already
		// removed by updateClientJobs does nothing.
		if (job.isJobCompleted()) {
			synchronized (resourcesLock) {
				workingJobsMap.remove(job.getJobId());
			}
		}
		if (stateEvent != null) {
			synchronized (resourcesLock) {
				if (jobsActionsList == null) {
					jobsActionsList = new ArrayList<Object>();
				}
				jobsActionsList.add(stateEvent);
			}
		}
	}
	
	@Override
	public boolean validate() {
		
		// A lastAccessed of -1 disables the check; otherwise, with unreachedMessagesTime of 60000
		// and the last message 70000 ms ago, the unit is invalid.
		if (lastAccessed != -1) {
			if ((System.currentTimeMillis() - lastAccessed) > unreachedMessagesTime) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Detaches this listener from every mirrored job so they stop calling back into a disposed
		// unit.
		synchronized (resourcesLock) {
			Collection<ZalmeRioQueueJob> col = workingJobsMap.values();
			Iterator<ZalmeRioQueueJob> iter = col.iterator();
			while (iter.hasNext()) {
				ZalmeRioQueueJob job = iter.next();
				job.removeZalmeRioJobStateListener(this);
			}
			workingJobsMap.clear();
			workingResources = null;
		}
	}
	
	@Override
	public void updateClientJobs(ZalmeRioJobWorkerMessage message) {
		
		message.getWorkingResources();
		
		List jobs = message.getWorkingJobsList();
		List changes = message.getJobsChangedList();
		
		// Refreshes the timestamp that validate measures against.
		lastAccessed = System.currentTimeMillis();
		
		ArrayList jobsToRemove = null;
		
		if (changes != null && changes.size() > 0) {
			// Marks this thread so stateChanged, fired by setJobState below, queues nothing; the
			// finally clears it even if the loop throws.
			updatingThread = Thread.currentThread();
			try {
				for (int i = 0; i < changes.size(); i++) {
					ZalmeRioJobWorkingStateEvent event = (ZalmeRioJobWorkingStateEvent)changes.get(i); 
					ZalmeRioQueueJob job = null;
					String jobId = event.getJobId();
					if (jobId != null && jobId.length() > 0) {
						job = workingJobsMap.get(jobId);
					}
					if (job != null) {
						// Events whose new state is 0, 1 or 2 are not applied; only other states,
						// with their statistics and cancel reason, are copied to the local job.
						if (event.getNewState() == 0 || 
							event.getNewState() == 1 || 
							event.getNewState() == 2) {
							continue;
						}					
						if (event.getStatistics() != null) {
							job.setStatistics(event.getStatistics());
						}
						if (event.getCancelReason() != null) {
							job.setCancelReason(event.getCancelReason());
						}
						job.setJobState(event.getNewState());
						if (job.isJobCompleted()) {
							JobStatus status = job.getJobStatus();
							// A completed job gets back the status wrapped by
							// WorkerMasterJobStatus and is collected for removal after the loop.
							if (status instanceof WorkerMasterJobStatus) {
								WorkerMasterJobStatus masterStatus = (WorkerMasterJobStatus)status;
								job.setJobStatus(masterStatus.getOrigJobStatus());
							}
							if (jobsToRemove == null) {
								jobsToRemove = new ArrayList();
							}
							jobsToRemove.add(job);
						}
					}
				}
			} finally {
				updatingThread = null;
			}
		}

		synchronized (resourcesLock) {
			if (jobsToRemove != null) {
				for (int i = 0; i < jobsToRemove.size(); i++) {
					ZalmeRioQueueJob job = (ZalmeRioQueueJob)jobsToRemove.get(i);
					workingJobsMap.remove(job.getJobId());
				}
			}
		}
		
		// Each new job is prepared, listened to before the manager sees it so no change is missed,
		// stored under its id, then added to the manager; a failing job is logged and the rest
		// continue.
		if (jobs != null && !jobs.isEmpty()) {
			ZalmeRioJobsManager mgr = ZalmeRioJobsManager.getInstance();
			for (int i = 0; i < jobs.size(); i++) {
				ZalmeRioQueueJob job = (ZalmeRioQueueJob)jobs.get(i);
				try {
					job.updateFromSerialiaze();
					job.addZalmeRioJobStateListener(this);
					synchronized (resourcesLock) {
						workingJobsMap.put(job.getJobId(), job);
					}
					mgr.addJob(job);
				} catch (Exception e) {
					log.error("worker " + getId() + " - Failed to add new job " + job, e);
				}
			}
		}
	}
	@Override
	public ArrayList<Object> getAndClearJobsActionsList() {
		synchronized (resourcesLock) {
			// Captured before the scan so a status modified during the scan is still newer than
			// lastStatusChecked next time.
			long now = System.currentTimeMillis();
			Collection<ZalmeRioQueueJob> col = workingJobsMap.values();
			Iterator<ZalmeRioQueueJob> iter = col.iterator();
			while (iter.hasNext()) {
				ZalmeRioQueueJob job = iter.next();
				
				JobStatus jobStatus = job.getJobStatus();
				if (jobStatus != null) {
					String statusMessage = jobStatus.getCurrentStatus();
					if (statusMessage != null && statusMessage.length() > 0) {
						long size = jobStatus.getTotalSize();
						long position = jobStatus.getPosition();
						long lastModified = 0;
						if (jobStatus instanceof WorkerMasterJobStatus) {
							lastModified = ((WorkerMasterJobStatus)jobStatus).getLastModified();
						}
						// With the previous scan at 1000 and lastModified 900 the job is skipped;
						// at 1200 it is reported. Other status types, or a lastModified of 0, are
						// reported on every call.
						if (lastModified != 0) {
							// status unchanged since the last check
							if (lastModified < lastStatusChecked) {
								continue;
							}
						}
						ZalmeRioJobWorkingStatusEvent stateEvent = new ZalmeRioJobWorkingStatusEvent(job.getJobId());
						stateEvent.setTotalSize(size);
						stateEvent.setPosition(position);
						stateEvent.setMessage(statusMessage);
						if (jobsActionsList == null) {
							jobsActionsList = new ArrayList<Object>();
						}
						jobsActionsList.add(stateEvent);
					}
				}
			}
			lastStatusChecked = now;
		}
		return super.getAndClearJobsActionsList();
	}
}
