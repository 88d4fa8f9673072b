/*
 * Polls a unit's queue and runs each job through an executer the job creates. For each job it
 * registers as the job's state listener, moves the job through init, started and then finish or
 * cancel, times init and execute into the job's statistics, and records the outcome in the job's
 * execution information. Stop, suspend and resume events reach the executer held in the executer
 * field, which is set while a job runs and cleared afterwards. The unit is told when this worker
 * starts a job and when it is waiting again.
 */
package zalmerio.eye.jobs.workers;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.system.health.SystemHealthHelper;

public class ZalmeRioJobExecutersRunnable implements ZalmeRioThreadsUtilzationRunnable,ZalmeRioJobStateListener
{
	protected Logger log = Logger.getLogger(getClass());
	
	protected ZalmeRioJobExecutersUnit unit = null;
	protected ZalmeRioQueueJobExecuter executer = null;
	protected int jobLevel = 0;
	
	/**
	 * Loop flag cleared by dispose; the loop checks it only between polls.
	 */
	protected boolean run = true;
	
	public ZalmeRioJobExecutersRunnable(ZalmeRioJobExecutersUnit unit)
	{
		this.unit = unit;
	}
	
	/**
	 * Uses the unit's working queue when the unit is set to use workers' queue, otherwise its
	 * input queue.
	 */
	protected ZalmeRioJobsQueue getInputQueue()
	{
		if(unit.isUseWorkersQueue())
			return unit.getWorkingQueue();
		
		return unit.getInputQueue();
	}
	
	public void run() 
	{		
		if(unit == null)
			return;
		
		// One request is reused for every poll, carrying the job level and unit id read here;
		// changing jobLevel later does not update it.
		ZalmeRioJobsQueueRequest queueRequest = new ZalmeRioJobsQueueRequest();
		queueRequest.setJobLevel(getJobLevel());
		queueRequest.setWorkerId(unit.getId());
		
		ZalmeRioJobsQueue input = getInputQueue();
		ZalmeRioQueueJob job = null;
		
		unit.initWaitingThread(this,getJobLevel());
		// Ends when the queue is null or closed or run is cleared. An interrupt while waiting ends
		// the thread at once; other errors are logged and polling continues, and a null job just
		// polls again.
		while(input != null && !input.isClosed() && isRun())
		{
			job = null;
			try
			{
				job = input.nextJob(queueRequest);
			}catch(InterruptedException e)
			{
				return;
			}catch(Exception e)
			{
				log.error("Failed to get next working input job",e);
			}
			
			if(job != null)
			{
				executeJob(job);
			}
		}
	}
	
	protected boolean isJobAllowToExecute(ZalmeRioQueueJob job)
	{
		return (!job.isStopped() && !job.isJobCompleted());
	}
	
	protected void executeJob(ZalmeRioQueueJob job) 
	{
		// Saved so the job's status can be restored after the executer may overwrite it.
		JobStatus origStatus = job.getJobStatus();		
		try
		{			
			if(log.isDebugEnabled())
			{
				log.debug("start execute job "+job);
			}
			
			unit.updateWorkingThread(this, job, getJobLevel());			
			executer  = job.createZalmeRioQueueJobExecuter();
			
			if(executer != null && isJobAllowToExecute(job))
			{
				job.addZalmeRioJobStateListener(this);
				
				ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
				req.setJob(job);
				ZalmeRioJobStatistics statistics = job.getStatistics();
				long start = System.currentTimeMillis();
				if(statistics != null)
					statistics.setStartTime(start);
				job.setJobState(ZalmeRioQueueJob.INIT_JOB_STATE);
				
				// The job can be stopped between the first check and here; returning still runs
				// the finally block.
				if(!isJobAllowToExecute(job))
					return;
				
				executer.initTask(req);
				
				long end = System.currentTimeMillis();
				long initTime = end - start;
				if(statistics != null)
					statistics.setInitTime(initTime);
				// Execute time is measured from the end of init, not from the job's start.
				start = end;
				
				JobStatus status = executer.getStatus();
				if(status != null)
				{
					job.setJobStatus(status);				
				}
				
				job.setJobState(ZalmeRioQueueJob.STARTED_JOB_STATE);
				
				if(isJobAllowToExecute(job))
				{	
					ZalmeRioJobTaskResponse res = executer.execute();
					end = System.currentTimeMillis();
					long executeTime = end - start;
					if(statistics != null)
						statistics.setExecuteTime(executeTime);
					
					ZalmeRioJobExecutionInformation executionInformation =  job.getExecutinInformation();
					if(executionInformation != null)
					{
						if(res != null)
						{
							// A result type of 2 records a failure, keeping any previous reason
							// when the message is null, and returns. The finally block still sets
							// the finish state unless the job was stopped.
							if(res.getResultType() == 2)
							{
								executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
								if(res.getMessage() != null)
									executionInformation.setFailureReason(res.getMessage());
								
								return;
							}	
						}
						
						// Any other or null result sets result type 2 and clears the failure
						// reason.
						executionInformation.setResultType(2);
						executionInformation.setFailureReason(null);
					}					
				}
			}
			
			
		}catch(Throwable e)
		{
			// Any Throwable, Errors included, is logged and recorded as a failure without being
			// rethrown, so the worker keeps polling.
			log.error("Failed to execute job "+job,e);
			
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			if(executionInformation != null)
			{
				executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
				if(e.getMessage() != null)
					executionInformation.setFailureReason(e.getMessage());				
			}
			
		}finally
		{					
			// The listener is removed before the final state change, so that change cannot call
			// back into this worker. Clearing the executer last keeps later stop events from
			// reaching a finished executer.
			job.removeZalmeRioJobStateListener(this);
			unit.updateWaitingThread(this, job, getJobLevel());
			if(job.isStopped())
			{
				job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
			}else
			{
				job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
				SystemHealthHelper.updateJobInfo(job);
			}
			job.setJobStatus(origStatus);
			executer = null;
		}
	}

	public ZalmeRioQueueJobExecuter getExecuter() {
		return executer;
	}

	public void setExecuter(ZalmeRioQueueJobExecuter executer) {
		this.executer = executer;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	/**
	 * Only stop, suspend and resume states act; others are ignored. The executer is read once into
	 * a local variable because cleanup on the worker thread may clear the field concurrently.
	 */
	public void stateChanged(ZalmeRioJobStateEvent event) {
		
		int newState = event.getNewState();
		if(newState == ZalmeRioQueueJob.STOP_JOB_STATE)
		{
			ZalmeRioQueueJobExecuter executer = getExecuter();
			if(executer != null)
			{
				try
				{
					executer.stop();	
				}catch(Exception e)
				{
					log.error("Failed to stop executer ",e);
				}				
			}
		}else if(newState == ZalmeRioQueueJob.SUSPEND_JOB_STATE)
		{
			ZalmeRioQueueJobExecuter executer = getExecuter();
			if(executer != null)
			{
				try
				{
					executer.suspend();	
				}catch(Exception e)
				{
					log.error("Failed to stop executer ",e);
				}				
			}
			
		}else if(newState == ZalmeRioQueueJob.RESUME_JOB_STATE)
		{
			ZalmeRioQueueJobExecuter executer = getExecuter();
			if(executer != null)
			{
				try
				{
					executer.resume();	
				}catch(Exception e)
				{
					log.error("Failed to resume executer ",e);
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

	/**
	 * Only clears the flag; a worker blocked in nextJob or running a job continues until that
	 * returns.
	 */
	public void dispose() {
		setRun(false);
		
	}
}
