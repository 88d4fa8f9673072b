/*
 * Runs jobs like its parent worker but reads from the unit's store input queue when one is set.
 * Before execution it hands a store-collection executer the unit, the job's status at pickup and
 * this worker's job level. Unlike the parent, it records no execute time or execution information.
 * Its cleanup sets the finish or cancel state and restores the original status only for group
 * jobs; other jobs are just unregistered and the worker is marked waiting again.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreCollectionJobExecuter;
import zalmerio.eye.system.health.SystemHealthHelper;

public class StoreCollectionJobExecutersRunnable extends
		ZalmeRioJobExecutersRunnable {

	public StoreCollectionJobExecutersRunnable(ZalmeRioJobExecutersUnit unit) {
		super(unit);

	}
	
	/**
	 * Falls back to the unit's general input queue when no store queue is set; the workers-queue
	 * choice of the parent is not consulted here.
	 */
	protected ZalmeRioJobsQueue getInputQueue()
	{
		ZalmeRioJobsQueue queue = unit.getStoreInputQueue();
		if(queue == null)
			queue = unit.getInputQueue();
		
		return queue;
	}
	
	protected void executeJob(ZalmeRioQueueJob job) 
	{
		// Captured before the executer can replace the job's status, so cleanup can restore it for
		// group jobs.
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
				start = end;
				
				JobStatus status = executer.getStatus();
				if(status != null)
				{
					job.setJobStatus(status);				
				}
				
				job.setJobState(ZalmeRioQueueJob.STARTED_JOB_STATE);
				
				if(isJobAllowToExecute(job))
				{
					// The executer receives the status the job had when picked up, not the one
					// just set from the executer.
					if(executer instanceof ZalmeRioDataStoreCollectionJobExecuter)
					{
						ZalmeRioDataStoreCollectionJobExecuter zalmeRioDataStoreCollectionJobExecuter = (ZalmeRioDataStoreCollectionJobExecuter)executer;
						zalmeRioDataStoreCollectionJobExecuter.setJobExecutersUnit(unit);
						zalmeRioDataStoreCollectionJobExecuter.setOrigStatus(origStatus);
						zalmeRioDataStoreCollectionJobExecuter.setJobLevel(getJobLevel());
					}
					
					ZalmeRioJobTaskResponse res = executer.execute();					
					// A result type of 2 sets the cancel state and returns. For a group job the
					// finally block then sets the state again, to finish or cancel depending on
					// isStopped.
					if(res.getResultType() == 2)
					{
						job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
						return;
					}
				}
			}
			
			
		}catch(Throwable e)
		{
			log.error("Failed to execute job "+job,e);
		}finally
		{					
			// Only group jobs get a final state, a health update and their original status back.
			if(job instanceof ZalmeRioQueueGroupJob)
			{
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
			}else
			{
				job.removeZalmeRioJobStateListener(this);
				unit.updateWaitingThread(this, job, getJobLevel());
			}
			
			
		}
	}
}
