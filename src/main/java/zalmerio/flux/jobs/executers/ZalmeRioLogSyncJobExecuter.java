/*
 * Fetches the runner wrapper from the job details and returns code 2 at once if the wrapper or its
 * runner is missing. Otherwise it runs the runner with this executer's status and returns 1, or 2
 * with a message on any Throwable. The runner is disposed in finally, and stop reaches it only
 * while the field is set.
 */
package zalmerio.flux.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

/**
 * Runs the single node runner stored under LOG_SYNC_RUNNER_ATT by ZalmeRioLogSyncJobBuilder.
 */
public class ZalmeRioLogSyncJobExecuter extends ZalmeRioQueueJobExecuter {
	
	/**
	 * ZalmeRioLogSyncJobBuilder writes the wrapper under the literal "logsyncRunner", so this
	 * value must stay equal to it.
	 */
	public static final String LOG_SYNC_RUNNER_ATT ="logsyncRunner"; 
	protected SyncLogsNodeRunner runner = null;
	

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		SyncLogsNodeRunnerJobWrapper logsyncWrapper = (SyncLogsNodeRunnerJobWrapper)this.getDetailsData(LOG_SYNC_RUNNER_ATT);
		
		if (logsyncWrapper == null || logsyncWrapper.getNodeRunner() == null)
			return new ZalmeRioJobTaskResponse(2, "No log sync runner was supplied");
		
		try {
			// The runner is assigned inside the try so the catch can put its unique key in the log
			// and response messages.
			runner = logsyncWrapper.getNodeRunner();
			status.addStatus("Executing sync log "+this.getJob().getJobName());
			runner.setStatus(this.getStatus());
			runner.execute();
			return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e) {
			log.error("Failed to execute log sync job "+ (getJob() == null?"": getJob().getJobName())+"("+runner.getUniqueKey()+")",  e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute log sync job "+ (getJob() == null?"": getJob().getJobName())+"("+runner.getUniqueKey()+")");
		}finally {
			// Disposing in finally clears the field, so stop after execute returns does nothing.
			dispose();
		}
	}

	@Override
	public void stop() throws Exception {
		if (runner != null)
			runner.stop();
	}	
	
	
	@Override
	public void dispose() throws Exception {
		if (runner != null) {
			runner.dispose();
			runner = null;
		}
		runner = null;
	}	

}
