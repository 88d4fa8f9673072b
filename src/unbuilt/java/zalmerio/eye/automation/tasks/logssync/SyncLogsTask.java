/*
 * Runs a scheduled log-synchronisation task: it loads a sync configuration file, builds one node
 * runner per configured node, and either queues them as one job or runs them on a bounded thread
 * pool. Marker files in the task's cache directory switch extra runner modes on for a run and are
 * deleted once the runners are handed off successfully. executeScanFromConfigurationFile fills the
 * config, nodeRunners and threadsUtilization fields, which doFinal and stop read later, so those
 * calls depend on a scan having run. After the thread pool's run, doFinal gathers the runners'
 * checksum errors into one system alert.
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
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.flux.jobs.builders.ZalmeRioLogSyncMultiJobBuilder;

public class SyncLogsTask extends XpoTask implements ZalmeRioSystemProcess {
	public static final String TYPE_SYNC_LOGS = "syncLogs";
	
	public static final String ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH = "synLogsConfigurationFilePath";
	public static final String ATT_CREATE_CONFIGURATION = "createConfiguration";
	public static final String FULL_SCAN_FILE_NAME = "fullscan";
	public static final String RECREATE_DATA_FILE_NAME = "recreateData";
	public static final String CHECKSUM_UPDATE_FILE_NAME = "checksumUpdate";
	
	protected String syncLogsConfigurationFilePath = "";
	protected SyncLogsNodeRunner[] nodeRunners = null;
	protected SyncLogsConfiguration config = null;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	protected ThreadsUtilization threadsUtilization = null;
	
	/**
	 * Caps the checksum error lines placed in the alert's HTML body; read from properties when the
	 * task object is created, default 100.
	 */
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);
	
	protected boolean runAsJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.runAsJob", true);
	
	protected LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	
	/**
	 * Set from marker files at the start of each scan and passed on to every runner.
	 */
	protected boolean recreateData = false;
	protected boolean doFullScan = false;
	protected boolean checksumUpdate = false;
	
	@Override
	public void execute() {
		try {
			if(isDisabled() || !shouldBeExecutedByLicense())
				return;
			// register() is evaluated first, so registration is attempted even when
			// tasks.logssync.doRegister is false; a failed registration blocks the run only while
			// that property is true.
			boolean canRun = register() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.doRegister", true);
			if(canRun) {
				executeScanFromConfigurationFile();
			}else{
				log.error("Cannot execute task " + getName() + "(" + getId() + ")");
			}
		}catch(Throwable e) {
			log.error("Failed to execute task " + getName(), e);
		} finally {
			// Runs on every exit, including the early return for a disabled or unlicensed task, so
			// unRegister is called even when register() was never reached.
			try {
				unRegister();
			} catch (Throwable e) {
				log.error("Failed to unregister task " + getName() + " (" + getId() + ")", e);
			}			
		}
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setSyncLogsConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, ""));
		// The scan settings come from the same element, and getConfiguration writes them back as a
		// child element.
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(getSyncLogsConfigurationFilePath() != null) {
			elem.setAttribute(ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH,  getSyncLogsConfigurationFilePath());
		}
		if(logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}
	
	/**
	 * Returns null only when the path is null; otherwise environment variables in the path are
	 * replaced, the file is loaded and the task's repository scan settings are attached to it.
	 */
	public SyncLogsConfiguration loadSyncLogsConfiguration() {
		SyncLogsConfiguration config = null;
		String file = getSyncLogsConfigurationFilePath();
		if(file != null) {
			file = ZalmerioUtil.replaceWithEnvVariables(file);
			config = new SyncLogsConfiguration();
			config.load(file);
			config.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
		}
		return config;
	}
	
	protected void executeScanFromConfigurationFile() {
		
		SyncLogsConfiguration config = loadSyncLogsConfiguration();
		if(config != null) {
			// Kept on the task because createThreadsUtilization and doFinal read this field later
			// in the run.
			this.config = config;
			if(config.getRepositoryConfig() != null) {
				String repositoryDirectory = config.getRepositoryConfig().getRepositoryDirectory();
				if(repositoryDirectory != null) {
					File rootDirectory = new File(repositoryDirectory).getAbsoluteFile();
					if(!rootDirectory.exists()) {
						// A missing repository directory is created by default; if mkdirs fails,
						// the error is logged with a stack trace and the scan still continues.
						boolean createDirectory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.createDirectory", true);
						if(createDirectory) {
							if(!rootDirectory.mkdirs()){
								log.error("Unable to create repository directory " + rootDirectory, new Exception());
							}
						}
					}
				}
			}
			// Only the presence of each marker file sets its flag, and the files are removed below
			// only after the runners were handed off successfully.
			File taskDir = getCacheDir();
			File fullScanFile = new File(taskDir, FULL_SCAN_FILE_NAME);
			doFullScan = fullScanFile.exists();
			
			File recreateDataFile = new File(taskDir, RECREATE_DATA_FILE_NAME);
			recreateData = recreateDataFile.exists();

			File checksumUpdateFile = new File(taskDir, CHECKSUM_UPDATE_FILE_NAME);
			checksumUpdate = checksumUpdateFile.exists();
			
			List<SyncLogsNodeConfiguration> nodes = config.getNodesConfig();
			
			RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
			RemoteXplgAccount[][] accountsArrays = null;
				
			// each row holds the proxy accounts in a rotated order, so nodes start with different accounts
			if(accounts != null && accounts.length > 0) {
				// Only the first min(length, 10) accounts are used, in an n-by-n grid where row r,
				// column j holds accounts[(r - j) mod n]. With three accounts a0, a1, a2 the rows
				// are [a0, a2, a1], [a1, a0, a2] and [a2, a1, a0].
				accountsArrays = new RemoteXplgAccount[Math.min(accounts.length, 10)][Math.min(accounts.length, 10)];
				for(int i=0; i<accountsArrays.length; i++) {
					RemoteXplgAccount remoteXplgAccounts  = accounts[i];
					for(int j=0; j<accountsArrays.length; j++) {
						int index = (i + j) % accountsArrays.length;
						accountsArrays[index][j] = remoteXplgAccounts;
					}
				}
			}
			
			nodeRunners = new SyncLogsNodeRunner[nodes.size()] ;
			for(int i=0; i<nodes.size(); i++) {
				SyncLogsNodeConfiguration syncLogsNodeConfiguration = nodes.get(i);
				if(accountsArrays != null) {
					// Node i gets row i mod n, so with 3 accounts and 5 nodes, nodes 0 and 3 share
					// a row, as do nodes 1 and 4.
					syncLogsNodeConfiguration.setProxyRemoteAccounts(accountsArrays[i%accountsArrays.length]);
				}
				nodeRunners[i] = new SyncLogsNodeRunner();
				nodeRunners[i].setConfig(syncLogsNodeConfiguration);
				nodeRunners[i].setCacheDirectory(taskDir);
				nodeRunners[i].setJobId(getId());
				nodeRunners[i].setJobName(getName());
				nodeRunners[i].setRepositoryConfig(config.getRepositoryConfig());
				// These settings are only ever switched on here, so without a marker file each
				// runner keeps its own default.
				if(isDoFullScan()) {
					nodeRunners[i].setScanDefaultType(0);
				}
				if(isRecreateData()) {
					nodeRunners[i].setRecreateData(true);
				}
				if(isChecksumUpdate()) {
					nodeRunners[i].setChecksumUpdate(true);
				}
				if(logsRepositoryScanConfig != null && logsRepositoryScanConfig.isScanLogs()) {
					nodeRunners[i].setDisableScanRepositoryLogs(false);
				}
				nodeRunners[i].init();
			}
			
			// With no nodes nothing runs and the marker files stay for the next run.
			if(nodeRunners.length > 0) {
				boolean result = executeRunners(nodeRunners);
				// In job mode result is true as soon as the job is queued, so the markers go
				// before the job itself runs; a failed delete is only logged, and the marker then
				// applies again next run.
				if(result) {
					if(doFullScan) {
						try {
							FileUtil.deleteFile(fullScanFile);
						} catch(IOException e) {
							log.error("Failed to delete file " + fullScanFile, e);
						}
					}
					if(recreateData) {
						try {
							FileUtil.deleteFile(recreateDataFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + recreateDataFile, e);
						}
					}
					if(checksumUpdate) {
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
	
	protected boolean executeRunners(SyncLogsNodeRunner[] nodeRunners) {
		boolean result;
		if(runAsJob) {
			result = executeJobRunners(nodeRunners);
		}
		else {
			result = executeThreadsRunners(nodeRunners);
		}
		return result;
	}

	/**
	 * The builder receives the whole task rather than the runners array, and any exception while
	 * building or queuing the job is logged and reported as false.
	 */
	protected boolean executeJobRunners(SyncLogsNodeRunner[] nodeRunners) {
		try {
			ZalmeRioLogSyncMultiJobBuilder builder = new ZalmeRioLogSyncMultiJobBuilder();
			builder.setSyncLogsTask(this);
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			return true;
		}catch(Exception e) {
			log.error("Failed to add sync logs job task for " + getName(), e);
			return false;
		}
	}

	protected boolean executeThreadsRunners(SyncLogsNodeRunner[] nodeRunners) {
		// Stored in the field so stop() can reach the pool; with no runners this returns false and
		// doFinal is skipped.
		threadsUtilization = createThreadsUtilization(nodeRunners);
		status.setCurrentStatus("");
		if (threadsUtilization != null) {
			threadsUtilization.run();
			doFinal();	
			return true;
		}
		return false;
	}
	
	protected ThreadsUtilization createThreadsUtilization(SyncLogsNodeRunner[] nodeRunners) {
		int numberOfThreads = config.getMaxNumberOfThreadsToUse();
		// A non-positive setting falls back to 10 and is then capped at the runner count: a
		// setting of 0 with 3 runners gives 3 threads, a setting of 4 with 12 runners gives 4.
		if (numberOfThreads <= 0)
			numberOfThreads = 10;
		if (nodeRunners != null && nodeRunners.length > 0) {
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			for (SyncLogsNodeRunner nodeRunner : nodeRunners) {
				q.push(nodeRunner);
			}
			numberOfThreads = Math.min(numberOfThreads, nodeRunners.length);
			threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
			WizardScannerSorterConsumptionInfo sorterConsumptionInfo = new WizardScannerSorterConsumptionInfo();
			threadsUtilization.setInfo(sorterConsumptionInfo);
			threadsUtilization.setJobStatus(status);
			threadsUtilization.setDescription("sync logs node runners");
			return threadsUtilization;
		}
		return null;
	}

	/**
	 * Does nothing without a checksum config; it builds an HTML body for the alert's extra data
	 * and a plain-text body for the alert message.
	 */
	public void doFinal() {
		if(config.getCheckSumConfig() != null) {
			StringBuilder checksumErrorsBuffer = new StringBuilder();
			StringBuilder checksumErrorsLogBuffer = new StringBuilder();
			int count = 0;
			for(SyncLogsNodeRunner runner:nodeRunners) {
				ArrayList<String> errors = runner.getChecksumErrors();
				if(errors != null && !errors.isEmpty()) {
					if(!checksumErrorsBuffer.isEmpty()) {
						checksumErrorsBuffer.append("<br><br>");
						checksumErrorsLogBuffer.append("\n\n");
					}
					String host = runner.getHost();
					if(StringUtil.isNotEmpty(host)) {
						checksumErrorsBuffer.append("Host: ").append(WebUtil.doHTMLEncoding(host, true)).append("<br>");
						checksumErrorsLogBuffer.append(host).append("\n");
					}
					for(String error:errors) {
						// count runs across all runners, so the cap limits the total: with a cap
						// of 100 and 150 errors over two hosts, the HTML keeps the first 100 lines
						// while the plain text keeps all 150.
						if(count < checksumAlertMaxErrors) {
							checksumErrorsBuffer.append(error).append("<br>");
						}
						checksumErrorsLogBuffer.append(error).append("\n\n");
						count++;
					}
				}
			}
			// Strictly greater, so exactly 100 errors under a cap of 100 add no note.
			if(count > checksumAlertMaxErrors) {
				checksumErrorsBuffer.append("<br><br>...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");
			}
			if(!checksumErrorsBuffer.isEmpty()) {
				String key = "syncLogsChecksum_" + getId();
				String templateId = "SyncLogsChecksumErrorsTampleate";
				String policyId = "sync_logs_checksum";
				// The key includes the task id, so each task has its own key when the alerts
				// manager decides whether to send.
				if(SystemAlertsManager.getInstance().shouldSendAlert(10, key, policyId)) {
					SystemAlert alert = new SystemAlert(10, key, policyId, templateId, 1, "CONFIGURATION",  "Failed to validate logs synchronization in task " + getName() + ":\nErrors:\n" + checksumErrorsLogBuffer);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TASK_NAME", getName());
					extraData.put("NODE_NAME", "");
					extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer);
					String emails = config.getCheckSumConfig().getMailRecipients();
					// Recipients are added only when the checksum config lists any.
					if(StringUtil.isNotEmpty(emails)) {
						extraData.put("ALERT_EMAIL_ADDRESSES",  emails);
					}
					alert.setExtraData(extraData);
					SystemAlertsManager.getInstance().addAlert(alert);
				}
			}
		}
	}

	
	@Override
	public String getType(){
		return TYPE_SYNC_LOGS;
	}

	public void addProcessInfo(UserContext context, JobStatus status, String desc) {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, getName(), desc, this, context, status, null, "Task", getId(), getName(), "");
		ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}
	
	/**
	 * processInfo is not cleared afterwards, so a second call removes the same object again.
	 */
	public void removeProcessInfo() {
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);	
		}
	}
	
	/**
	 * Only a thread-mode run sets threadsUtilization, so in job mode this does nothing.
	 */
	public void stop() {
		if(threadsUtilization != null) {
			threadsUtilization.stop();
		}
	}

	public String getDisplayType() {
		return "LogSync";
	}

	/**
	 * Per-task directory under the ZalmeRio root. It holds the marker files and runner cache.
	 */
	public File getCacheDir() {
		return getCacheDir(getId());
	}

	/**
	 * Static so the directory can be found from a task id alone; the path is built by
	 * concatenation under Configuration.ZALMERIO_ROOT_PATH.
	 */
	public static File getCacheDir(String id) {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + id);
	}

	public String getModelConverterClass() {
		return "zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler";
	}

	public String getSyncLogsConfigurationFilePath() {
		return syncLogsConfigurationFilePath;
	}

	public void setSyncLogsConfigurationFilePath(String syncLogsConfigurationFilePath) {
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

	public LogsRepositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}

	public void setLogsRepositoryScanConfig(LogsRepositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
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

	public boolean isChecksumUpdate() {
		return checksumUpdate;
	}

	public void setChecksumUpdate(boolean checksumUpdate) {
		this.checksumUpdate = checksumUpdate;
	}	
	
}
