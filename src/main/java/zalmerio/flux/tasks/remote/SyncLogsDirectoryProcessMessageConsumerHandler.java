/*
 * Reads the next batch of results from the session's log-sync runner and returns it as the
 * response data. The runner is found under "syncLogsRunner" and its results are read with a
 * timeout from configuration; network metrics may also be recorded. When the batch is complete,
 * files that are in the root metadata but not in use are appended as extra entries, and the runner
 * is then removed and disposed. Any Throwable also removes and disposes the runner, so later
 * process messages for that session find none.
 */
package zalmerio.flux.tasks.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunnerResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsMetric;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRootDiretoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.util.MetricRecorder;

@Deprecated
public class SyncLogsDirectoryProcessMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
	
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", true);
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = null;
		
		try {
			
			getUser(message);
			runner = getSyncLogsRunner(message);
			if (runner == null) {
				
				log.error("Failed to get sync log runner process in process");
				responseMessage.setError("Failed to get sync log runner process in process");
				return;
			}
			
			SyncLogsDirectoryRunnerResult syncLogsResult = runner.getResult();
			// A runner with no result or no request cannot be read. The error is returned, but the
			// runner stays in the session.
			if (syncLogsResult == null || runner.getRequest() == null) {
				
				log.error("Failed to get sync log runnerresult process in process");
				responseMessage.setError("Failed to get sync log runner result process in process");
				return;
			}
			
			// Both timeouts default to 60000. The serial setting replaces the general one only
			// when serial insert is enabled on the result.
			long timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.readResults.timeout", 60000L);
			if (syncLogsResult.isSerialInsertEnabled()) {
				
				timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.readResults.serial.timeout", 60000L);
			}
			
			long startTime = System.currentTimeMillis();
			// The runner request's getDataRead value is passed together with the timeout. A null
			// response leaves the reply without data and the runner in place.
			SyncLogsRunnerResultResponse syncLogsResponse = syncLogsResult.readResults(runner.getRequest().getDataRead(), timeout, null);
			if (MetricRecorder.isMetricEnabled()) {
				
				SyncLogsMetric metrics = runner.getMetrics();
				if (metrics != null) {
					
					// Every metric from this read is tagged with the message's session id.
					HashMap map = new HashMap<>();
					map.put("message.session.id", message.getSessionId());
					
					// Records how long readResults took, measured from startTime.
					metrics.metricInfo("system.network.write.cpu.time", startTime, System.currentTimeMillis() - startTime, map);
					
					// Sums getResultSize over the batch; for example, results of sizes 100 and 250
					// record 350. With no response or no list, 0 is recorded.
					long bytesWrite = 0;
					if (syncLogsResponse != null) {
						
						List<SyncLogsFileResult> resultsList = syncLogsResponse.getResultsList();
						if (resultsList != null) {
							
							for (SyncLogsFileResult syncLogsFileResult : resultsList) {
								
								bytesWrite = bytesWrite + SyncLogsDirectoryRunnerResult.getResultSize(syncLogsFileResult);
							}
						}
						
					}
					metrics.metricInfo("system.network.bytes.write", startTime, bytesWrite, map);
					
				}
			}
			
			
			
			if (syncLogsResponse != null) {
				
				if (syncLogsResponse.isComplete()) {
					
					// Extra entries are added only when the run was not canceled and the result
					// does not itself add deleted files to its queue.
					if (syncLogsResult.isCanceled() == false && syncLogsResult.isAddDeletedToQueue() == false) {
				
						HashSet<String> set = syncLogsResult.getUsingFiles();
						SyncLogsRootDiretoryMeta meta = runner.getRootMeta();
						// Proxy runners get no extra entries, and a runner with no root metadata
						// gets none either.
						if (meta != null && ((runner instanceof ProxySyncLogsDirectoryRunner) == false)) {
						
							HashMap<String, SyncLogsFileMeta> filesMap = meta.getFilesMap();
							// When the map and the in-use set have the same size, the scan is
							// skipped. For example, a map {a,b,c} with in-use {a,c} produces an
							// entry for b, but {a,b} with in-use {a,x} produces none.
							if (filesMap != null && filesMap.size() != set.size()) {
								
								for (String key : filesMap.keySet()) {
									
									SyncLogsFileMeta m = filesMap.get(key);
									if (m != null && set.contains(key) == false) {
									
										// report files no longer in use as deleted
										SyncLogsFileResult fileResult = new SyncLogsFileResult();
										fileResult.setType(4);
										fileResult.setFileMeta(m);
										syncLogsResponse.addSyncLogsFileResult(fileResult);
										
										if (debug && log.isDebugEnabled()) {
											
											log.debug("Remove meta for file " + key);	
										}
									}	
								}	
							}
						}
					}
					
					// The runner is discarded only after a complete batch. Incomplete batches
					// leave it for the next process message.
					removeSessionObject(message, "syncLogsRunner");
					runner.dispose();
				}
				// Set after any extra entries have been appended, so the reply includes them.
				responseMessage.setData(syncLogsResponse);
			}
			
			if (debug && log.isDebugEnabled()) {
				
				if (syncLogsResponse != null) {
					
					List<SyncLogsFileResult> list = syncLogsResponse.getResultsList();
					log.debug( "SyncLogsDirectoryProcessMessageConsumerHandler " + syncLogsResponse.isComplete() + " , " + syncLogsResponse.getError() + " , " + 
							((list == null)? 0: list.size()) + " , " + syncLogsResult.isCompleted());	
				}
				else {
					
					log.debug( "SyncLogsDirectoryProcessMessageConsumerHandler no response -  , " + syncLogsResult.isCompleted());
				}
			}
		}
		catch (Throwable e) {

			log.error("Failed to sync logs directory process ", e);
			responseMessage.setError("Failed to sync logs process", e);
			
			// Removal runs even when the runner was never obtained, so the session key is cleared
			// in every failure case.
			removeSessionObject(message, "syncLogsRunner");
			if (runner != null) {
				
				runner.dispose();
			}
			
			
		}

	}

	/**
	 * Returns null when nothing is stored under the key; the cast expects a
	 * SyncLogsDirectoryRunner.
	 */
	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message) {

		return ((SyncLogsDirectoryRunner)getSessionObject(message, "syncLogsRunner"));
	}
}
