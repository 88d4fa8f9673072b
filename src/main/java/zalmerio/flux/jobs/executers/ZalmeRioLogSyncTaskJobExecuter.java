/*
 * Runs the group-level job built by ZalmeRioLogSyncMultiJobBuilder. It reads the SyncLogsTask
 * wrapper from the job details, returns code 2 if the wrapper or its task is missing, and
 * otherwise calls the task's doFinal. It returns 1 on success or 2 with a message on any
 * Throwable. dispose only drops the reference and does not dispose the task.
 */
package zalmerio.flux.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioLogSyncTaskJobExecuter extends ZalmeRioQueueJobExecuter {

	/**
	 * ZalmeRioLogSyncMultiJobBuilder stores the wrapper under the literal "logsyncTask", so this
	 * value must stay equal to it.
	 */
	public static final String LOG_SYNC_TASK_ATT = "logsyncTask";
	protected SyncLogsTask runner = null;

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		SyncLogsTaskJobWrapper logsyncWrapper = (SyncLogsTaskJobWrapper) this.getDetailsData(LOG_SYNC_TASK_ATT);

		if (logsyncWrapper == null || logsyncWrapper.getTask() == null)
			return new ZalmeRioJobTaskResponse(2, "No log sync runner was supplied");

		try {
			// The task is held in the field so stop can reach it and the catch can report its id.
			runner = logsyncWrapper.getTask();
			status.addStatus("Executing sync log group  " + this.getJob().getJobName());
			logsyncWrapper.getTask().doFinal();
			return new ZalmeRioJobTaskResponse(1);
		} catch (Throwable e) {
			log.error("Failed to execute log sync group task job " + (getJob() == null ? "" : getJob().getJobName())
					 + "(" + runner.getId() + ")", e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute log sync group  "
					+ (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getId() + ")");
		} finally {
			dispose();
		}
	}

	@Override
	public void stop() throws Exception {
		// stop forwards to the task only while execute holds it; after dispose the field is null
		// and nothing happens.
		if (runner != null)
			runner.stop();
	}

	@Override
	public void dispose() throws Exception {
		if (runner != null) {

			runner = null;
		}
		runner = null;
	}

}
