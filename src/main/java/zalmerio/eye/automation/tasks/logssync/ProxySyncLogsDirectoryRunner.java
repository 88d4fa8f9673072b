/*
 * Runs a logs-directory sync through a remote node. It connects to the first usable node among the
 * remote accounts and sends a "create" message, plus an "update" message when the root meta
 * already holds a files map. It then keeps sending process messages and adds each returned batch
 * of file results to the shared result until the remote side reports completion, an error arrives
 * or the run is cancelled. preRun sets up an optional per-host or global throughput limiter that
 * paces reading by sleeping between batches. With multiple readers, several run0 loops run in
 * parallel and share result and threadsReadCount. close releases the connection when run ends.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.logssync.remote.SynLogsDirectoryProcessMessageProducerHandler;
import zalmerio.eye.automation.tasks.logssync.remote.SyncLogsDiretoryMessageProducerHandler;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.StringUtil;

public class ProxySyncLogsDirectoryRunner extends SyncLogsDirectoryRunner {

	/**
	 * Cleared by run when several readers are started.
	 */
	public boolean useThroughputCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.useThroughputCheck", true);
	protected boolean printToConsole = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.printToConsole", false);
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);
	/**
	 * Length of the throughput window handed to DataThroughputLimitation. A request value of 0 or
	 * more overrides it, and a value of 0 or less turns throttling off in preRun.
	 */
	public long throughputTimeCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.throughputTimeCheck", 1000);
	/**
	 * Megabytes from configuration converted to bytes, so 2.5 gives 2621440. 0 disables the
	 * per-host limit.
	 */
	public long throughputDataReadPerHost = (long)(Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.throughputDataReadMBPerHost", 0) * 1024 * 1024);
	/**
	 * Global limit, converted the same way; it is only used when the per-host limit is 0 or less.
	 */
	public long throughputDataRead = (long)(Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.throughputDataReadMB", 0) * 1024 * 1024);
	protected boolean throughputDataReadAutoCalc = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.throughputDataReadAutoCalc", true);
	/**
	 * Divisor in preRun's per-read size calculation; 1 leaves the size unchanged.
	 */
	protected double dataReadAutoCalcCompression = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.dataReadAutoCalcCompression", 1);

	protected RemoteXplgAccount[] remoteAccounts;
	protected ZalmeRioClientCommunication comm = null;
	protected boolean agent = false;
	/**
	 * Count of live readers in multi-reader mode. run sets it to readers + 1 so the calling
	 * thread's own run0 is included, each run0 decrements it in its finally block, and run waits
	 * for it to reach 0.
	 */
	protected AtomicInteger threadsReadCount = new AtomicInteger(0);
	/**
	 * True only while several readers run. It switches run0's completion handling, and a missing
	 * response then ends only the current reader instead of the whole sync.
	 */
	protected boolean useSerialInsert = false;
	protected String host = null;
	/**
	 * Limiter that run0 feeds with read sizes. It may be the manager's instance for a host key,
	 * shared under that key.
	 */
	protected DataThroughputLimitation dataLimitation = null;

	@Override
	public void stop() {
		super.stop();
		try{
			if(comm != null){
				SynclogsDiretoryRequest syncLogsRequest = new SynclogsDiretoryRequest();
				// Tells the remote side to stop. Exceptions are swallowed, so the local stop
				// already done by super.stop() still holds.
				SyncLogsDiretoryMessageProducerHandler handler = new SyncLogsDiretoryMessageProducerHandler();
				handler.setAction("stop");
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Adjusts the request before reading. It drops multi-reader mode when the reader count is 0 or
	 * less, picks the throughput window, caps the per-read size so the pooled connections together
	 * stay under the limit, and gets or creates the limiter.
	 */
	protected void preRun(){
		if(request.isMultiReaders()){
			int maxNumOfCollectionsForSync = request.getNumberOfReaders();
			// -1 means the reader count comes from configuration, which defaults to 10.
			if(maxNumOfCollectionsForSync == -1)
				maxNumOfCollectionsForSync = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.maxNumOfCollectionsForSync", 10);
			if (maxNumOfCollectionsForSync <= 0) 
				request.setMultiReaders(false);
		}
		
		if(request.getThroughputTimeCheck() >= 0)
			throughputTimeCheck = request.getThroughputTimeCheck();
		if(throughputTimeCheck > 0){
			// A local variable that shadows the field; it becomes "Global" when the global limit
			// applies, so all runners share one limiter key.
			String host = getHost();
			long throughputData = 0; 
			int maxConnection = -1;
			// The per-host limit wins over the global one, and each limit reads its own pool size
			// from configuration.
			if(throughputDataReadPerHost > 0){
				throughputData = throughputDataReadPerHost;
				if(throughputDataReadAutoCalc)
					maxConnection = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.pool.connectionPerHost", -1);
			}else if(throughputDataRead > 0){
				throughputData = throughputDataRead;
				host = "Global";
				if(throughputDataReadAutoCalc)
					maxConnection = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.pool.connectionTotal", -1);
			}
			if(maxConnection > 0){
				// Example: a 10 MB limit (10485760 bytes) over 20 connections with compression 1
				// gives 524288 bytes per read. The request's read size is only ever lowered, never
				// raised, and its block size is clipped to the same cap.
				long maxReadData = (long)(throughputData/maxConnection/dataReadAutoCalcCompression);
				if(maxReadData > 0 && request.getDataRead() > maxReadData){
					request.setDataRead(maxReadData);
					if(request.getDataBlocksSize() > maxReadData)
						request.setDataBlocksSize((int)maxReadData);
				}
			}
			
			
			// With a limit and a host key, an existing limiter for that key gets its max size
			// updated; otherwise a new one is registered with the manager.
			if(throughputData > 0 && StringUtil.isNotEmpty(host)){
				DataThroughputLimitationMgr mgr = DataThroughputLimitationMgr.getInstance();
				dataLimitation = mgr.getHostDataThroughputLimitation(host);
				if(dataLimitation != null && throughputData > 0 && throughputData != dataLimitation.getMaxDataSize()){
					dataLimitation.setMaxDataSize(throughputData);
				}
				if(dataLimitation == null && throughputData > 0){
					dataLimitation = new DataThroughputLimitation();
					dataLimitation.setThroughputTimeCheck(throughputTimeCheck);
					dataLimitation.setMaxDataSize(throughputData);
					// Reassigned to the manager's return value, so pacing uses whatever instance
					// the manager holds for that key.
					dataLimitation = mgr.addDataThroughputLimitation(host, dataLimitation);
				}
			}else if (request.getDataRead() > 0){
				dataLimitation = new DataThroughputLimitation();
				dataLimitation.setThroughputTimeCheck(throughputTimeCheck);
				dataLimitation.setMaxDataSize(request.getDataRead());
			}
			
			
		}
	}
	
	@Override
	public void run() {
		// Reset on each run because a previous run may have left it set.
		useSerialInsert = false;
		String syncDirectory = config.getSyncDirectory();
		try{
			long start =  System.currentTimeMillis();
			preRun();
			if(startSyncRemoteDirectory()){
				if(request.isMultiReaders()){
					int maxNumOfCollectionsForSync = request.getNumberOfReaders();
					if(maxNumOfCollectionsForSync == -1)
						maxNumOfCollectionsForSync = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.maxNumOfCollectionsForSync", 10);
					if (maxNumOfCollectionsForSync > 0){ 
						useSerialInsert = true;
						useThroughputCheck = false;
						// The + 1 counts the calling thread's own run0 below, next to the pooled
						// readers.
						threadsReadCount.set(maxNumOfCollectionsForSync + 1);
						for(int i = 0; i < maxNumOfCollectionsForSync; i++){
							Configuration.generalCacheThreadPool.submit(this::run0);
						}
					}
				}
				run0();

				if(useSerialInsert){
					long waitForThreadsSleep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.waitForThreadsSleep", 50);
					long waitForThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.waitForThreads", 3600000);
					long s = System.currentTimeMillis();
					// Waits for every reader to finish. The wait stops early once the result is
					// completed or after waitForThreads ms (default 3600000, one hour); a value of
					// 0 or less means no time cap.
					while(threadsReadCount.get() > 0){
						if(result.isCompleted()){
							break;
						}
						Thread.sleep(waitForThreadsSleep);
						if(waitForThreads > 0 && ((System.currentTimeMillis() - s) > waitForThreads))
							break;
					}
				}
			}
			if(debug && log.isDebugEnabled())
				log.debug("proxy sync completed in "+(System.currentTimeMillis() - start));
		}catch(Throwable e){
			log.error("Failed to sync remote logs directory "+syncDirectory,e);
			result.setError("Failed to sync remote logs directory "+syncDirectory);
		}finally{
			if(debug && log.isDebugEnabled())
				log.debug("proxy sync set completed by finally");
			// Completion is always set here, which also stops any reader still looping in run0,
			// and close then drops the connection.
			result.setCompleted(true);
			close();
		}
	}
	
	/**
	 * One reader loop. Each round reads one batch, adds its byte size to the limiter, and sleeps
	 * for the wait the limiter reports before the next round. It ends on completion, cancel, a
	 * size of -1, or an interrupt during the sleep.
	 */
	protected void run0(){
		try{
			while(!result.isCompleted() && !isCancel()){
				long s = readSyncRemoteDirectory();//result.isCompleted() = true by complete reading
				// -1 comes only from readSyncRemoteDirectory when no response arrived in
				// multi-reader mode, and it ends only this reader.
				if(s == -1)
					return;
				if(dataLimitation != null && s > 0)
					dataLimitation.increaseSize(s);
				if(!result.isCompleted() && dataLimitation != null){
					long timeToWait = dataLimitation.checkForRunning();
					if(timeToWait > 0){
						try{
							Thread.sleep(timeToWait);
						}catch (InterruptedException e) {
							return;
						}					
					}
				}
			}
		}finally{
			// In multi-reader mode the last reader to leave marks the result completed, so run's
			// wait loop is released even if no batch reported completion.
			if(useSerialInsert){
				int count = threadsReadCount.decrementAndGet();
				if(count <= 0 && !result.isCompleted()){
					if(debug && log.isDebugEnabled())
						log.debug("proxy sync set complete result true after all");
					result.setCompleted(true);
				}
					
			}
		}
	}
	
	/**
	 * Connects and sends "create" carrying the config and read settings. It returns true only when
	 * a connection was made and every message sent got no error.
	 */
	protected boolean startSyncRemoteDirectory(){
		SyncLogsDiretoryMessageProducerHandler handler = new SyncLogsDiretoryMessageProducerHandler();
		handler.setAction("create");
		SynclogsDiretoryRequest syncLogsRequest = new SynclogsDiretoryRequest();
		syncLogsRequest.setConfig(config);
		syncLogsRequest.setDataRead(request.getDataRead());
		syncLogsRequest.setMetaBlockSize(request.getMetaBlockSize());
		syncLogsRequest.setChecksumConfig(request.getChecksumConfig());
		syncLogsRequest.setRemoteAccountId(request.getRemoteAccountId());
		syncLogsRequest.setRemoteAccountName(request.getRemoteAccountName());
		syncLogsRequest.setMaxQueueSize(request.getMaxQueueSize());
		syncLogsRequest.setDataBlocksSize(request.getDataBlocksSize());
		syncLogsRequest.setMultiReaders(request.isMultiReaders());
		// When rootMeta already has a files map, it is left out of "create" and sent afterward in
		// a separate "update" message, only if create succeeds.
		boolean doUpdate = rootMeta.getFilesMap() != null;
		if(!doUpdate)
			syncLogsRequest.setRootMeta(rootMeta);
		handler.setSyncLogsRequest(syncLogsRequest);
		
		// Stored in the field because readSyncRemoteDirectory, stop and close all use this
		// connection.
		comm = startCommunication(remoteAccounts);
		if(comm != null){
			try {
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
				long timestamp = handler.getRemoteCacheTimestamp();
				if(handler.hasError()){
					log.error("Failed to startSyncRemoteDirectory due to create message issue "+handler.getError()+" , "+ config.getSyncDirectory(),handler.getCause());
					return false;
				}else{
					if(doUpdate){
						syncLogsRequest = new SynclogsDiretoryRequest();
						handler = new SyncLogsDiretoryMessageProducerHandler();
						handler.setAction("update");
						syncLogsRequest.setRootMeta(rootMeta);
						handler.setSyncLogsRequest(syncLogsRequest);
						executer = comm.createZalmeRioMessageExecuter();
						executer.sendMessage(handler);
						timestamp = handler.getRemoteCacheTimestamp();
						if(handler.hasError()){
							log.error("Failed to startSyncRemoteDirectory due to update message issue "+handler.getError()+" , "+ config.getSyncDirectory(),handler.getCause());
							return false;
						}
					}
					return true;
				}
			} catch (Exception e) {
				log.error("Failed to startSyncRemoteDirectory for directory "+ config.getSyncDirectory(),e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Tries accounts in order and returns the first connection made, or null. Missing or disabled
	 * nodes, and nodes whose health info says they cannot run, are skipped. Errors are logged only
	 * for the last account, but each exception's message, with the cause's message preferred, is
	 * stored as the result error.
	 */
	public ZalmeRioClientCommunication startCommunication(RemoteXplgAccount[] remoteAccounts){
		ZalmeRioClientCommunication comm = null;
		XplgNode node = null;
		if(remoteAccounts != null && remoteAccounts.length > 0){
			for(int i = 0; i < remoteAccounts.length && comm == null; i++){ 
				RemoteXplgAccount remoteAccount = remoteAccounts[i];
				CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
				node = cloudMgr.getNodeById(remoteAccount.getId());
				if(node != null && node.isEnabled()){
					try {
						SystemHealthRepositoryHostInfo host = SystemHealthHelper.getHostInfo(node.getHost(), SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, node.getId(), node.getPort());
						// No health info for the host counts as runnable.
						if(host == null || (host != null && host.canBeRun())){
							comm = node.createZalmeRioPoolClientCommunication(this.isAgent());
							if(comm != null){
								comm.connect();
								if(log.isInfoEnabled())
									log.info(getDiretoryRunnerKey()+" connect to "+node.getName());
							}
						}else{
							if(i == (remoteAccounts.length - 1))
								log.error("Hosts cannot be run for "+getDiretoryRunnerKey()+" with host "+node.getHost()+" , Failed to startSyncRemoteDirectory for directory "+ config.getSyncDirectory());
						}
					} catch (Exception e) {
						if(i == (remoteAccounts.length - 1))
							log.error("Failed to startSyncRemoteDirectory for directory "+ config.getSyncDirectory() ,e);
						String msg = e.getMessage();
						if(e.getCause() != null && e.getCause().getMessage() != null)
							msg = e.getCause().getMessage();
						result.setError(msg);
						comm = null;
					}
				}else if(i == (remoteAccounts.length - 1)){
					// A missing node on the last account is reported as an invalid account and
					// ends the search with null.
					if(node == null){
						log.error("Invalid account "+remoteAccount.getAccountName()+": failed start sync remote directory "+config.getSyncDirectory());
						return null;
					}
				}
			}
		}else{
			log.error("No remote account while startSyncRemoteDirectory for directory "+ config.getSyncDirectory());
		}
		return comm;
	}
	
	/**
	 * Sends one process message and returns the summed size of the file results in the reply. A
	 * handler error or a response flagged complete marks the result completed; a complete response
	 * also records its completed serial id.
	 */
	protected long readSyncRemoteDirectory(){
		SynLogsDirectoryProcessMessageProducerHandler handler = new SynLogsDirectoryProcessMessageProducerHandler();
		SyncLogsRunnerResultResponse response = null;
		long size = 0;
		try {
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError()){
				result.addError(handler.getError());
				if(debug && log.isDebugEnabled())
					log.error("proxy sync completeted by error "+result.getError());
				result.setCompleted(true);
			}else{
				response = handler.getSynLogsResponse();
				if(response != null){
					List<SyncLogsFileResult> list = response.getResultsList();
					if(list != null){
						for(int i = 0; i < list.size(); i++){
							SyncLogsFileResult syncLogsFileResult = list.get(i);
							result.addFileResult(syncLogsFileResult,true);
							size += SyncLogsDirectoryRunnerResult.getResultSize(syncLogsFileResult);
						}
					}
					String err = response.getError();
					if(err != null  && err.length() > 0){
						result.addError(err);
					}
					if(response.isComplete()){
						long completedSerialId = response.getCompletedSerialId(); 
						result.setCompleted(true, completedSerialId);
					}
				}
			}
		}catch(Exception e) {
			log.error("Fail to read sync from remote diretory "+ config.getSyncDirectory() ,e);
		}finally{
			// With no response (a handler error, a null reply or an exception), single-reader mode
			// ends the whole sync. Multi-reader mode instead returns -1 so that only this reader
			// stops.
			if(response == null){
				if(useSerialInsert){
					size = -1;
				}else{
					if(debug && log.isDebugEnabled())
						log.debug("proxy sync completed by not use serial insert");
					result.setCompleted(true);
				}
			}
		}
		return size;
	}
	
	/**
	 * Close errors are ignored so that run's finally block always completes.
	 */
	public void close(){
		if(comm != null)
			try {
				comm.close();
			} catch (Exception e) {
			}
	}
	
	public RemoteXplgAccount[] getRemoteAccounts() {
		return remoteAccounts;
	}

	public void setRemoteAccounts(RemoteXplgAccount[] remoteAccounts) {
		this.remoteAccounts = remoteAccounts;
	}


	public ZalmeRioClientCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioClientCommunication comm) {
		this.comm = comm;
	}

	public boolean isAgent() {
		return agent;
	}

	public void setAgent(boolean agent) {
		this.agent = agent;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
}
