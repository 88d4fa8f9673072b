/*
 * Runs a log-sync task as a queue job by taking the task from the job's details data and calling
 * its doFinal step. The task is held in a field during the run so stop() can stop it. Success
 * returns result type 1, and a throwable returns 2 with a message naming the job and task id.
 * dispose() only drops the reference and does not dispose the task.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioLogSyncTaskJobExecuter extends ZalmeRioQueueJobExecuter{

	public static final String LOG_SYNC_TASK_ATT = "logsyncTask";
	
	
	/**
	 * Held only for the duration of execute(); the finally block clears it, so stop afterwards
	 * does nothing.
	 */
	protected SyncLogsTask runner = null;
	
	public ZalmeRioLogSyncTaskJobExecuter(){
		
	}
	
	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		
		SyncLogsTaskJobWrapper logsyncWrapper = (SyncLogsTaskJobWrapper)getDetailsData(LOG_SYNC_TASK_ATT);
		
		// Without a wrapper or task, nothing runs and the failure response below is returned.
		if (logsyncWrapper != null && logsyncWrapper.getTask() != null){


			try {
				runner = logsyncWrapper.getTask();
				status.addStatus("Executing sync log group  "+getJob().getJobName());
				logsyncWrapper.getTask().doFinal();
				return new ZalmeRioJobTaskResponse(1);
			}catch(Throwable e){
				log.error("Failed to execute log sync group task job "+(getJob() == null?"":getJob().getJobName())+"("+runner.getId()+")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute log sync group  "+(getJob() == null?"":getJob().getJobName())+"("+runner.getId()+")");
			}finally{
				// Releases the task reference after both the success and the failure path.
				dispose();
			}
		}	
	
		return new ZalmeRioJobTaskResponse(2, "No log sync runner was supplied");
	}

	@Override
	public void stop() throws Exception {
		if (runner != null){
			runner.stop();
		}
	}

	@Override
	public void dispose() throws Exception {
		// Unlike the node-runner executer, the task itself is not disposed here; only the
		// reference is dropped.
		if (runner != null){
			runner = null;
		}
		runner = null;
	}

}
