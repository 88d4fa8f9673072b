/*
 * Runs a scheduled log synchronization. It loads a configuration file, builds one node runner per
 * configured node, and runs the runners either as one queued job or on a local thread pool.
 * execute checks disabled state, license and registration, then calls
 * executeScanFromConfigurationFile. That method prepares the repository directory, reads marker
 * files from the task cache directory, spreads up to ten proxy accounts across the nodes and
 * initializes each runner. After a thread-pool run, doFinal collects the runners' checksum errors
 * into one system alert. The fields nodeRunners, config and threadsUtilization hold the latest
 * run's state, so doFinal and stop depend on a scan having been prepared first.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioLogSyncMultiJobBuilder;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class SyncLogsTask extends XpoTask implements ZalmeRioSystemProcess {

	/**
	 * Returned by getType and compared against by the task filter to pick out log sync tasks.
	 */
	public static final String TYPE_SYNC_LOGS = "syncLogs";
	public static final String ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH = "synLogsConfigurationFilePath";
	public static final String ATT_CREATE_CONFIGURATION = "createConfiguration";
	/**
	 * File names checked in the task cache directory; a file's presence turns on the matching mode
	 * for the next run, and it is deleted after a successful hand-off.
	 */
	public static final String FULL_SCAN_FILE_NAME = "fullscan";
	public static final String RECREATE_DATA_FILE_NAME = "recreateData";
	public static final String CHECKSUM_UPDATE_FILE_NAME = "checksumUpdate";
	
	protected String syncLogsConfigurationFilePath = "";
	/**
	 * One runner per node configuration, rebuilt on every scan and read later by doFinal and by
	 * whoever calls getNodeRunners.
	 */
	protected SyncLogsNodeRunner[] nodeRunners = null;
	protected SyncLogsConfiguration config = null;
	/**
	 * Set by addProcessInfo; removeProcessInfo does nothing while it is null.
	 */
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	/**
	 * Assigned only on the thread-pool path; stop uses it, so in job mode stop has nothing to stop
	 * unless an earlier thread run left it set.
	 */
	protected ThreadsUtilization threadsUtilization = null;
	//maximum number of checksum errors listed in the alert message
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);
	
	//run the node runners as a job instead of local threads
	protected boolean runAsJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.runAsJob", true);
	
	/**
	 * Built from the task's XML element in setConfiguration, attached to the loaded sync
	 * configuration as its parent, and checked per node for the scan-logs switch.
	 */
	protected LogsRespositoryScanConfiguration logsRepositoryScanConfig = null;
	
	/**
	 * These three flags are overwritten from the marker files on every scan, so values set through
	 * the setters before execute do not survive it.
	 */
	protected boolean recreateData = false;
	protected boolean doFullScan = false;
	protected boolean checksumUpdate = false;//Checksum-based update functionality

	/**
	 * Guards run in order: disabled, license, then registration. The finally block runs on every
	 * exit, including the early returns, and a failure while unregistering is only logged.
	 */
	@Override
	public void execute() {
		try {
			if (this.isDisabled()) return;
			if (!this.shouldBeExecutedByLicense()) return;
			// Registration failure still lets the task run when the property
			// tasks.logssync.doRegister is false; register is called in either case because it
			// comes first in the expression.
			boolean canRun = this.register() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.doRegister", true);
			if (!canRun) {
				log.error("Cannot execute task " + this.getName() + "(" + this.getId() + ")");
				return;
			}
			executeScanFromConfigurationFile();
		} catch (Throwable e) {
			log.error("Failed to execute task " + this.getName(), e);
		} finally {
			try {
				this.unRegister();
			} catch (Throwable t) {
				log.error("Failed to unregister task " + this.getName() + " (" + this.getId() + ")", t);
			}
		}
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		this.setSyncLogsConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, ""));
		this.logsRepositoryScanConfig = LogsRespositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
	}

	/**
	 * Writes back the configuration file path and, when present, the repository scan settings as a
	 * child element, mirroring what setConfiguration reads.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(this.getSyncLogsConfigurationFilePath() != null){			
			elem.setAttribute(ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, this.getSyncLogsConfigurationFilePath());
		}
		if(this.logsRepositoryScanConfig != null){
			Element e = this.logsRepositoryScanConfig.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		return elem;
	}
	
	
	/**
	 * Returns null only when the path is null; otherwise it always builds and loads a
	 * configuration, whatever load does with the file.
	 */
	public SyncLogsConfiguration loadSyncLogsConfiguration(){
		SyncLogsConfiguration config = null;
		
		String file = this.getSyncLogsConfigurationFilePath();
		if(file != null){
			// Environment variable references in the stored path are expanded before loading, so
			// the stored path itself keeps the references.
			file = ZalmerioUtil.replaceWithEnvVariables(file);
			config = new SyncLogsConfiguration();
			config.load(file);
			// Links the task-level repository scan settings into the loaded configuration so node
			// settings can refer to them.
			config.setParentLogsRepositoryScanConfig(this.logsRepositoryScanConfig);
		}

		return config;
	}
	
	/**
	 * The steps are ordered: the configuration is stored in the field before anything else because
	 * doFinal and createThreadsUtilization read it. Marker flags are read before runners are built
	 * because each runner copies them.
	 */
	protected void executeScanFromConfigurationFile(){
		SyncLogsConfiguration config = loadSyncLogsConfiguration();
	
		if(config != null){
			this.config = config;	
			
			//verify the repository directory from the configuration exists
			if(config.getRepositoryConfig() != null){
				String repositoryDirectory = config.getRepositoryConfig().getRepositoryDiretory();
				if(repositoryDirectory != null){
					File rootDirectory = new File(repositoryDirectory).getAbsoluteFile();
					if(!rootDirectory.exists()){
						// A missing repository directory is created only when
						// tasks.logssync.createDirectory is true, which is the default; otherwise
						// the scan continues without it.
						boolean createDirectory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.createDirectory", true);
						if(createDirectory){
							boolean res = rootDirectory.mkdirs();
							if(!res){
								// The new Exception is passed only so the log entry carries a
								// stack trace of where creation failed.
								log.error("Unable to create repository directory " + rootDirectory, new Exception());
							}
						}
					}				
				}
			}
			
			//marker files in the task cache directory request a full scan, data recreation or checksum update
			File taskDir = this.getCacheDir();
			File fullScanFile = new File(taskDir, this.FULL_SCAN_FILE_NAME);
			// Only the files' existence matters; their content is never read.
			this.doFullScan = fullScanFile.exists();
			
			File recreateDataFile = new File(taskDir, this.RECREATE_DATA_FILE_NAME);
			this.recreateData = recreateDataFile.exists();
			
			File checksumUpdateFile = new File(taskDir, this.CHECKSUM_UPDATE_FILE_NAME);
			this.checksumUpdate = checksumUpdateFile.exists();
			
			List<SyncLogsNodeConfiguration> nodes = config.getNodesConfig();
			
			RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
			RemoteXplgAccount[][] accountsArrays = null;
			
			//rotated orderings of up to 10 proxy accounts, distributed among the nodes
			if(accounts != null && accounts.length > 0){			
				// The table is n by n with n equal to the account count capped at 10, so accounts
				// after the tenth are never handed to any node.
				accountsArrays = new RemoteXplgAccount[accounts.length > 10 ? 10 : accounts.length][accounts.length > 10 ? 10 : accounts.length];
				
				for (int i = 0; i < accountsArrays.length; i++) {
					RemoteXplgAccount remoteXplgAccounts = accounts[i];
					for (int j = 0; j < accountsArrays.length; j++) {
						// Account i goes to row (i + j) % n in column j, so each row starts with a
						// different account and holds every account once. With accounts A, B, C
						// the rows are A C B, B A C and C B A.
						int index = (i + j) % accountsArrays.length;
						accountsArrays[index][j] = remoteXplgAccounts; 
					}
				}
			}

			// An empty node list gives a zero-length array, so nothing runs and any marker files
			// stay in place for the next run.
			nodeRunners = new SyncLogsNodeRunner[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				SyncLogsNodeConfiguration syncLogsNodeConfiguration = nodes.get(i);
				
				if(accountsArrays != null){
					// Node i gets row i % n, so with 3 accounts and 5 nodes the nodes receive rows
					// 0, 1, 2, 0, 1 and start their account order at different proxies.
					syncLogsNodeConfiguration.setProxyRemoteAccounts(accountsArrays[i % accountsArrays.length]);
				}
				
				nodeRunners[i] = new SyncLogsNodeRunner();
				
				nodeRunners[i].setConfig(syncLogsNodeConfiguration);
				nodeRunners[i].setCacheDirectory(taskDir);
				nodeRunners[i].setTaskId(this.getId());
				nodeRunners[i].setTaskName(this.getName());
				nodeRunners[i].setRepositoryConfig(config.getRepositoryConfig());
				
				//full scan
				if(this.isDoFullScan()){
					// Setters are called only when a mode is on, so in every other case each
					// runner keeps its own default.
					nodeRunners[i].setScanDefaultType(0);
				}
				
				if(this.isRecreateData()){
					nodeRunners[i].setRecreateData(true);
				}
				
				if(this.isChecksumUpdate()){
					nodeRunners[i].setChecksumUpdate(true);
				}
				
				//enable scanning of repository logs when configured
				if(this.logsRepositoryScanConfig != null && this.logsRepositoryScanConfig.isScanLogs()){
					nodeRunners[i].setDisableScanRepositoryLogs(false);
				}
				
				// init is called after every setter, so it sees the complete configuration for its
				// node.
				nodeRunners[i].init();
			}

			if(nodeRunners.length > 0){
				boolean result = this.executeRunners(nodeRunners);	
				
				// In job mode the result is true once the job is queued, not once it finishes, so
				// the marker files are deleted as soon as the hand-off succeeds. Each deletion
				// failure is logged separately and does not stop the other deletions.
				if(result){
					if(this.doFullScan){
						try {
							FileUtil.deleteFile(fullScanFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + fullScanFile, e);
						}
					}
					
					if(this.recreateData){
						try {
							FileUtil.deleteFile(recreateDataFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + recreateDataFile, e);
						}
					}
					
					if(this.checksumUpdate){
						try {
							FileUtil.deleteFile(checksumUpdateFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + checksumUpdateFile, e);
						}
					}
				}
			}			
		}
	}
	
	
	/**
	 * The choice comes from tasks.logssync.runAsJob, read once when the task object is created;
	 * the default is true.
	 */
	protected boolean executeRunners(SyncLogsNodeRunner[] nodeRunners) {
		boolean result = false;		
		
		if(this.runAsJob){
			result = this.executeJobRunners(nodeRunners);
		}else{
			result = this.executeThreadsRunners(nodeRunners);
		}
		
		return result;
	}
	
	/**
	 * The job builder receives the whole task rather than the runners array, so the job works from
	 * this task's state as prepared by executeScanFromConfigurationFile.
	 */
	protected boolean executeJobRunners(SyncLogsNodeRunner[] nodeRunners) {
		boolean result = true;
		try {
			ZalmeRioLogSyncMultiJobBuilder builder = new ZalmeRioLogSyncMultiJobBuilder();
			builder.setSyncLogsTask(this);
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
		} catch (Exception e) {
			result = false;
			log.error("Failed to add sync logs job task for " + this.getName(), e);
		}
		return result;
	}
	
	protected boolean executeThreadsRunners(SyncLogsNodeRunner[] nodeRunners) {
		boolean result = true;
		
		// The field is replaced here, so a null result also clears any pool left from an earlier
		// run.
		this.threadsUtilization = this.createThreadsUtilization(nodeRunners);
		
		// Clears the status text before the pool starts reporting to the same status object.
		status.setCurrentStatus("");
		
		if(threadsUtilization != null){		
			threadsUtilization.run();	
			// doFinal runs only after run returns, so each runner's checksum error list is
			// complete when it is read.
			doFinal();
			
		}else{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Pool size starts from the configured maximum, falls back to 10 when that is zero or
	 * negative, and is capped by the runner count. A maximum of 0 with 4 runners gives min(10, 4)
	 * = 4 threads, and a maximum of 3 with 8 runners gives 3. Returns null when there are no
	 * runners.
	 */
	protected ThreadsUtilization createThreadsUtilization(SyncLogsNodeRunner[] nodeRunners){

		int numberOfThreads = this.config.getMaxNumberOfThreadsToUse();
		if(numberOfThreads <= 0){
			numberOfThreads = 10;
		}
		
		if(nodeRunners != null && nodeRunners.length > 0){
			
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			
			for (int i = 0; i < nodeRunners.length; i++) {
				q.push(nodeRunners[i]);
			}
			
			numberOfThreads = Math.min(numberOfThreads, nodeRunners.length);	
			
			// Unreachable in practice, since at this point both values are at least 1; it keeps
			// the pool size positive.
			if(numberOfThreads < 1){
				numberOfThreads = 1;
			}
			
			// Every runner is queued before the pool is built, so the pool size limits how many
			// run at once, not how many run.
			threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
			WizardScannerSorterConsumptionInfo sorterConsumptionInfo = new WizardScannerSorterConsumptionInfo();
			threadsUtilization.setInfo(sorterConsumptionInfo);
			threadsUtilization.setJobStatus(this.status);
			threadsUtilization.setDescription("sync logs node runners");
			
			return threadsUtilization;
		}
		
		return null;
	}
	
	/**
	 * Needs config and nodeRunners from a prepared scan. It does nothing unless a checksum
	 * configuration exists. It builds two texts from all runners' errors: an HTML list capped at
	 * checksumAlertMaxErrors for the alert content, and a full plain-text list for the alert
	 * message.
	 */
	public void doFinal(){
		if(this.config.getCheckSumConfig() != null){
			StringBuffer checksumErrorsBuffer = new StringBuffer();
			
			//separate buffers for the html alert message and the log message
			StringBuffer checksumErrorsLogBuffer = new StringBuffer();
			
			int count = 0;
			
			for (int i = 0; i < nodeRunners.length; i++) {
				SyncLogsNodeRunner runner = nodeRunners[i];
				
				ArrayList<String> errors = runner.getChecksumErrors();
				
				if(errors != null && errors.size() > 0){
					// The blank-line separator goes only before the second and later hosts that
					// have errors, so the text never starts with a gap.
					if(checksumErrorsBuffer.length() > 0){
						checksumErrorsBuffer.append("<br>").append("<br>");
						checksumErrorsLogBuffer.append("\n").append("\n");
					}
					
					String host = runner.getHost();
					// Host headers are added even after the cap is reached, so the HTML list can
					// show a host with no errors under it.
					if(host != null && host.length() > 0){
						checksumErrorsBuffer.append("Host: " + WebUtil.doHTMLEncoding(host, true)).append("<br>");
						checksumErrorsLogBuffer.append(host).append("\n");
					}
					
					for (int j = 0; j < errors.size(); j++) {
						String error = errors.get(j);
						
						// The counter runs across all hosts. With a cap of 100 and 150 errors in
						// total, the HTML list holds the first 100, the log text holds all 150,
						// and the partial-list note is added.
						if(count < this.checksumAlertMaxErrors){							
							checksumErrorsBuffer.append(error).append("<br>");
						}
						
						checksumErrorsLogBuffer.append(error).append("\n").append("\n");
						count++;
					}
				}
			}
			
			// Strictly greater: exactly cap-many errors show in full with no note.
			if(count > this.checksumAlertMaxErrors){
				checksumErrorsBuffer.append("<br>").append("<br>").append("...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");
			}
			
			if(checksumErrorsBuffer != null && checksumErrorsBuffer.length() > 0){
				// The key is per task, so the alert policy throttles each task's checksum alerts
				// separately.
				String key = "syncLogsChecksum_" + this.getId();
				String templateId = "SyncLogsChecksumErrorsTampleate";
				String policyId = "sync_logs_checksum";
				// The alert is built only when the manager's policy check for this key allows
				// sending; otherwise the collected errors are dropped.
				boolean res = SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId);
				
				if(res){
					SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId, templateId, 1, "CONFIGURATION", "Failed to validate logs synchronization in task " + this.getName() + ":\nErrors:\n" + checksumErrorsLogBuffer.toString());
					
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TASK_NAME", this.getName());
					extraData.put("NODE_NAME", "");
					
					//the html string is used in the alert message content
					extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer.toString());
					
					// Recipient addresses from the checksum configuration are attached only when
					// non-empty.
					String emails = this.config.getCheckSumConfig().getMailRecipients();
					if(emails != null && emails.length() > 0){
						extraData.put("ALERT_EMAIL_ADDRESSES", emails);
					}
					
					alert.setExtraData(extraData);
					
					SystemAlertsManager.getInstance().addAlert(alert);
				}
			}				
		}
	}

	public String getType() {
		return TYPE_SYNC_LOGS;
	}
	
	public String getSyncLogsConfigurationFilePath() {
		return syncLogsConfigurationFilePath;
	}

	public void setSyncLogsConfigurationFilePath(
			String syncLogsConfigurationFilePath) {
		this.syncLogsConfigurationFilePath = syncLogsConfigurationFilePath;
	}

	public SyncLogsNodeRunner[] getNodeRunners() {
		return nodeRunners;
	}


	public void setNodeRunners(SyncLogsNodeRunner[] nodeRunners) {
		this.nodeRunners = nodeRunners;
	}


	public SyncLogsConfiguration getConfig() {
		return config;
	}


	public void setConfig(SyncLogsConfiguration config) {
		this.config = config;
	}
	
	public LogsRespositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}


	public void setLogsRepositoryScanConfig(LogsRespositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
	}


	/**
	 * Registers this task as a running system process under a freshly issued id, keeping the info
	 * so removeProcessInfo can remove the same entry.
	 */
	public void addProcessInfo(UserContext context, JobStatus status, String desc) {		
		String id = ZalmeRioSystemMnager.getInstance().getNextId(); 

		this.processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, this.getName(), desc, this, context, status, null, "Task", this.getId(), this.getName(), "");
		if(this.processInfo != null){			
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	public void removeProcessInfo() {
		if(this.processInfo != null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}		
	}
	
	/**
	 * Stops only the local thread pool; a queued job is not affected here.
	 */
	public void stop() {
		if(this.threadsUtilization != null){
			this.threadsUtilization.stop();
		}
	}
	
	public String getDisplayType(){
		return "LogSync";
	}
	
	/**
	 * Stand-alone run against a fixed local configuration path; prints the elapsed milliseconds
	 * and exits the JVM even if the task leaves threads running.
	 */
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		try {			
			SyncLogsTask task = new SyncLogsTask();
			task.setId("sync");
			task.setName("sync");
			task.setSyncLogsConfigurationFilePath("C:\\workspace\\dev\\current\\ZalmeRio\\syncLogsLocal.xml");
						
			task.execute();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		

		System.out.println("end sync task in " + (System.currentTimeMillis() - start));
		System.exit(0);
	}


	public boolean isRecreateData() {
		return recreateData;
	}


	public void setRecreateData(boolean recreateData) {
		this.recreateData = recreateData;
	}


	public boolean isDoFullScan() {
		return doFullScan;
	}


	public void setDoFullScan(boolean doFullScan) {
		this.doFullScan = doFullScan;
	}
	
	public File getCacheDir() {
		return getCacheDir(this.getId()); 
	}
	
	/**
	 * Static so the cache directory, where the marker files live, can be located from a task id
	 * without a task instance.
	 */
	public static File getCacheDir(String id) {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + id); 
	}


	public boolean isChecksumUpdate() {
		return checksumUpdate;
	}


	public void setChecksumUpdate(boolean checksumUpdate) {
		this.checksumUpdate = checksumUpdate;
	}
}
