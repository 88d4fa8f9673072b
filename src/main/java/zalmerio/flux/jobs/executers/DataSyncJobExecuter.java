/*
 * Runs one data-sync job built by DataSyncJobBuilder. It reads the DataSyncJobExecuterInfo from
 * the job details, translates the DataSync and its account pair into a SyncLogsNodeRunner node and
 * repository configuration, and executes that runner with this executer's status. It returns
 * response code 1 on success and 2 with a message on any Throwable from the run, and always
 * disposes the runner afterwards. stop forwards to the runner only while execute holds it.
 */
package zalmerio.flux.jobs.executers;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.legacy.DataSyncTranslator;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class DataSyncJobExecuter extends ZalmeRioQueueJobExecuter {
	/**
	 * DataSyncJobBuilder stores the executer info under this same key.
	 */
	public static final String DATA_SYNC_EXECUTER_JOB_INFO = "data-sync-executer-job-info";



	/**
	 * The runner is kept in a field so stop can reach it during execute; dispose clears it.
	 */
	protected SyncLogsNodeRunner runner = null;
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {

		DataSyncJobExecuterInfo executerInfo = (DataSyncJobExecuterInfo) getDetailsData(DATA_SYNC_EXECUTER_JOB_INFO);

		ExecutionType executionType = getJobDetails().getExecutionType();
		DataSync dataSync = executerInfo.dataSync();
		// The path id depends only on the DataSync and the account pair, so repeated jobs for the
		// same pair share the cache directory built below.
		String taskId = dataSync.getPathId(executerInfo.sourceAccountId(), executerInfo.destinationAccountId());
		runner = new SyncLogsNodeRunner();
		SyncLogsNodeConfiguration config = DataSyncTranslator.translateNode(
				dataSync, executerInfo.sourceAccountId(), executerInfo.destinationAccountId());
		// The execution type is taken from the job details and written over the translated node
		// configuration.
		config.setExecutionType(executionType);

		runner.setConfig(config);

		runner.setRepositoryConfig(DataSyncTranslator.translateRepository(dataSync));
		File cacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
		runner.setCacheDirectory(cacheDir);
		// The task id is the job's random id, unlike the cache directory, which is shared per
		// pair.
		runner.setTaskId(executerInfo.jobId());
	
		try {
			status.addStatus("Executing sync log " + getJob().getJobName());
			runner.setTaskName(getJob().getJobName());
			runner.setStatus(this.getStatus());
			
			runner.execute();

			return new ZalmeRioJobTaskResponse(1);
		} catch (Throwable e) {
			String msg = String.format("Failed to execute log sync job %s (%s)",
					(getJob() == null ? "" : getJob().getJobName()), runner.getUniqueKey());
			log.error(msg, e);
			return new ZalmeRioJobTaskResponse(2, msg);
		} finally {
			// Disposing in finally nulls the runner, so a later stop does nothing.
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
		
	}



}
