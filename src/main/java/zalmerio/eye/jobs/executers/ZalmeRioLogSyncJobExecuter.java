/*
 * Runs one log-sync node runner as a queue job. execute() reads a wrapper from the job's details
 * data, keeps its node runner in a field so stop() can reach it during the run, shares this
 * executer's status with the runner and runs it. The outcome is returned as result type 1 on
 * success or 2 with a message on failure. The runner is disposed in every case once execute() has
 * started it, so each executer instance runs at most once.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioLogSyncJobExecuter extends ZalmeRioQueueJobExecuter{

	public static final String LOG_SYNC_RUNNER_ATT = "logsyncRunner";
	
	
	/**
	 * Set only while execute() runs; null before and after, which makes stop a no-op at those
	 * times.
	 */
	protected SyncLogsNodeRunner runner = null;
	
	public ZalmeRioLogSyncJobExecuter(){
		
	}
	
	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		
		SyncLogsNodeRunnerJobWrapper logsyncWrapper = (SyncLogsNodeRunnerJobWrapper)getDetailsData(LOG_SYNC_RUNNER_ATT);
		
		// A missing wrapper or node runner skips the try block and returns the failure response
		// below.
		if (logsyncWrapper != null && logsyncWrapper.getNodeRunner() != null){


			try {
				runner = logsyncWrapper.getNodeRunner();
				status.addStatus("Executing sync log "+getJob().getJobName());
				// Sharing the status object lets the runner's progress show in this job's status.
				runner.setStatus(this.getStatus());
				runner.execute();
				return new ZalmeRioJobTaskResponse(1);
			}catch(Throwable e){
				log.error("Failed to execute log sync job "+(getJob() == null?"":getJob().getJobName())+"("+runner.getUniqueKey()+")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute log sync job "+(getJob() == null?"":getJob().getJobName())+"("+runner.getUniqueKey()+")");
			}finally{
				// Runs after both success and failure, so the runner is always released and the
				// field cleared.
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
		if (runner != null){
			runner.dispose();
			runner = null;
		}
		runner = null;
	}

}
