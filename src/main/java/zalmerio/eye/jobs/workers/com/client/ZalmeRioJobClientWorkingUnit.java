/*
 * Keeps a job worker in step with a master process: it reports local job progress and state
 * changes, and it takes in new jobs and job actions from the reply. sendJobsRequest builds a
 * message carrying the local working unit's timestamp and resources and adds throttled progress
 * events through prepareSendJobsRequest. It then moves the pending changedJobsList and newJobs
 * into the message and sends it through clientComm, retrying if configured. Jobs in the reply are
 * registered in workingJobs and the jobs manager, and actions are applied to tracked jobs.
 * stateChanged queues state events for the next send, and all shared lists and maps are touched
 * under changedLock.
 */
package zalmerio.eye.jobs.workers.com.client;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStateEvent;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStatusEvent;
import zalmerio.eye.jobs.workers.com.client.producers.ZalmeRioJobsWorkingProducerHandler;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioJobClientWorkingUnit extends ZalmeRioJobAbstractClientWorkingUnit implements ZalmeRioJobRunnableFactory, ZalmeRioJobStateListener {

	/**
	 * When true (the default), received jobs whose type is dataStoreCollection keep their own
	 * level. When false, every received job is forced to level jobsLevelCount - 1.
	 */
	protected boolean DATA_STORE_KEEP_JOB_LEVEL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.worker.client.dataStoreKeepLevel", true);
	
	/**
	 * Holds the thread that is applying master job actions while it does so; stateChanged compares
	 * against it so state changes caused by the master are not queued back to it.
	 */
	protected Thread updatingThread = null;
	
	/**
	 * Runs only on the first call (lastSendSystemStatus == -1) or when more than 100 ms have
	 * passed since the last run. For example, with a last run at 1000, a call at 1050 adds nothing
	 * and a call at 1101 adds events. The message gets the system health status directly, but the
	 * per-job events go into changedJobsList, so the caller must hand that list over afterwards.
	 */
	protected void prepareSendJobsRequest( ZalmeRioJobWorkerMessage message )
	{
		long now = System.currentTimeMillis();
		
		if( lastSendSystemStatus == -1 || now - lastSendSystemStatus > 100 )
		{		
			//get the current system health status
			message.setStatus(ZalmeRioSystemHealth.getInstance().getSystemHealthProcessingStatus());
			lastSendSystemStatus = now;
			//get all jobs status...
			//and add the jobs that have changed to the changed list...
			ArrayList<ZalmeRioQueueJob> workingJobsList = new ArrayList<ZalmeRioQueueJob>();
			// Takes a snapshot under the lock so that reading each job's status does not race with
			// stateChanged removing completed jobs from workingJobs.
			synchronized( changedLock )
			{
				workingJobsList.addAll(workingJobs.values());
			}
			ArrayList<ZalmeRioJobWorkingStatusEvent> eventsList = null;
			for( ZalmeRioQueueJob zalmeRioQueueJob : workingJobsList )
			{
				JobStatus jobStatus = zalmeRioQueueJob.getJobStatus();
				if( jobStatus != null )
				{
					String statusMessage = jobStatus.getCurrentStatus();
					// Only jobs with a non-empty status message produce an event; if none do,
					// eventsList stays null and changedJobsList is left untouched.
					if( statusMessage != null && statusMessage.length() > 0 )
					{
						long size = jobStatus.getTotalSize();
						long position = jobStatus.getPosition();
						ZalmeRioJobWorkingStatusEvent stateEvent = new ZalmeRioJobWorkingStatusEvent(zalmeRioQueueJob.getJobId());
						stateEvent.setTotalSize(size);
						stateEvent.setPosition(position);
						stateEvent.setMessage(statusMessage);
						stateEvent.setStatistics(zalmeRioQueueJob.getStatistics());
				        if( eventsList == null )
				        {
				            eventsList = new ArrayList<ZalmeRioJobWorkingStatusEvent>();
				        }
				        eventsList.add(stateEvent);
					}
				}
			}
			
			if( eventsList != null )
			{
		        synchronized( changedLock )
		        {
		            if( changedJobsList == null )
		            {
		                changedJobsList = new ArrayList<ZalmeRioJobWorkingStateEvent>();
		            }
		            changedJobsList.addAll(eventsList);
		        }
			}
		}		
	}	
	
	//send the worker's changes and get the new jobs and job actions back...
	@Override
	public boolean sendJobsRequest() throws Exception {
		ZalmeRioJobsManager jobsMgr = ZalmeRioJobsManager.getInstance();
		
		// Without a registered local working unit and its resources, nothing is sent and false is
		// returned.
		ZalmeRioJobWorkingUnit workerUnit = jobsMgr.getWorker("ZalmeRioLocalWorkingUnit");
		if( workerUnit == null )
		{
			return false;
		}
		
		ZalmeRioWorkingResources resources = workerUnit.getWorkingResources();
		if( resources == null )
		{
			return false;
		}
				
		ZalmeRioJobWorkerMessage message = new ZalmeRioJobWorkerMessage();
		message.setWorkerTimestamp(workerUnit.getWorkerTimestamp());
		message.setWorkingResources(resources);
		                
		// Must run before the handover below so the progress events it queues go out in this same
		// message.
		prepareSendJobsRequest( message );

		// Unlocked pre-check to skip the lock when there is nothing to send; the check is repeated
		// inside the lock. New jobs are handed over whenever they are queued, with or without
		// pending changes.
		if( changedJobsList != null || newJobs != null )
		{
			synchronized( changedLock )
			{
				if( changedJobsList != null )
				{
				    // The list itself moves into the message and the field is reset, so events
				    // queued by stateChanged after this point start a new list for the next send.
				    message.setJobsChangedList(changedJobsList);
				    changedJobsList = null;
				}
				if( newJobs != null )
				{
	                message.setWorkingJobsList(newJobs);
	                newJobs = null;
				}
			}
		}
		
        ZalmeRioJobsWorkingProducerHandler producer = new ZalmeRioJobsWorkingProducerHandler(workerId, message);
        clientComm.sendMessage(producer);
		
        boolean result = false;		
                
        String error = producer.getError();
        if( StringUtil.isNotEmpty(error) )
        {
            // Retry window in milliseconds; the default -1 turns retrying off. With time 5000 and
            // sleep 1000, the same producer and message are resent roughly once a second until the
            // error clears or five seconds pass.
            long time = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.worker.client.retryOnError.time", -1);
            if( time > 0 )
            {
                long sleep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.worker.client.retryOnError.sleep", 1000);
                long now = System.currentTimeMillis();
                while( StringUtil.isNotEmpty(error) && (System.currentTimeMillis() - now) < time )
                {
                    Thread.sleep(sleep);
                    clientComm.sendMessage(producer);
                    error = producer.getError();
                }
            }
        }
       
        if (error != null && error.length() != 0)
        {
           // An error that outlasts the retries marks the unit as not initialized before the
           // exception propagates.
           setInitiliaze(false);
            throw new Exception("Failed to send jobs request with error "
                    + error);
        }
	        
		ZalmeRioJobMasterMessage response = producer.getWorkerResponse();
		if( response != null )
		{	        
	        List list = response.getJobsList(); 
	        if( list != null )
	        {
	        	for( int i = 0; i < list.size(); i++ )
	        	{
	        		ZalmeRioQueueJob job = (ZalmeRioQueueJob)list.get(i);
	        		String jobType =  job.getJobType();
                    // The level is overridden unless keeping levels is enabled and the type is
                    // exactly dataStoreCollection; a null type is always overridden.
                    if( !DATA_STORE_KEEP_JOB_LEVEL || jobType == null || !jobType.equals( "dataStoreCollection" ) )    
                    {
                        job.setJobLevel(jobsLevelCount - 1);
                    }
                    
	        		
        			//set listener...
        			job.addZalmeRioJobStateListener(this);
        			// The job is tracked by id so that actions in later replies and the progress
        			// snapshot in prepareSendJobsRequest can find it.
        			synchronized( changedLock )
        			{
        				workingJobs.put(job.getJobId(), job);
        			}
        			
        			if( job instanceof ZalmeRioQueueGroupJob )
        			{
        				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
        				// For a stand-alone group, each child that is not started, canceled or
        				// ignored is also listened to and tracked under its own id, so actions
        				// addressed to a child are found.
        				if( groupJob.isStandAlone() )
        				{
             				ArrayList jobsList = groupJob.getJobsList();
             				if( jobsList != null )
             				{
                 				for( Object childJob : jobsList )
                				{
                    				ZalmeRioQueueJob queueJob = (ZalmeRioQueueJob)childJob;
                    				if( !queueJob.isJobStarted() && !queueJob.isCanceled() && !queueJob.isIgnored() )
                    				{
                        				queueJob.addZalmeRioJobStateListener(this);
                        				synchronized( changedLock )
                        				{
                    						workingJobs.put(queueJob.getJobId(), queueJob);
                           				}
                 				    }
                				}
             				}
        				}
         			}
        			
        			jobsMgr.addJob(job);
        			
        			// True only if the reply carried at least one new job; a reply with only
        			// actions leaves the result false.
        			result = true;
	        	}
	        }
	        list = response.getJobsActionsList();
	        if( list != null )
	        {
	        	// Set before job.setJobState is called below, so the listener callbacks it
	        	// triggers on this thread are not reported back.
	        	updatingThread = Thread.currentThread();
	        	try {
		        	for( int i = 0; i < list.size(); i++ )
		        	{				
		        		Object obj = list.get(i);
		        		if( obj instanceof ZalmeRioJobWorkingStateEvent )
		        		{
		        			ZalmeRioJobWorkingStateEvent event = (ZalmeRioJobWorkingStateEvent)obj;						
						    // Only cancel, stop, suspend, suspended and resume requests are
						    // applied; any other state in an action is skipped.
						    if( event.getNewState() == ZalmeRioQueueJob.CANCEL_JOB_STATE ||
	    					   event.getNewState() == ZalmeRioQueueJob.STOP_JOB_STATE ||
	    					   event.getNewState() == ZalmeRioQueueJob.SUSPEND_JOB_STATE ||
	    					   event.getNewState() == ZalmeRioQueueJob.SUSPENDED_JOB_STATE ||
	    					   event.getNewState() == ZalmeRioQueueJob.RESUME_JOB_STATE
					        )
	            	        {
						    	ZalmeRioQueueJob job = workingJobs.get(event.getJobId());
			            		if( job != null )
			            		{
			            			
			    					// Actions for jobs that have already completed are dropped.
			    					if( !job.isJobCompleted() )
			    					{		            				
					            		int state = event.getNewState();
					            		// State 7 also removes the job from tracking. The local
					            		// variable is rewritten to 8, and that value is passed to
					            		// setJobState.
					            		if( state == ZalmeRioQueueJob.CANCEL_JOB_STATE )
					            		{
					            			synchronized( changedLock )
					            			{
											    workingJobs.remove(job.getJobId());		            				    
											    state = ZalmeRioQueueJob.STOP_JOB_STATE;
					 					    }
					            		}
	            	        			if( event.getCancelReason() != null )
	            	        			{
	            	        				job.setCancelReason(event.getCancelReason());
	            	        			}
					            		job.setJobState(state);
			    					}
    	        			    }
	            		}
	        		}
		        }
	        	}
	        	finally
	        	{
	        		// Cleared in finally so an exception while applying actions does not leave
	        		// reporting suppressed for this thread.
	        		updatingThread = null;
	        	}
	        }
		}
        else
        {
        	// A null reply marks the unit as not initialized and returns false.
        	setInitiliaze(false);
        }
     
        return result;
	}
	
	//global event handling...
	@Override
	protected void stateChanged( ZalmeRioJobStateEvent event, ZalmeRioQueueJob job )
	{
		synchronized( changedLock )
		{
			// Changes made on the thread applying master actions are not queued; any other
			// thread's change becomes a pending event.
			if( updatingThread == null || updatingThread != Thread.currentThread() )
			{
		        if( changedJobsList == null )
		        {
		            changedJobsList = new ArrayList<ZalmeRioJobWorkingStateEvent>();
		        }
	            //if the job completed with a result, send a status event with the result...   
		        ZalmeRioJobWorkingStateEvent stateEvent = null;
		        // A job that is completed or suspended and has a result is reported as a status
		        // event so the result and current status message travel with it; otherwise a plain
		        // state event is used.
		        if( job.isJobCompletedOrSuspended() && job.getResult() != null )
		        {
		            ZalmeRioJobWorkingStatusEvent e = new ZalmeRioJobWorkingStatusEvent(job.getJobId());
		            JobStatus jobStatus = job.getJobStatus();
		            if( jobStatus != null )
		            {
		                e.setMessage(jobStatus.getCurrentStatus());
		            }
		            e.setOldState(event.getOldState());
		            e.setNewState(event.getNewState());
		           
		            e.setResult(job.getResult());
		            stateEvent = e;
		        }
			    else
			    {
			        stateEvent = new ZalmeRioJobWorkingStateEvent(job.getJobId(), event.getOldState(), event.getNewState());
			    }
			    stateEvent.setStatistics(job.getCurrentStatistics());
			    stateEvent.setCancelReason(job.getCancelReason());
			    changedJobsList.add(stateEvent);
			}
        	// Completed jobs stop being tracked whether or not the event was queued, including
        	// completions caused by master actions.
        	if( job.isJobCompleted() )
        	{
        		workingJobs.remove(job.getJobId());
        	}
		}
	}	
}
