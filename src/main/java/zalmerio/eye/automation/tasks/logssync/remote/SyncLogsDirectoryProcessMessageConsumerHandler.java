/*
 * Answers progress polls for the runner that the "SyncLogs" handler stored in the session. Each
 * poll reads whatever results are ready within a configured timeout and returns them; partial
 * responses leave the runner in place for the next poll. When a response is complete, a local
 * (non-proxy) run that was neither canceled nor queuing deletions itself also gets a type-4 entry
 * for each stored file meta no longer in use. The runner is then removed from the session and
 * disposed, which also happens after any failure.
 */
package zalmerio.eye.automation.tasks.logssync.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunnerResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRootDiretoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class SyncLogsDirectoryProcessMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", true);

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		SyncLogsDirectoryRunner runner = null;
		try {
			getUser(message);
			runner = getSyncLogsRunner(message);
			if( runner == null ){
				log.error("Failed to get sync log runner process in process" );
				responseMessage.setError("Failed to get sync log runner process in process");
				return;
			}

			SyncLogsDirectoryRunnerResult syncLogsResult = runner.getResult();
			// The result and the request are both needed below, since readResults takes the
			// request's getDataRead value.
			if( syncLogsResult == null || runner == null || runner.getRequest() == null ) {
				log.error("Failed to get sync log runnerresult process in process" );
				responseMessage.setError("Failed to get sync log runner result process in process");
				return;
			}

			long timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.readResults.timeout", 60 * 1000 );
			// The serial timeout replaces the general one only when serial insert is enabled; both
			// default to 60 * 1000.
			if( syncLogsResult.isSerialInsertEnabled() ){
				timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.readResults.serial.timeout", 60 * 1000 );
			}
			SyncLogsRunnerResultResponse syncLogsResponse = syncLogsResult.readResults( runner.getRequest().getDataRead(), timeout, null );
			// A null response sends nothing back and keeps the runner in the session, so the next
			// poll reads again.
			if( syncLogsResponse != null ){
				
				// Only a complete response ends the run; partial ones are returned while the
				// runner stays stored.
				if(syncLogsResponse.isComplete() ){
					
					if( !syncLogsResult.isCanceled() 
							&& !syncLogsResult.isAddDeletedToQueue() ){
					
						HashSet<String> set = syncLogsResult.getUsingFiles();
						SyncLogsRootDiretoryMeta meta = runner.getRootMeta();
						// Proxy runners skip this pass, so their responses get no removal entries
						// from this handler.
						if( meta != null 
								&& !( runner instanceof ProxySyncLogsDirectoryRunner ) 
								){
							HashMap<String,SyncLogsFileMeta> filesMap = meta.getFilesMap();
							// Equal sizes skip the loop; for example 5 metas with 3 of their keys
							// in use adds 2 type-4 results.
							if( filesMap != null &&	filesMap.size() != set.size() ){
								Iterator<String> iter = filesMap.keySet().iterator();							
								for( ; iter.hasNext();){
									String key = iter.next();
									SyncLogsFileMeta m = filesMap.get(key);
									if( m != null ){
										if( !set.contains( key ) ){
											
											// report metas of files no longer in use as removed
											SyncLogsFileResult fileResult = new SyncLogsFileResult();
											fileResult.setType( 4 );
											fileResult.setFileMeta( m );											
											syncLogsResponse.addSyncLogsFileResult( fileResult );
											
											
											if( debug && log.isDebugEnabled() ){
												log.debug("Remove meta for file " + key );
											}
										}
									}
								}
							}						
						}					
						
					}
										
					// Removing before dispose means a later poll finds no runner and gets an error
					// instead of reading a disposed one.
					removeSessionObject( message, "syncLogsRunner" );
					
					runner.dispose();

				}
				
				responseMessage.setData( syncLogsResponse );				
			}
						
			if( debug && log.isDebugEnabled() ){
				if( syncLogsResponse != null ){
					List list = syncLogsResponse.getResultsList();
					log.debug("SyncLogsDirectoryProcessMessageConsumerHandler " + syncLogsResponse.isComplete() + " , " + syncLogsResponse.getError() + " , " + ( list == null ? 0 : list.size() ) + " , " + syncLogsResult.isCompleted() );
				}else{
					log.debug("SyncLogsDirectoryProcessMessageConsumerHandler no response -  , " + syncLogsResult.isCompleted() );					
				}
			}
			

		} catch ( Throwable e) {
			log.error("Failed to sync logs directory process ", e);
			responseMessage.setError("Failed to sync logs process", e );
			removeSessionObject( message, "syncLogsRunner" );
			if( runner != null) {
				runner.dispose();
			}
		}
	}

	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message) {
		return (SyncLogsDirectoryRunner) getSessionObject( message , "syncLogsRunner");
	}

}
