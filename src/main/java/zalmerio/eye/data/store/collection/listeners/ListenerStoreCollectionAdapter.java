/*
 * Runs collection for a log fed by a listener account and rebuilds that account's listener logs
 * when a "verlogs" flag file is present in the log's data directory. init resolves the listener
 * account from lbmId, and the create* factories use that id. validateData reads the flag's
 * timestamp, then calls reconstructListenerLogs. That method queues consumer reruns and
 * restructure collection jobs, registering itself as listener on each job. It then blocks in
 * waitForListenerLogsReconstruction until stateChanged and releaseListenerJob have emptied
 * restructuringListenerLogs, or the timeout passes. Afterwards verifyHistoryDataSource either
 * moves committed backup files or attaches a history data source to the reader.
 */
package zalmerio.eye.data.store.collection.listeners;

import com.zalmerio.logcollection.collection.CollectionAdapterStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.log.LogDataHandler;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreCollectionJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmCompareResult;
import zalmerio.eye.util.ZalmerioUtil;

public class ListenerStoreCollectionAdapter extends StoreCollectionAdapter implements ZalmeRioJobStateListener {
	protected String listenerAccountInfoId;
	protected ListenerAccountLogInfo listenerAccountLogInfo;

	/**
	 * Last-modified time of the flag file, with -1 meaning none has been seen. validateData never
	 * resets it to -1, so a timestamp kept from an earlier call still triggers reconstruction
	 * after the file is gone. deleteDataVerificationFile compares against it.
	 */
	long listenerLogsDataVerificationFileLastModified = -1;
	/**
	 * Lbm ids of listener logs whose restructure jobs are still pending; releaseListenerJob
	 * removes entries under this object's monitor and the waiter polls its size.
	 */
	protected HashSet<String> restructuringListenerLogs = null;
	protected HashSet<String> reruningDataConsumersListenerLogs = null;
	/**
	 * Maps a queued job id to the listener lbm id it rebuilds, so stateChanged can release the
	 * right entry of restructuringListenerLogs.
	 */
	protected HashMap<String,String> restructuringListenerLogsJobs = null;
	/**
	 * Milliseconds, 300000 by default. It serves both as the flag age after which an idle flag is
	 * deleted and as the limit on waiting for restructure jobs.
	 */
	protected long listenerLogsRestructureTimeout = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("listeners.listenerLogsRestructureTimeout", 300000L);
	
	@Override
	public CollectionAdapterStatus init() {
		// Must precede super.init(): createStoreDataSourceReader and createStoreCollectionWriter
		// read listenerAccountInfoId, which stays null until this runs.
		initListenerAccountInfoId();
		
		return super.init();
	}
	
	@Override
	protected StoreDataSourceReader createStoreDataSourceReader() {
        ListenerAccountInfo listenerAccountInfo = ListenersManager.getInstance().getListenerAccountInfo(listenerAccountInfoId);
        // Only these four listener types get the multi-store reader; any other type, or an unknown
        // account, falls back to ListenerStoreDataSourceReader.
        if (listenerAccountInfo != null && (
    			listenerAccountInfo.getType().equals("httpListener")
    			|| listenerAccountInfo.getType().equals("webappListener")
    			|| listenerAccountInfo.getType().equals("zalmerioListener")
    			|| listenerAccountInfo.getType().equals("sapListener"))
    			){
        	HttpListenerMultiStoreDataSourceReader result = new HttpListenerMultiStoreDataSourceReader();
    		result.setListenerAccountInfoId(listenerAccountInfoId);
			return result;
        }else{
        	ListenerStoreDataSourceReader result = new ListenerStoreDataSourceReader();
    		result.setListenerAccountInfoId(listenerAccountInfoId);
			return result;
        }
	}
	
	protected void initListenerAccountInfoId(){
		ListenersManager listenersManager = ListenersManager.getInstance();
    
		// When lbmId maps to no listener log, both fields keep their previous values.
		ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
		if(listenerAccountLogInfo != null){
			this.listenerAccountLogInfo = listenerAccountLogInfo;
			listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
		}
	}
	
	@Override
	protected StoreCollectionWriter createStoreCollectionWriter() {
		return new ListenerStoreCollectionWriter(listenerAccountInfoId);
	}
	
	@Override
	protected DataSourceResultsParser createDataSourceResultsParser() {
		return new ListenerDataSourceResultsParser();
	}

	@Override
	public boolean validateData() {
		boolean result = true;
		
		File f = getListenerLogsDataVerificationFile();
		if(f != null && f.exists()){
			listenerLogsDataVerificationFileLastModified = f.lastModified();
		}
		
		if(listenerLogsDataVerificationFileLastModified != -1){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			result = reconstructListenerLogs();
		}
		
		// The history check runs only when reconstruction succeeded or was not needed, and when
		// the flag path could be resolved.
		if(result && f != null){
			verifyHistoryDataSource(f.getParentFile());
		}
		
		return result;
	}


	protected void verifyHistoryDataSource(File dir) {
		if(listenerAccountLogInfo == null || listenerAccountLogInfo.getPath() == null){
			return;
		}
		
		// The backup directory sits under the listener log's path, after environment variables are
		// substituted.
		File f = new File(ZalmerioUtil.replaceWithEnvVariables(listenerAccountLogInfo.getPath()) + "/backup");
		if(f.exists()){
			ListenerAccountInfo listenerAccountInfo = ListenersManager.getInstance().getListenerAccountInfo(listenerAccountInfoId);
	        // Unlike createStoreDataSourceReader, "sapListener" is not in this list, so SAP
	        // listeners take the history data store branch below.
	        if (listenerAccountInfo != null && (
	    			listenerAccountInfo.getType().equals("httpListener")
	    			|| listenerAccountInfo.getType().equals("webappListener")
	    			|| listenerAccountInfo.getType().equals("zalmerioListener"))){
	        	File[] files = f.listFiles();
	        	
	        	// Commit time
	        	File commitFile = new File(f, "commit");
	        	long commitTime = -1;
	        	if(commitFile.exists()){
	        		commitTime = commitFile.lastModified();
	        	}
	        	
	        	if(files != null && files.length > 0){
	        		 for(File file: files){
	        			 try {
	        				 String fileName = file.getName();
	        				 
	        				 if(fileName.endsWith(".log")){
	        					 long time = file.lastModified();
	        					 
			        			 // A .log file survives only if it is no newer than the commit
			        			 // file. With commit at 1000 and files at 900 and 1100, the first
			        			 // is moved and the second deleted. Without a commit file,
			        			 // commitTime stays -1 and every .log file is deleted.
			        			 if(commitTime != -1 && time <= commitTime){
			        				 // Time condition is ok, recreate file name to work with history file
			        				 int index = fileName.indexOf("_");
			        				 if(index > 0){
			        					 fileName = fileName.substring(index + 1);
			        				 }

			        				 File targetFile = new File(f.getParentFile(), "BACKUP_" + fileName);
			 
		        					 // Find a target file name that does not exist yet
		        					 String origFileName = targetFile.getName();
		        					 int i = 0;
		        					 // Each retry rebuilds from the original name so suffixes
		        					 // don't stack: "BACKUP_app.log" is followed by
		        					 // "BACKUP_app_0.log", then "BACKUP_app_1.log".
		        					 while(targetFile.exists()){
		        						 fileName = origFileName;
		        						 index = fileName.lastIndexOf(".log");
		        						 if(index == -1){
		        							 break;
		        						 }
		        						 fileName = fileName.substring(0, index) + "_" + i + fileName.substring(index);
		        						 targetFile = new File(f.getParentFile(), fileName);
		        						 i++;
		        					 }
		        					 
			        				 // Copy followed by delete acts as a move. An IOException
			        				 // skips the delete and the loop goes on with the next file.
			        				 FileUtil.copy(file, targetFile, true);
			        				 file.delete();
			        				 
			        			 }else{
			        				 file.delete();
			        			 }
	        				 }
	        			 }catch(IOException e){
	        				 e.printStackTrace();
	        			 }
	        		 }
	        	}
	        }else{
	        	// Create history data store
				try {
					// Points the lbm at the backup directory with a "{0}.log" pattern and hands
					// the resulting collection data source to the reader as its history source.
					// Any failure is only printed.
					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
					String pattern = "{0}.log";
					String zalmerioPattern = "{string}.log";
					LogAdminHelper.updateLogDirectoryAndPattern(lbm, f.getAbsolutePath(), pattern, zalmerioPattern);
					ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(lbmId);
					zalmerioLogDs.setKeepTerminatingChars(false);
					zalmerioLogDs.setUseOnlineDataSource(useOnlineDataSource);
					zalmerioLogDs.setRecollect(isRecollect());
					zalmerioLogDs.init();
					zalmerioLogDs.setCreateDataSourceResults(true);
					reader.setHistoryCollectionDs(zalmerioLogDs);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		
		}
	}


	/**
	 * Returns null when the log has no LogInfo or its data directory is missing; a non-null result
	 * may still name a file that does not exist.
	 */
	protected File getListenerLogsDataVerificationFile(){
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(logInfo != null){
			File logBaseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
			
			if(logBaseDirectory.exists()){
				return new File(logBaseDirectory, "verlogs");
			}
		}
		return null;
	}
	
	protected boolean reconstructListenerLogs(){

		HashMap<String, ListenerLogInfo> listenerLogs = ListenersManager.getInstance().getListenerLogs(listenerAccountInfoId);
		// Starts true only when the flag is older than the timeout. For example, a flag modified
		// 400000 ms ago with the default 300000 gives true. Any non-null compare result below
		// turns it off, so the flag stays.
		boolean checDeleteDataVerification = (System.currentTimeMillis() - listenerLogsDataVerificationFileLastModified) > listenerLogsRestructureTimeout;
		if(listenerLogs != null  && !listenerLogs.isEmpty()){
			LogsManager logsManager = LogsManager.getInstance();
			Iterator<ListenerLogInfo> it = listenerLogs.values().iterator();
			while(it.hasNext()){
				ListenerLogInfo listenerLogInfo = it.next();
				String listenerLogId = listenerLogInfo.getLogId();
				if(listenerLogId != null){
					LbmCompareResult compareResult = null;
					try{
						compareResult = LogDataStoreHelper.verifyRecollectionNeed(listenerLogId);
						if(compareResult != null){
							checDeleteDataVerification = false;
							// A recollection served from the online source is put in neither set.
							// Consumer reruns are considered only when no recollection is needed.
							if(compareResult.isNeedToRecollect()){
								if(!compareResult.isCollectFromOnline()){
									if(restructuringListenerLogs == null){
										restructuringListenerLogs = new HashSet<String>();
									}
									restructuringListenerLogs.add(listenerLogId);
								}
							}else if(compareResult.isNeedToRerunConsumers()){
								if(reruningDataConsumersListenerLogs == null){
									reruningDataConsumersListenerLogs = new HashSet<String>();
								}
								reruningDataConsumersListenerLogs.add(listenerLogId);
							}
						}
					}catch(Exception e){
						// A failure for one log is only logged; the other listener logs are still
						// checked.
						LogInfo logInfo = logsManager.getLogInfo(listenerLogId);
						if(logInfo != null){
							log.error("Failed to verify recollection need of log " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")");
						}else{
							log.error("Failed to verify recollection need of log " + listenerLogId);
						}
					}
				}
			}
			
			if(reruningDataConsumersListenerLogs != null){
				Iterator<String> reruningDataConsumersListenerLogsIt = reruningDataConsumersListenerLogs.iterator();
				while(reruningDataConsumersListenerLogsIt.hasNext()){
					String listenerLogId = reruningDataConsumersListenerLogsIt.next();
					// Consumer reruns are queued before restructure jobs. The rerun set is cleared
					// after this loop; the restructure set is not cleared here.
					rerunDataConsumers(listenerLogId);
				}
				reruningDataConsumersListenerLogs.clear();
			}
			
			if(restructuringListenerLogs != null){
				Iterator<String> restructLogsIt = restructuringListenerLogs.iterator();
				while(restructLogsIt.hasNext()){
					String listenerLogId = restructLogsIt.next();
					LogInfo logInfo = logsManager.getLogInfo(listenerLogId);
					if(logInfo != null){
						recollectLog(logInfo);
					}
				}

				// The outcome of the wait becomes validateData's result, so a timeout or a changed
				// flag makes validation fail.
				return waitForListenerLogsReconstruction();
			}
		}
		// Reached only when the account has no listener logs or no restructure set was ever
		// created.
		if(checDeleteDataVerification){
			// Delete verification flag
			deleteDataVerificationFile();
		}
		return true;
	}


	protected void recollectLog(LogInfo logInfo) {
		
		try {
			ZalmeRioDataStoreCollectionJobBuilder builder = new ZalmeRioDataStoreCollectionJobBuilder();
			builder.setLbmId(logInfo.getLbmId());
			builder.setLogCollectionPolicyId(logInfo.getLogCollectionPolicyId());
			builder.setRunDataConsumers(true);
			builder.setRestructure(true);
			builder.setUserPriority(true);
			builder.setUseUniqueKey(true);
			builder.setForceDataConsumers(true);
			
			// A null job means nothing is queued and nothing is waited on through the job map.
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if(job != null){
				if(restructuringListenerLogsJobs == null){
					restructuringListenerLogsJobs = new HashMap<String,String>();
				}
				// The job is mapped and the listener attached before addJob, so a completion event
				// fired as soon as the job is queued can still find its lbm id.
				restructuringListenerLogsJobs.put(job.getJobId(), logInfo.getLbmId());
				job.addZalmeRioJobStateListener(this);
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
		} catch (Exception e) {
			log.error("Failed to add log data store collection job " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")", e);
		} 
	}

	protected void rerunDataConsumers(String listenerLbmId){

		// Removals apply to listenerLbmId, which the new jobs below also target.
		LogDataStoreHelper.removeLogIndex(listenerLbmId);
		LogDataStoreHelper.removeLogAnalytics(listenerLbmId);
		LogDataStoreHelper.removeLogDataConsumer(listenerLbmId);
		LogDataStoreHelper.removeDataForwardConsumer(listenerLbmId);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		// The cast holds because createStoreCollectionWriter always builds a
		// ListenerStoreCollectionWriter. Without a data handler, the data above is removed but no
		// jobs are queued.
		ListenerStoreCollectionWriter listenerWriter = (ListenerStoreCollectionWriter)getWriter();
		LogDataHandler logDataHandler = listenerWriter.getLogDataHandler();
		if(logDataHandler != null){
			DefaultIndexingHelper.addIndexingJob(listenerLbmId, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), -1L);
			DashboardAdminHelper.addDashboardJob(listenerLbmId, LogDataHandler.COMPUTATION_QUERY, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), -1L);
			DataConsumerHelper.addDataConsumerJob(null, listenerLbmId, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), -1L);
		}

	}

	/**
	 * wait releases this monitor so releaseListenerJob, also synchronized, can remove entries and
	 * notifyAll. The elapsed time is checked before each wait, so one full-length wait is followed
	 * by the audit and a false result.
	 */
	synchronized protected boolean waitForListenerLogsReconstruction(){
		
		long start = System.currentTimeMillis();
		while(restructuringListenerLogs != null && restructuringListenerLogs.size() > 0){
			if((System.currentTimeMillis() - start) > listenerLogsRestructureTimeout){
				AuditManager.getInstance().write(
						new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, 
								SystemUserConext.getSystemUserContext(), 
								"CHANGE", 
								"Listeners", 
								"LISTENERS", 
								"Reconstruction of listener logs of " + getLbmId() + " exceeds timeout (" +  listenerLogsRestructureTimeout + ")"));
				
				return false;
			}
			
			try {
				wait(listenerLogsRestructureTimeout);
			} catch (InterruptedException e) {
				log.error("Wait interrupted for listener log " + lbmId);
			}
			
		}

		// Even after all jobs finish, the result is false if the flag could not be deleted or
		// changed meanwhile.
		return deleteDataVerificationFile();
	}

	protected boolean deleteDataVerificationFile(){
		File f = getListenerLogsDataVerificationFile();
		// Deletes only when the timestamp still equals the one read in validateData. A flag
		// rewritten during reconstruction therefore survives for the next validation.
		if(f != null && f.lastModified() == listenerLogsDataVerificationFileLastModified){
			try {
				FileUtil.deleteFile(f);
				return true;
			} catch (IOException e) {
				log.error("Failed to delete data verification indication file " + f, e);
			}
		}
		return false;
	}

	
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		
		// Only completed jobs count. Removing the mapping means each job releases its log at most
		// once, and events from unmapped jobs are ignored.
		if(job.isJobCompleted() && restructuringListenerLogsJobs != null){
			String jobId = job.getJobId();
			String listenerLbmId = restructuringListenerLogsJobs.remove(jobId);
			if(listenerLbmId != null){
				releaseListenerJob(listenerLbmId);
			}
		}
		
	}

	protected synchronized void releaseListenerJob(String listenerLbmId){
		if(restructuringListenerLogs != null){
			restructuringListenerLogs.remove(listenerLbmId);
			notifyAll();
		}
	}
}
