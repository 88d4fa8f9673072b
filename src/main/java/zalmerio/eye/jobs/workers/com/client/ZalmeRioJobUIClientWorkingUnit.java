/*
 * Keeps a UI in step with a master process: it sends the UI's queued job changes and new jobs, and
 * applies the actions and status updates that come back to jobs it tracks. sendJobsRequest sends
 * copies of the pending lists and removes the sent items only after the send succeeds, so a failed
 * send leaves them for the next call. The reply's new-job list is not read; only its actions list
 * is applied. addNewJob tracks a job and listens to it only while the unit is initialized, and
 * stateChanged queues events under changedLock as the worker-side unit does.
 */
package zalmerio.eye.jobs.workers.com.client;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.workers.WorkerMasterJobStatus;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStateEvent;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStatusEvent;
import zalmerio.eye.jobs.workers.com.client.producers.ZalmeRioJobsWorkingProducerHandler;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;

public class ZalmeRioJobUIClientWorkingUnit extends ZalmeRioJobAbstractClientWorkingUnit implements ZalmeRioJobRunnableFactory, ZalmeRioJobStateListener {

	/**
	 * Holds the thread applying master actions so that stateChanged skips the changes that thread
	 * causes.
	 */
	protected Thread updatingThread = null;
	
	protected void prepareSendJobsRequest( )
	{
		//does nothing...
	}	
	
	@Override
	protected boolean isUI()
	{
	    return true;
	}

	//send the UI's job changes and apply the job actions that come back...
	@Override
	public boolean sendJobsRequest() throws Exception {
		ZalmeRioJobsManager jobsMgr = ZalmeRioJobsManager.getInstance();
		
		ZalmeRioJobWorkingUnit workerUnit = jobsMgr.getWorker("ZalmeRioLocalWorkingUnit");
		if( workerUnit == null )
		{
			return false;
		}
		
		ZalmeRioJobWorkerMessage message = new ZalmeRioJobWorkerMessage();
		message.setWorkerTimestamp(workerUnit.getWorkerTimestamp());

		// Record how many items were copied, so that after a successful send only that leading
		// part is removed and items queued meanwhile by stateChanged are kept.
		int sentChanged = 0;
		int sentNew = 0;
		//now, synch with the worker changes...
		if( changedJobsList != null || newJobs != null )
		{
			synchronized( changedLock )
			{
				if( changedJobsList != null )
				{
				    // Copies are sent, so the pending lists stay in place until the send is known
				    // to have succeeded.
				    message.setJobsChangedList(new ArrayList(changedJobsList));
				    sentChanged = changedJobsList.size();
				}
				if( newJobs != null )
				{
	                message.setWorkingJobsList(new ArrayList(newJobs));
	                sentNew = newJobs.size();
				}
			}
		}
		
        ZalmeRioJobsWorkingProducerHandler producer = new ZalmeRioJobsWorkingProducerHandler(workerId, message);
        clientComm.sendMessage(producer);
		
        boolean result = false;		
                
        String error = producer.getError();
        // There is no retry here; any error marks the unit as not initialized and throws, wrapping
        // the producer's cause when there is one.
        if( error != null && error.length() != 0)
        {
        	setInitiliaze(false);

            Exception excep = null;
            if( producer.getCause() != null )
            {
                excep = new Exception("Failed to send jobs request with error "+ error ,producer.getCause());
            }
            else
            {
                excep = new Exception("Failed to send jobs request with error "+ error);
            }
        	
            throw excep;
        }
	        
        // Only after a successful send are the sent changes and jobs dropped from the pending lists.
        synchronized( changedLock )
        {
            // Removes the first sentChanged items. For example, if three were sent and two more
            // were queued during the send, the size is five, the first three are cleared and two
            // remain. An emptied list is reset to null so the pre-check in the next call can skip
            // the lock.
            if( changedJobsList != null && changedJobsList.size() >= sentChanged )
            {
                changedJobsList.subList(0, sentChanged).clear();
                if( changedJobsList.isEmpty() )
                {
                    changedJobsList = null;
                }
            }
            if( newJobs != null && newJobs.size() >= sentNew )
            {
                newJobs.subList(0, sentNew).clear();
                if( newJobs.isEmpty() )
                {
                    newJobs = null;
                }
            }
        }

		ZalmeRioJobMasterMessage response = producer.getWorkerResponse();
		if( response != null )
		{	        
	        List list = response.getJobsActionsList();
	        if( list != null )
	        {
	        	updatingThread = Thread.currentThread();
	        	try {	        	
		        	for( int i = 0; i < list.size(); i++ )
		        	{				
		        		Object obj = list.get(i);
		        		if( obj instanceof ZalmeRioJobWorkingStateEvent )
		        		{
		        			ZalmeRioJobWorkingStateEvent event = (ZalmeRioJobWorkingStateEvent)obj;						
					    	// Actions for ids that are not tracked, or for jobs already completed,
					    	// are ignored.
					    	ZalmeRioQueueJob job = workingJobs.get(event.getJobId());
		            		if( job != null )
		            		{
		            			if( !job.isJobCompleted() )
		            			{
		            				// Status events update progress and may carry a result.
		            				// Progress is applied even when the state itself is unchanged.
		            				if( event instanceof ZalmeRioJobWorkingStatusEvent )
		            				{
		            					ZalmeRioJobWorkingStatusEvent statusEvent = (ZalmeRioJobWorkingStatusEvent)event;
		            					if( statusEvent.getMessage() != null )
		            					{
			            					JobStatus status = job.getJobStatus();
			            					WorkerMasterJobStatus masterStatus = null;
			            					if( status instanceof WorkerMasterJobStatus )
			            					{
			            						masterStatus = (WorkerMasterJobStatus)status;
			            					}
			            					else
			            					{
			            						// The job's own status is wrapped once and reused on
			            						// later updates, so the original can be restored
			            						// when the job completes.
			            						masterStatus = new WorkerMasterJobStatus(status);
			            						job.setJobStatus(masterStatus);
			            					}
			            					masterStatus.setCurrentStatus(statusEvent.getMessage());
			            					masterStatus.setTotalSize(statusEvent.getTotalSize());
			            					masterStatus.setPosition(statusEvent.getPosition());
		            					}
		            					if( statusEvent.getResult() != null  )
		            					{
		            						job.setResult(statusEvent.getResult());
		            					}
		            				}            			            				
				            		int state = event.getNewState();
			            	        int oldState = job.getJobState();
			            			if( oldState != state && state != 0 )
			            			{
			            				//ignore unchanged states and state 0
				            			if( event.getCancelReason() != null )
				            			{
				            				job.setCancelReason(event.getCancelReason());
				            			}
				            			// Set while updatingThread marks this thread, so the
				            			// resulting stateChanged callback is not queued back to
				            			// the master.
				            			job.setJobState(event.getNewState());
    				            		// On completion the original status object replaces the
    				            		// wrapper installed for master progress.
    				            		if( job.isJobCompleted() )
    				            		{
    				            			JobStatus status = job.getJobStatus();
    				            			if( status instanceof WorkerMasterJobStatus )
    				            			{
    				            				WorkerMasterJobStatus masterStatus = (WorkerMasterJobStatus)status;
    				            				job.setJobStatus(masterStatus.getOrigJobStatus());
    				            			}
    				            		}
			            			}
		    				}
		            		}
		        		}
			        }
	        	}
	        	finally
	        	{
	        		updatingThread = null;
	        	}	
	        }
		}
        else
        {
        	setInitiliaze(false);
        }
     
        // Always false: success or failure shows only through the exception.
        return result;
	}
	
	//global event handling...
	@Override
	protected void stateChanged( ZalmeRioJobStateEvent event, ZalmeRioQueueJob job )
	{
	    
		synchronized( changedLock )
		{
		    if( updatingThread == null || updatingThread != Thread.currentThread() )
		    {
		        if( changedJobsList == null )
		        {
		            changedJobsList = new ArrayList<ZalmeRioJobWorkingStateEvent>();
		        }
			    // Always a plain state event; unlike the worker-side unit, no result is attached.
			    ZalmeRioJobWorkingStateEvent stateEvent = new ZalmeRioJobWorkingStateEvent(job.getJobId(), event.getOldState(), event.getNewState());
			    stateEvent.setStatistics(job.getCurrentStatistics());
			    stateEvent.setCancelReason(job.getCancelReason());
			    changedJobsList.add(stateEvent);
			}
        	if( job.isJobCompleted() )
        	{
        		workingJobs.remove(job.getJobId());
        	}
		}
	}
	
    @Override
    public void addNewJob(ZalmeRioQueueJob job)
    {
        // A job arriving while the unit is not initialized is stopped with a reschedule reason and
        // is neither tracked nor passed on.
        if( !isInitiliaze() )
        {
            job.stopJob(ZalmeRioQueueJob.Reason.RESCHED_JOB);
            return;
        }
        // The listener and tracking entry are set up before the superclass receives the job, so
        // state changes from then on are reported.
        job.addZalmeRioJobStateListener(this);
        synchronized( changedLock )
        {
        	workingJobs.put(job.getJobId(), job);
        }    
        super.addNewJob(job);
    }
}
